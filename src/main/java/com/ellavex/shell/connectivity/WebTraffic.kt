/*
 * Loads a page in a WebView, either directly or after starting a tunnel, and uploads diagnostic
 * reports when loading or the tunnel fails. prepareAndLoad resolves a tunnel config and stores it
 * in lastTunnelConfig, and every later step reads that snapshot: upload settings, the PSK and the
 * debug summary. beginNavigation fixes the ids used by reports until the next call. Tunnel
 * failures are recorded so that a WebView failure shortly after can carry the tunnel's code
 * instead of its own. Both report paths share one dedupe key and timestamp, and neither uploads
 * while the app is in the background.
 */
package com.ellavex.shell.connectivity

import android.app.Activity
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.webkit.WebView

import com.ellavex.shell.config.AppConfig
import com.ellavex.shell.diagnostics.DiagnosticReportResult
import com.ellavex.shell.diagnostics.DiagnosticUploadQueue
import com.ellavex.shell.log.AppLog
import com.ellavex.shell.network.tunnel.CloudflareEndpointConfig
import com.ellavex.shell.network.tunnel.GrpcEndpointConfig
import com.ellavex.shell.network.tunnel.ProxyConfigurator
import com.ellavex.shell.network.tunnel.TunnelFailure
import com.ellavex.shell.network.tunnel.TunnelManager
import com.ellavex.shell.status.RuntimeStatus
import com.ellavex.shell.status.RuntimeStatusLevel
import com.ellavex.shell.webview.WebViewFailure

import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

object WebTraffic {

    private val TAG = AppLog.tag("WebTraffic")
    private const val DEBUG_LOG_VERSION = 1
    /**
     * AES-GCM nonce length in bytes; encryptedDebugLog writes the nonce in front of the
     * ciphertext, so a reader splits off the first 12 bytes.
     */
    private const val DEBUG_LOG_NONCE_LEN = 12
    /**
     * GCM authentication tag length; the 16-byte tag is appended to the ciphertext by doFinal.
     */
    private const val DEBUG_LOG_TAG_BITS = 128
    private val rng = SecureRandom()
    /**
     * Query parameter names masked by sanitizeUrl, matched after lowercasing, so "Token" and
     * "TOKEN" are both masked.
     */
    private val SENSITIVE_KEYS = setOf("token", "auth", "sign", "session", "key", "psk")

    /**
     * The config last applied by prepareAndLoad; shouldReloadFor compares against it, and reports,
     * the PSK checks and debugSummary all read it.
     */
    @Volatile private var lastTunnelConfig: TunnelConfig = TunnelConfig.DISABLED

    /**
     * Ids of the current navigation, set by beginNavigation and used for tunnel failure reports,
     * which arrive without ids of their own.
     */
    @Volatile private var activeDiagnosticId: String = ""
    @Volatile private var activeLocalId: String = ""
    @Volatile private var activeTargetUrl: String = ""
    @Volatile private var lastTunnelFailure: TunnelFailure? = null
    @Volatile private var lastTunnelFailureAt: Long = 0L
    /**
     * Shared by both report paths, so a tunnel report and a WebView report also suppress each
     * other if their keys happen to match.
     */
    @Volatile private var lastFailureUploadKey: String = ""
    @Volatile private var lastFailureUploadAt: Long = 0L

    fun beginNavigation(activity: Activity, targetUrl: String, diagnosticId: String, localId: String) {
        activeDiagnosticId = diagnosticId
        activeLocalId = localId
        activeTargetUrl = targetUrl
        // Clears the previous navigation's tunnel failure so that it can't be attributed to this
        // one.
        lastTunnelFailure = null
        lastTunnelFailureAt = 0L
        AppLog.hotUpdateI(TAG) { "diagnostic begin id=$diagnosticId local=$localId target=$targetUrl" }
    }

