package com.ellavex.shell.diagnostics

import android.content.Context
import java.util.UUID

data class DiagnosticReportResult(val code: String, val uploadQueued: Boolean)

object DiagnosticIdentity {
    private const val PREFS_NAME = "ellavex_diagnostics"
    private const val KEY_LOCAL_ID = "local_id"

    /** This install's id, made once and kept across starts. */
    @Synchronized
    fun localId(ctx: Context): String {
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.getString(KEY_LOCAL_ID, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val id = UUID.randomUUID().toString().replace("-", "").take(16).uppercase()
        prefs.edit().putString(KEY_LOCAL_ID, id).commit()
        return id
    }

    fun newDiagnosticId(): String = UUID.randomUUID().toString().replace("-", "").take(12).uppercase()
}
