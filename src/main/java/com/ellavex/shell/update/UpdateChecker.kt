package com.ellavex.shell.update
import android.content.Context
import com.ellavex.shell.config.AppConfig
// SKELETON: replaced by the update helper
data class AppUpdateInfo(val latestVersionCode: Long, val latestVersionName: String, val message: String, val apkUrl: String)
object UpdateChecker {
    fun checkForcedUpdate(ctx: Context, config: AppConfig): AppUpdateInfo? = null
    fun currentVersionCode(ctx: Context): Long = TODO()
    fun downloadApk(ctx: Context, info: AppUpdateInfo, progress: (Long, Long) -> Unit): Boolean = TODO()
    fun openDownloadedInstaller(ctx: Context): Boolean = TODO()
}