    fun reportWebViewFailure(
        activity: Activity,
        targetUrl: String,
        failure: WebViewFailure,
        diagnosticId: String,
        localId: String
    ): DiagnosticReportResult {
        // In the background nothing is uploaded; recovery is requested instead and the result is
        // marked not accepted.
        if (!AppRuntimeState.isForeground()) {
            AppRuntimeState.requestRecovery("webview_${failure.errorType}")
            AppLog.hotUpdateI(TAG) { "suppress background webview report type=${failure.errorType}, url=${failure.url}" }
            return DiagnosticReportResult(failure.diagnosticCode.ifBlank { "WV-3000" }, false)
        }
        val upload = lastTunnelConfig.logUpload
        // A tunnel failure only counts for the current navigation and within 30 seconds.
        val recentTunnelFailure = lastTunnelFailure?.takeIf {
            diagnosticId == activeDiagnosticId && System.currentTimeMillis() - lastTunnelFailureAt <= 30_000L
        }
        // For example, a tunnel failure at t and a WebView failure with the same diagnosticId at
        // t+20 s reports the tunnel's code; at t+31 s the WebView's own code is used. A blank
        // WebView code falls back to "WV-3000".
        val diagnosticCode = recentTunnelFailure?.code ?: failure.diagnosticCode.ifBlank { "WV-3000" }
        if (!upload.enabled || upload.url.isBlank()) {
            return DiagnosticReportResult(diagnosticCode, false)
        }
        val now = System.currentTimeMillis()
        // All five fields must match for a failure to count as a duplicate, so the same URL with a
        // different HTTP status uploads again.
        val duplicateKey = listOf(
            diagnosticId,
            failure.errorType,
            failure.url,
            failure.errorCode,
            failure.httpStatus
        ).joinToString("|")
        // The dedupe window is clamped to 10 s–600 s: a configured 5000 ms acts as 10000 ms, and
        // 60000 ms stays as is. A duplicate returns accepted=true because the first report was
        // already queued.
        if (duplicateKey == lastFailureUploadKey &&
            now - lastFailureUploadAt < upload.dedupeWindowMs.coerceIn(10_000L, 600_000L)
        ) {
            AppLog.hotUpdateI(TAG) { "skip duplicate webview failure upload type=${failure.errorType}, url=${failure.url}" }
            return DiagnosticReportResult(diagnosticCode, true)
        }
        // Key and time are recorded before the enqueue, so a rejected enqueue still suppresses the
        // same failure for the window.
        lastFailureUploadKey = duplicateKey
        lastFailureUploadAt = now
        val report = baseReport(activity, targetUrl, diagnosticId, localId).apply {
            put("package_name", activity.packageName)
            put("target_url", sanitizeUrl(targetUrl))
            put("page_url", sanitizeUrl(failure.url))
            put("error_type", failure.errorType)
            put("error_code", failure.errorCode)
            put("http_status", failure.httpStatus)
            put("description", redact(failure.description))
            put("diagnostic_code", diagnosticCode)
            put("failure_stage", recentTunnelFailure?.stage ?: "webview_main_frame")
            put("endpoint", recentTunnelFailure?.endpoint ?: "")
        }
        val accepted = DiagnosticUploadQueue.enqueue(
            activity.applicationContext,
            upload.url,
            upload.fallbackUrl,
            upload.timeoutMs,
            report
        )
        return DiagnosticReportResult(diagnosticCode, accepted)
    }

