package com.ellavex.shell.update

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import com.ellavex.shell.config.AppConfig
import com.ellavex.shell.log.AppLog
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** A forced update read from the update check URL. */
data class AppUpdateInfo(val latestVersionCode: Long, val latestVersionName: String, val message: String, val apkUrl: String)

/**
 * The update check URL answers JSON:
 * {"version_code": 2, "version_name": "1.1", "force": true, "message": "...", "apk_url": "https://.../app.apk"}
 */
object UpdateChecker {
    private val TAG = AppLog.tag("UpdateChecker")
    private const val APK_MIME = "application/vnd.android.package-archive"
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /** Blocking; returns info only for a forced update newer than the installed version. */
    fun checkForcedUpdate(ctx: Context, config: AppConfig): AppUpdateInfo? {
        val url = config.updateCheckUrl.trim()
        if (url.isBlank()) return null
        return try {
            val request = Request.Builder().url(url).header("Cache-Control", "no-store").build()
            val json = client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    AppLog.w(TAG, "update check failed status=${response.code}")
                    return null
                }
                JSONObject(response.body?.string().orEmpty())
            }
            val info = AppUpdateInfo(
                latestVersionCode = json.optLong("version_code", 0L),
                latestVersionName = json.optString("version_name"),
                message = json.optString("message"),
                apkUrl = json.optString("apk_url")
            )
            val current = currentVersionCode(ctx)
            AppLog.hotUpdateI(TAG) { "update check latest=${info.latestVersionCode} current=$current force=${json.optBoolean("force")}" }
            info.takeIf { json.optBoolean("force", false) && it.latestVersionCode > current }
        } catch (e: Exception) {
            AppLog.w(TAG, "update check error", e)
            null
        }
    }

    fun currentVersionCode(ctx: Context): Long = runCatching {
        val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    }.getOrDefault(0L)

    /** Blocking; streams the APK into cache/update/ (shared by the FileProvider), reporting bytes as they arrive. */
    fun downloadApk(ctx: Context, info: AppUpdateInfo, progress: (Long, Long) -> Unit): Boolean {
        val target = apkFile(ctx)
        val part = File(target.parentFile, target.name + ".part")
        return try {
            target.parentFile?.mkdirs()
            target.delete()
            val request = Request.Builder().url(info.apkUrl).build()
            client.newCall(request).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) {
                    AppLog.w(TAG, "apk download failed status=${response.code}")
                    return false
                }
                val total = body.contentLength()
                var done = 0L
                progress(done, total)
                body.byteStream().use { input ->
                    part.outputStream().use { output ->
                        val buffer = ByteArray(16 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            done += read
                            progress(done, total)
                        }
                    }
                }
                if (total > 0 && done != total) {
                    AppLog.w(TAG, "apk download incomplete $done/$total")
                    return false
                }
            }
            part.renameTo(target).also { AppLog.i(TAG, "apk downloaded ok=$it") }
        } catch (e: Exception) {
            AppLog.w(TAG, "apk download error", e)
            false
        } finally {
            part.delete()
        }
    }

    /** Opens the package installer for the downloaded APK; false when there is no file or no installer. */
    fun openDownloadedInstaller(ctx: Context): Boolean {
        val file = apkFile(ctx)
        if (!file.isFile || file.length() <= 0L) return false
        return try {
            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, APK_MIME)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                if (ctx !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            AppLog.w(TAG, "no installer for apk")
            false
        }
    }

    private fun apkFile(ctx: Context): File = File(File(ctx.cacheDir, "update"), "update.apk")
}
