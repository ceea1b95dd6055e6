package com.ellavex.shell.connectivity

/**
 * Whether the app is in the foreground, and the reason of a page recovery that waits for it.
 */
object AppRuntimeState {
    @Volatile private var foreground = false
    @Volatile private var recoveryReason: String? = null

    fun setForeground(value: Boolean) {
        foreground = value
    }

    fun isForeground(): Boolean = foreground

    fun requestRecovery(reason: String) {
        recoveryReason = reason
    }

    @Synchronized
    fun consumeRecoveryReason(): String? = recoveryReason.also { recoveryReason = null }

    fun hasRecoveryRequest(): Boolean = recoveryReason != null
}