    /**
     * Call from the UI thread: the direct path calls webView.loadUrl immediately.
     */
    fun prepareAndLoad(activity: Activity, webView: WebView, config: AppConfig, targetUrl: String) {
        val tunnelConfig = loadTunnelConfig(activity, config)
        // Stored first so that reportTunnelFailure, called below or from the tunnel start
        // callback, uses this config's upload settings.
        lastTunnelConfig = tunnelConfig

        val supported = ProxyConfigurator.isSupported()
        AppLog.hotUpdateI(TAG) {
            "加速通道配置快照\n" +
                "source=${tunnelConfig.source}\n" +
                "enabled=${tunnelConfig.enabled}\n" +
                "ws_url=${tunnelConfig.wsUrl.ifBlank { "-" }}\n" +
                "fallback_ws_url=${tunnelConfig.fallbackWsUrl.ifBlank { "-" }}\n" +
                "cf_enabled=${tunnelConfig.cloudflare.enabled}\n" +
                "cf_ws_url=${tunnelConfig.cloudflare.wsUrl.ifBlank { "-" }}\n" +
                "cf_candidates=${tunnelConfig.cloudflare.candidateIps.size}\n" +
                "cf_max_latency_ms=${tunnelConfig.cloudflare.maxLatencyMs}\n" +
                "cf_min_speed_kbps=${tunnelConfig.cloudflare.minSpeedKBps}\n" +
                "cf_probe_attempts=${tunnelConfig.cloudflare.probeAttempts}\n" +
                "grpc_enabled=${tunnelConfig.grpc.enabled}\n" +
                "grpc_addr=${tunnelConfig.grpc.addr.ifBlank { "-" }}\n" +
                "psk_len=${tunnelConfig.psk.length}\n" +
                "proxy_supported=$supported\n" +
                "main_target=$targetUrl"
        }

        // At least one usable endpoint: direct, fallback, Cloudflare or gRPC.
        val hasEndpoint = tunnelConfig.wsUrl.isNotBlank() ||
            tunnelConfig.fallbackWsUrl.isNotBlank() ||
            (tunnelConfig.cloudflare.enabled && tunnelConfig.cloudflare.wsUrl.isNotBlank()) ||
            (tunnelConfig.grpc.enabled && tunnelConfig.grpc.addr.isNotBlank())

        // Any of these conditions skips the tunnel. When nothing was resolved (source "none") the
        // page is not loaded at all and the status stays WORKING, waiting for a config. Otherwise
        // the page loads directly.
        if (!tunnelConfig.enabled || !hasEndpoint || tunnelConfig.psk.isBlank() || !supported) {
            if (tunnelConfig.source == "none") {
                AppLog.hotUpdateW(TAG) { "未拉到在线配置,保持加载状态等待远端配置" }
                RuntimeStatus.update(RuntimeStatusLevel.WORKING, "等待在线配置")
            } else {
                // A failure is reported only when the tunnel was meant to be on. An unsupported
                // proxy takes precedence, so a missing PSK on a device without proxy support
                // reports TUN-2002.
                if (tunnelConfig.enabled) {
                    val failure = when {
                        !supported -> TunnelFailure(
                            code = "TUN-2002",
                            stage = "proxy_unsupported",
                            detail = "WebView proxy unsupported"
                        )
                        !hasEndpoint || tunnelConfig.psk.isBlank() -> TunnelFailure(
                            code = "TUN-2001",
                            stage = "endpoint_config",
                            detail = "endpoint or PSK missing"
                        )
                        else -> null
                    }
                    failure?.let { reportTunnelFailure(activity, it) }
                }
                AppLog.hotUpdateI(TAG) { "加速通道未启用或未配置,直连加载原站 main_target=$targetUrl" }
                // WARN when only the config is lacking, ERROR when the WebView proxy itself is
                // unsupported.
                RuntimeStatus.update(
                    if (supported) RuntimeStatusLevel.WARN else RuntimeStatusLevel.ERROR,
                    if (supported) "加速通道未启用,直连加载" else "WebView 代理不支持"
                )
                webView.loadUrl(targetUrl)
            }
            return
        }

        AppLog.hotUpdateI(TAG) { "加速通道启用,WebView main_target=$targetUrl" }
        RuntimeStatus.update(RuntimeStatusLevel.WORKING, "准备加速通道")

        // TunnelManager.start runs off the UI thread. The page is loaded once it returns, whether
        // or not it succeeded, and is skipped if the activity is finishing. As a daemon thread it
        // does not keep the process alive.
        Thread {
            val started = TunnelManager.start(
                tunnelConfig.wsUrl,
                tunnelConfig.fallbackWsUrl,
                tunnelConfig.cloudflare,
                tunnelConfig.grpc,
                tunnelConfig.psk.toByteArray(Charsets.UTF_8),
                activity.packageName
            ) { failure -> reportTunnelFailure(activity, failure) }
            AppLog.hotUpdateI(TAG) { "加速通道启动结果 ok=$started, main_target=$targetUrl" }
            activity.runOnUiThread {
                if (!activity.isFinishing) webView.loadUrl(targetUrl)
            }
        }.apply {
            isDaemon = true
            start()
        }
    }

