package com.ellavex.shell.diagnostics

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.ellavex.shell.log.AppLog
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pending diagnostic reports, kept in SharedPreferences ("ellavex_diagnostic_queue" / "entries", a
 * JSON array, oldest first) so they outlive a restart. DiagnosticUploadWorker drains it.
 */
object DiagnosticUploadQueue {
    private val TAG = AppLog.tag("DiagnosticQueue")
    private const val PREFS_NAME = "ellavex_diagnostic_queue"
    private const val KEY_ENTRIES = "entries"
    const val WORK_NAME = "diagnostic_upload"

    /** Stores the report, then schedules the upload; returns whether the report was stored. */
    fun enqueue(ctx: Context, url: String, fallbackUrl: String, timeoutMs: Int, report: JSONObject): Boolean {
        val entry = JSONObject().apply {
            put("token", UUID.randomUUID().toString())
            put("primary_url", url)
            put("fallback_url", fallbackUrl)
            put("timeout_ms", timeoutMs)
            put("body", report)
        }
        val stored = synchronized(this) {
            val entries = read(ctx).put(entry)
            write(ctx, entries)
        }
        if (!stored) {
            AppLog.w(TAG, "diagnostic entry not stored")
            return false
        }
        try {
            val request = OneTimeWorkRequest.Builder(DiagnosticUploadWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // KEEP: while one upload job is pending or running, it drains every stored entry.
            WorkManager.getInstance(ctx).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, request)
        } catch (e: Throwable) {
            // The entry stays stored and is sent by the next scheduled upload.
            AppLog.w(TAG, "schedule diagnostic upload failed", e)
        }
        AppLog.hotUpdateI(TAG) { "diagnostic queued id=${report.optString("diagnostic_id")}" }
        return true
    }

    @Synchronized
    fun peek(ctx: Context): JSONObject? {
        val entries = read(ctx)
        return if (entries.length() > 0) entries.optJSONObject(0) else null
    }

    @Synchronized
    fun remove(ctx: Context, token: String) {
        val entries = read(ctx)
        val kept = JSONArray()
        for (i in 0 until entries.length()) {
            val entry = entries.optJSONObject(i) ?: continue
            if (entry.optString("token") != token) kept.put(entry)
        }
        write(ctx, kept)
    }

    private fun read(ctx: Context): JSONArray {
        val raw = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_ENTRIES, null)
        return runCatching { JSONArray(raw ?: "[]") }.getOrElse { JSONArray() }
    }

    private fun write(ctx: Context, entries: JSONArray): Boolean =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_ENTRIES, entries.toString())
            .commit()
}
