package com.ellavex.shell.diagnostics
import android.content.Context
import org.json.JSONObject
// SKELETON: replaced by the diagnostics helper
object DiagnosticUploadQueue {
    fun enqueue(ctx: Context, url: String, fallbackUrl: String, timeoutMs: Int, report: JSONObject): Boolean = TODO()
    fun peek(ctx: Context): JSONObject? = TODO()
    fun remove(ctx: Context, token: String) { TODO() }
}