    /**
     * Fields common to both report kinds; logs and the tunnel summary are passed through redact,
     * and URLs through sanitizeUrl.
     */
    private fun baseReport(activity: Activity, targetUrl: String, diagnosticId: String, localId: String): JSONObject =
        JSONObject().apply {
            put("diagnostic_id", diagnosticId)
            put("local_id", localId)
            put("package_name", activity.packageName)
            put("target_url", sanitizeUrl(targetUrl))
            put("tunnel_status", redact(debugSummary()))
            put("logs", redact(AppLog.recent()))
            put("logs_truncated", AppLog.wasTruncated())
            put("app_version_code", appVersionCode(activity))
            put("app_version_name", appVersionName(activity))
            // Device line, for example "Maker Model Android 14 API 34".
            put("device", "${Build.MANUFACTURER} ${Build.MODEL} Android ${Build.VERSION.RELEASE} API ${Build.VERSION.SDK_INT}")
            put("occurred_at", isoNow())
        }

    private fun reportTunnelFailure(activity: Activity, failure: TunnelFailure) {
        if (!AppRuntimeState.isForeground()) {
            AppRuntimeState.requestRecovery("tunnel_${failure.stage}")
            AppLog.hotUpdateI(TAG) { "suppress background tunnel failure code=${failure.code}, stage=${failure.stage}, target=${failure.target}" }
            return
        }
        // The failure is recorded even when uploads are disabled, so that a following WebView
        // failure can still take its code.
        lastTunnelFailure = failure
        lastTunnelFailureAt = System.currentTimeMillis()
        AppLog.hotUpdateW(TAG) { "tunnel failure code=${failure.code} stage=${failure.stage} target=${failure.target} detail=${failure.detail}" }
        val upload = lastTunnelConfig.logUpload
        // Without an active diagnostic id (beginNavigation not yet called) there is nothing to
        // attach the report to, so nothing is uploaded.
        if (!upload.enabled || upload.url.isBlank() || activeDiagnosticId.isBlank()) return
        // Unlike the WebView key, this one includes no error type, so repeated failures with the
        // same code and target within the window are sent once.
        val key = "$activeDiagnosticId|${failure.code}|${failure.target}"
        val now = System.currentTimeMillis()
        if (key == lastFailureUploadKey && now - lastFailureUploadAt < upload.dedupeWindowMs.coerceIn(10_000L, 600_000L)) return
        lastFailureUploadKey = key
        lastFailureUploadAt = now
        val report = baseReport(activity, activeTargetUrl, activeDiagnosticId, activeLocalId).apply {
            put("page_url", failure.target)
            put("error_type", "tunnel")
            put("description", redact(failure.detail))
            put("diagnostic_code", failure.code)
            put("failure_stage", failure.stage)
            put("endpoint", failure.endpoint)
        }
        DiagnosticUploadQueue.enqueue(
            activity.applicationContext,
            upload.url,
            upload.fallbackUrl,
            upload.timeoutMs,
            report
        )
    }

    private fun loadTunnelConfig(activity: Activity, appConfig: AppConfig? = null): TunnelConfig {
        // parseTunnel returns null only for a null object, so whenever the app config carries
        // tunnel JSON, it wins over the cache.
        appConfig?.tunnelJson?.let { raw -> parseTunnel(JSONObject(raw), source = "config")?.let { return it } }
        val cached = AppConfig.prefs(activity).getString(AppConfig.KEY_LAST_RESOLVED, null)
        if (!cached.isNullOrBlank()) {
            // Falls back to the "tunnel" object of the last resolved config saved in preferences;
            // a missing object yields null and then DISABLED.
            parseTunnel(JSONObject(cached).optJSONObject("tunnel"), source = "cache")?.let { return it }
        }
        return TunnelConfig.DISABLED
    }

