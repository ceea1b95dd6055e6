/*
 * Drains a persisted upload queue in a WorkManager coroutine job on the IO dispatcher. Each
 * entry's JSON body is POSTed to its primary URL, and to a distinct fallback URL if that fails.
 * Only a delivered entry is removed, by its token. The first undeliverable entry ends the run with
 * retry, so later entries wait behind it.
 */
package com.ellavex.shell.diagnostics

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.ellavex.shell.log.AppLog
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal class DiagnosticUploadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    private val tag = AppLog.tag("DiagnosticUpload")

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        while (true) {
            val entry = DiagnosticUploadQueue.peek(applicationContext) ?: return@withContext Result.success()
            val body = entry.optJSONObject("body") ?: JSONObject()
            val primary = entry.optString("primary_url")
            val fallback = entry.optString("fallback_url")
            // A missing timeout_ms gives 3000, and other values are clamped, so 500 becomes 1000
            // and 20000 becomes 10000.
            val timeout = entry.optInt("timeout_ms", 3_000).coerceIn(1_000, 10_000)
            // The fallback is tried only after the primary fails. It is skipped when blank or
            // equal to the primary, so one URL is never posted twice per attempt.
            val delivered = post(primary, body, "cdn", timeout) ||
                (fallback.isNotBlank() && fallback != primary && post(fallback, body, "fallback", timeout))
            if (!delivered) return@withContext Result.retry()
            DiagnosticUploadQueue.remove(applicationContext, entry.optString("token"))
        }
        @Suppress("UNREACHABLE_CODE")
        Result.success()
    }

    private fun post(url: String, source: JSONObject, channel: String, timeoutMs: Int): Boolean {
        if (url.isBlank()) return false
        val client = OkHttpClient.Builder()
            .connectTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .writeTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .build()
        // Round-trips through a string to get a separate copy, so adding upload_channel leaves the
        // queued entry's body unchanged.
        val payloadBody = JSONObject(source.toString())
        payloadBody.put("upload_channel", channel)
        val payload = payloadBody.toString()
        return try {
            val request = Request.Builder()
                .url(url)
                .header("Cache-Control", "no-store")
                .header("X-Diagnostic-ID", source.optString("diagnostic_id"))
                .post(payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    AppLog.i(tag, "diagnostic uploaded channel=$channel status=${response.code}")
                    true
                } else {
                    AppLog.w(tag, "diagnostic upload failed channel=$channel status=${response.code}")
                    false
                }
            }
        } catch (throwable: Throwable) {
            // Any failure, including a timeout, counts as not delivered instead of failing the
            // worker.
            AppLog.w(tag, "diagnostic upload error channel=$channel", throwable)
            false
        } finally {
            // The client is built per call, so its threads and pooled connections are released
            // here on every path.
            client.dispatcher.executorService.shutdown()
            client.connectionPool.evictAll()
        }
    }
}
