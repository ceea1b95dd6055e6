package com.ellavex.shell.status

import java.util.concurrent.CopyOnWriteArrayList

enum class RuntimeStatusLevel { IDLE, WORKING, OK, WARN, ERROR }

data class RuntimeStatusSnapshot(
    val level: RuntimeStatusLevel,
    val title: String,
    val detail: String = ""
)

/**
 * The app's current runtime status; every update is handed to the registered listeners.
 */
object RuntimeStatus {
    @Volatile private var snapshot = RuntimeStatusSnapshot(RuntimeStatusLevel.IDLE, "")
    private val listeners = CopyOnWriteArrayList<(RuntimeStatusSnapshot) -> Unit>()

    fun update(level: RuntimeStatusLevel, title: String, detail: String = "") {
        val next = RuntimeStatusSnapshot(level, title, detail)
        snapshot = next
        listeners.forEach { it(next) }
    }

    fun current(): RuntimeStatusSnapshot = snapshot

    fun addListener(listener: (RuntimeStatusSnapshot) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (RuntimeStatusSnapshot) -> Unit) {
        listeners.remove(listener)
    }
}