    private fun parseTunnel(o: JSONObject?, source: String): TunnelConfig? {
        if (o == null) return null
        val enabled = o.optBoolean("enabled", false)
        val wsUrl = o.optString("ws_url")
        val fallbackWsUrl = o.optString("fallback_ws_url")
        val psk = o.optString("psk")
        val cloudflare = CloudflareEndpointConfig(
            o.optBoolean("cloudflare_enabled", false),
            o.optString("cloudflare_ws_url").ifBlank { o.optString("ws_url") },
            o.optJSONArray("cloudflare_candidate_ips").toStringList(),
            o.optLong("cloudflare_probe_timeout_ms", 1500L),
            o.optString("cloudflare_selected_ip"),
            o.optLong("cloudflare_max_latency_ms", 300L),
            o.optLong("cloudflare_min_speed_kbps", 50L),
            o.optInt("cloudflare_probe_attempts", 2)
        )
        val grpc = GrpcEndpointConfig(
            o.optBoolean("grpc_enabled", false),
            o.optString("grpc_addr"),
            o.optBoolean("grpc_tls", false)
        )
        // Each webview_-prefixed key overrides its generic log_ counterpart, which supplies the
        // default: with only log_upload_url="u" set, url is "u", and with neither set, timeoutMs
        // is 3000.
        val upload = TunnelLogUploadConfig(
            enabled = o.optBoolean("webview_log_upload_enabled", o.optBoolean("log_upload_enabled", false)),
            url = o.optString("webview_log_upload_url").ifBlank { o.optString("log_upload_url") },
            fallbackUrl = o.optString("webview_log_upload_fallback_url").ifBlank { o.optString("log_upload_fallback_url") },
            timeoutMs = o.optInt("webview_log_upload_timeout_ms", o.optInt("log_upload_timeout_ms", 3000)),
            dedupeWindowMs = o.optLong("webview_log_upload_dedupe_ms", o.optLong("log_upload_dedupe_ms", 60_000L)),
            recentLines = o.optInt("webview_log_upload_recent_lines", o.optInt("log_upload_recent_lines", 160))
        )
        return TunnelConfig(enabled, wsUrl, fallbackWsUrl, psk, cloudflare, grpc, upload, source)
    }

    private fun appVersionCode(activity: Activity): Long = runCatching {
        val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
        // longVersionCode exists from API 28; older devices use the int versionCode. Any failure
        // reports 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    }.getOrDefault(0L)

    private fun appVersionName(activity: Activity): String = runCatching {
        activity.packageManager.getPackageInfo(activity.packageName, 0).versionName.orEmpty()
    }.getOrDefault("")

    /**
     * Masks values after sensitive labels in free text, for example "psk = abc, x" becomes "psk =
     * ***, x" and "?token=abc&x=1" becomes "?token=***&x=1"; the match is case-insensitive.
     */
    private fun redact(raw: String): String =
        raw.replace(Regex("(?i)(psk|authorization|cookie|x-tun-auth)(\\s*[:=]\\s*)[^\\s,;]+"), "$1$2***")
            .replace(Regex("(?i)([?&](?:token|auth|sign|session|key)=)[^&#\\s]+"), "$1***")

    private fun sanitizeUrl(raw: String): String = runCatching {
        val uri = Uri.parse(raw)
        val b = uri.buildUpon().clearQuery()
        for (name in uri.queryParameterNames) {
            val value = if (name.lowercase(Locale.US) in SENSITIVE_KEYS) "***" else uri.getQueryParameter(name).orEmpty()
            b.appendQueryParameter(name, value)
        }
        b.build().toString()
    }.getOrElse { raw.substringBefore('?') }

    /**
     * A new formatter per call, so no SimpleDateFormat instance is shared between threads; the
     * output is UTC with millisecond precision.
     */
    private fun isoNow(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date())

    /**
     * Only compares and does not update lastTunnelConfig; the caller must run prepareAndLoad to
     * apply the new config.
     */
    fun shouldReloadFor(activity: Activity, config: AppConfig): Boolean {
        val next = loadTunnelConfig(activity, config)
        return !next.sameRuntimeAs(lastTunnelConfig)
    }

    /** Returns the encrypted log bundle, or an empty string when no PSK is configured. */
    fun encryptedDebugLog(logs: String): String {
        // Uses the PSK of the last applied config, so the result depends on prepareAndLoad having
        // run.
        val key = lastTunnelConfig.psk
        if (key.isBlank()) return ""
        val nonce = ByteArray(DEBUG_LOG_NONCE_LEN)
        // A fresh random nonce per call; GCM needs a unique nonce for each encryption under the
        // same key.
        rng.nextBytes(nonce)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(debugLogKey(key), "AES"),
            GCMParameterSpec(DEBUG_LOG_TAG_BITS, nonce)
        )
        // This associated data is authenticated but not encrypted; decryption must supply the same
        // bytes or the tag check fails.
        cipher.updateAAD("ellavex-tunnel-debug-log-v1".toByteArray(Charsets.UTF_8))
        val ciphertext = cipher.doFinal(logs.toByteArray(Charsets.UTF_8))
        // Output is Base64 (no line wraps) of the 12-byte nonce followed by the ciphertext with
        // its 16-byte tag.
        return Base64.encodeToString(nonce + ciphertext, Base64.NO_WRAP)
    }

