/*
 * Records every log call as a timestamped line in a bounded in-memory buffer, then passes the raw
 * call to an optional sink callback. All level methods go through emit, which appends under the
 * object's lock and invokes the sink outside it. The buffer keeps at most 1000 lines and 512 KiB.
 * When a limit is passed, the oldest lines are dropped and a flag records the loss.
 */
package com.ellavex.shell.log

import android.util.Log
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

object AppLog {
    private const val PREFIX = "[APP]"
    private const val MAX_LINE_LENGTH = 1200
    private const val MAX_BUFFER_LINES = 1_000
    private const val MAX_BUFFER_BYTES = 512 * 1024
    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    /**
     * recentLines, recentBytes, truncated and timeFormat are only touched inside
     * synchronized(this), since ArrayDeque and SimpleDateFormat are not thread-safe.
     */
    private val recentLines = ArrayDeque<String>()
    private var recentBytes = 0
    private var truncated = false

    @Volatile
    private var sink: ((level: String, tag: String, message: String, throwable: Throwable?) -> Unit)? = null

    /**
     * Tag 最长 23 个字符。
     */
    fun tag(name: String): String = "$PREFIX$name".take(MAX_TAG_LENGTH)

    fun setSink(callback: ((level: String, tag: String, message: String, throwable: Throwable?) -> Unit)?) {
        sink = callback
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        emit("E", tag, message, throwable, shouldLog = false)
    }

    fun w(tag: String, message: String, throwable: Throwable? = null) {
        emit("W", tag, message, throwable, shouldLog = false)
    }

    fun i(tag: String, message: String) {
        emit("I", tag, message, null, shouldLog = false)
    }

    /**
     * The message lambda is evaluated on every call, before the entry is buffered.
     */
    fun hotUpdateW(tag: String, throwable: Throwable? = null, message: () -> String) {
        emit("W", tag, message(), throwable, shouldLog = false)
    }

    fun hotUpdateI(tag: String, message: () -> String) {
        emit("I", tag, message(), null, shouldLog = false)
    }

    fun recent(limit: Int = 0): String {
        val entries = synchronized(this) { recentLines.toList() }
        // A limit of zero or less, or one not below the entry count, returns everything. With 1000
        // entries and limit 50, only the newest 50 remain.
        val visible = if (limit > 0 && entries.size > limit) {
            entries.takeLast(limit)
        } else {
            entries
        }
        return visible.joinToString(separator = "\n")
    }

    fun wasTruncated(): Boolean = synchronized(this) { truncated }

    private fun emit(level: String, tag: String, message: String, throwable: Throwable?, shouldLog: Boolean) {
        appendRecent(level, tag, message, throwable)
        if (shouldLog) {
            when (level) {
                "W" -> if (throwable == null) Log.w(tag, message) else Log.w(tag, message, throwable)
                "E" -> if (throwable == null) Log.e(tag, message) else Log.e(tag, message, throwable)
                else -> Log.i(tag, message)
            }
        }
        // The volatile field is read once here, and the sink receives the message before any
        // 1200-character cut.
        sink?.invoke(level, tag, message, throwable)
    }

    private fun appendRecent(priority: String, tag: String, message: String, throwable: Throwable?) {
        synchronized(this) {
            val line = buildString {
                append(timeFormat.format(Date()))
                append(' ')
                append(priority)
                append('/')
                append(tag)
                append(": ")
                append(message)
                if (throwable != null) {
                    append(" | ")
                    append(throwable::class.java.simpleName)
                    throwable.message?.takeIf(String::isNotBlank)?.let { detail ->
                        append(": ")
                        append(detail)
                    }
                }
            }.take(MAX_LINE_LENGTH)
            // The extra byte counts the newline that joins lines in recent(). A line of 1200
            // three-byte UTF-8 characters counts 3601 bytes.
            val lineBytes = line.toByteArray(Charsets.UTF_8).size + 1
            recentLines.addLast(line)
            recentBytes += lineBytes
            // Oldest lines are dropped until both limits hold. Nothing here resets truncated, so
            // it reports any loss since start.
            while (recentLines.size > MAX_BUFFER_LINES || recentBytes > MAX_BUFFER_BYTES) {
                val removed = recentLines.pollFirst() ?: break
                recentBytes -= removed.toByteArray(Charsets.UTF_8).size + 1
                truncated = true
            }
        }
    }

    private const val MAX_TAG_LENGTH = 23
}
