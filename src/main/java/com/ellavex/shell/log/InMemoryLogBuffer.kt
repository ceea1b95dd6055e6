/*
 * Keeps the newest 300 formatted log lines in a fixed-capacity queue, using the same line format
 * as AppLog but with no length cap; every method locks the object.
 */
package com.ellavex.shell.log

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue

/**
 * 保存最近一段日志。
 */
object InMemoryLogBuffer {
    private const val MAX_LINES = 300
    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    private val lines = ArrayBlockingQueue<String>(MAX_LINES)

    @Synchronized
    fun append(level: String, tag: String, message: String, throwable: Throwable?) {
        val line = buildString {
            append(timeFormat.format(Date()))
            append(' ')
            append(level)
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
        }
        // When the queue is full, offer fails, so the oldest line is dropped and the offer
        // retried.
        while (!lines.offer(line)) {
            lines.poll()
        }
    }

    @Synchronized
    fun clear() {
        lines.clear()
    }

    @Synchronized
    fun dump(): String {
        // Every line starts with a timestamp, so the placeholder text appears only when the buffer
        // is empty.
        return lines.toList().joinToString(separator = "\n").ifBlank {
            "暂无日志"
        }
    }
}