    /** Returns true when the trimmed input equals the active PSK, compared in constant time. */
    fun verifyDebugPsk(input: String): Boolean {
        val expected = lastTunnelConfig.psk.toByteArray(Charsets.UTF_8)
        val supplied = input.trim().toByteArray(Charsets.UTF_8)
        // Returns false when either side is empty, so a blank input never matches an unset PSK.
        return expected.isNotEmpty() && supplied.isNotEmpty() && MessageDigest.isEqual(expected, supplied)
    }

    /**
     * SHA-256 turns a PSK of any length into a 32-byte AES-256 key.
     */
    private fun debugLogKey(psk: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(psk.toByteArray(Charsets.UTF_8))

    /**
     * Reports the PSK only by its length, and uploads are passed through redact, so the summary is
     * safe to attach to reports.
     */
    fun debugSummary(): String {
        val cfg = lastTunnelConfig
        return buildString {
            appendLine("tunnel.enabled=${cfg.enabled}")
            appendLine("tunnel.source=${cfg.source}")
            appendLine("tunnel.ws_url=${cfg.wsUrl.ifBlank { "-" }}")
            appendLine("tunnel.fallback_ws_url=${cfg.fallbackWsUrl.ifBlank { "-" }}")
            appendLine("tunnel.cloudflare_enabled=${cfg.cloudflare.enabled}")
            appendLine("tunnel.cloudflare_ws_url=${cfg.cloudflare.wsUrl.ifBlank { "-" }}")
            appendLine("tunnel.cloudflare_candidates=${cfg.cloudflare.candidateIps.size}")
            appendLine("tunnel.cloudflare_max_latency_ms=${cfg.cloudflare.maxLatencyMs}")
            appendLine("tunnel.cloudflare_min_speed_kbps=${cfg.cloudflare.minSpeedKBps}")
            appendLine("tunnel.cloudflare_probe_attempts=${cfg.cloudflare.probeAttempts}")
            appendLine("tunnel.grpc_enabled=${cfg.grpc.enabled}")
            appendLine("tunnel.grpc_addr=${cfg.grpc.addr.ifBlank { "-" }}")
            appendLine("tunnel.psk_len=${cfg.psk.length}")
            appendLine("tunnel.webview_log_upload=${cfg.logUpload.enabled}")
            appendLine("tunnel.webview_log_upload_dedupe_ms=${cfg.logUpload.dedupeWindowMs}")
            appendLine("tunnel.webview_log_upload_recent_lines=${cfg.logUpload.recentLines}")
            appendLine("app.foreground=${AppRuntimeState.isForeground()}")
            appendLine("app.recovery_pending=${AppRuntimeState.hasRecoveryRequest()}")
            appendLine("proxy_supported=${ProxyConfigurator.isSupported()}")
            appendLine(TunnelManager.statusText())
        }.trim()
    }

    /**
     * Only stops the tunnel; lastTunnelConfig and the navigation ids are kept.
     */
    fun stop() {
        TunnelManager.stop()
    }
}
