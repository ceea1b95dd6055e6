package com.ellavex.shell.config

import android.content.Context
import android.util.Base64
import com.ellavex.shell.connectivity.toStringList
import com.ellavex.shell.log.AppLog
import com.ellavex.shell.network.RacingHttp
import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 远程配置拉取。
 *  URL 获取顺序：discovery_urls（静态／QuickJS）→ discovery_crypto 解密 → 配置 API（或 fallback_apis）
 */
object ConfigResolver {

    private const val DISCOVERY_TIMEOUT_MS = 5_000L
    private const val API_TIMEOUT_MS = 8_000L
    private const val MAX_API_RACERS = 3
    private val TAG = AppLog.tag("ConfigResolver")

    /** 以规范化 URL 的 SHA-256 作为密钥。 */
    fun keyFromUrl(raw: String): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest(normalizeUrl(raw).toByteArray(Charsets.UTF_8))
    }

    /** 规范化 URL：scheme 与 host 小写，去掉默认端口。 */
    fun normalizeUrl(raw: String): String {
        val url = raw.trim()
        return try {
            val u = URI(url)
            val scheme = u.scheme?.lowercase()
            val host = u.host?.lowercase()
            if (scheme.isNullOrBlank() || host.isNullOrBlank()) {
                url
            } else {
                val port = when {
                    u.port < 0 -> ""
                    scheme == "https" && u.port == 443 -> ""
                    scheme == "http" && u.port == 80 -> ""
                    else -> ":${u.port}"
                }
                val path = u.rawPath ?: ""
                val query = u.rawQuery?.let { "?$it" } ?: ""
                "$scheme://$host$port$path$query"
            }
        } catch (_: Exception) {
            url
        }
    }

    suspend fun resolveRemote(ctx: Context, base: AppConfig): AppConfig = withContext(Dispatchers.IO) {
        val remote = loadRemoteSource(ctx)
        val pkg = ctx.packageName
        val tunnelRuntime = isTunnelRuntime(base)
        AppLog.hotUpdateI(TAG) {
            "resolve start pkg=$pkg baseTarget=${base.targetUrl} tunnelRuntime=$tunnelRuntime " +
                "discovery=${remote.discoveryUrls.size} quickjs=${remote.quickJs.enabled}/${remote.quickJs.urls.size} " +
                "fallback=${remote.fallbackApis.size} crypto=${remote.discoveryCrypto.enabled}"
        }

        val quickJsPlan = if (tunnelRuntime) {
            resolveAddressPlanViaQuickJs(ctx, remote)
        } else {
            QuickJsAddressPlan.EMPTY
        }

        // 1) URL 获取：静态 discovery_urls；QuickJS 可直接给 apis 或替代 discovery_urls
        val quickDiscovery = if (tunnelRuntime) {
            quickJsPlan.discoveryUrls
        } else {
            resolveDiscoveryUrlsViaQuickJs(ctx, remote)
        }
        val discoveryUrls = quickDiscovery.ifEmpty { remote.discoveryUrls }
        val addressSource = when {
            quickJsPlan.configApis.isNotEmpty() -> "quickjs-config-api"
            quickDiscovery.isNotEmpty() -> "quickjs-discovery"
            remote.discoveryUrls.isNotEmpty() -> "static"
            else -> "none"
        }
        AppLog.hotUpdateI(TAG) {
            "address resolved source=$addressSource configApis=${quickJsPlan.configApis.size} " +
                "discovery=${discoveryUrls.size} fallback=${quickJsPlan.fallbackApis.size}"
        }

        val discovered = if (quickJsPlan.configApis.isEmpty() && discoveryUrls.isNotEmpty()) {
            AppLog.hotUpdateI(TAG) {
                "discovery race start urls=${discoveryUrls.size} timeoutMs=$DISCOVERY_TIMEOUT_MS"
            }
            RacingHttp.raceFirstSuccessWithUrl(discoveryUrls, DISCOVERY_TIMEOUT_MS)
                ?.let { result ->
                    AppLog.hotUpdateI(TAG) { "discovery fetch ok winner=${result.url} bodyLen=${result.body.length}" }
                    parseDiscoveryApis(result.body, result.url, remote.discoveryCrypto)
                }
                ?: run {
                    AppLog.hotUpdateW(TAG) { "discovery fetch failed: all discovery urls failed" }
                    emptyList()
                }
        } else {
            AppLog.hotUpdateI(TAG) { "discovery skipped: quickjs config api or no discovery urls" }
            emptyList()
        }
        AppLog.hotUpdateI(TAG) { "resolved remote urls size=${discovered.size}" }

        // 2) 请求配置内容：QuickJS config api 优先，其次 discovery 得到的 api，最后 fallback
        val discoveryApis = quickJsPlan.configApis.ifEmpty { discovered }
        val fallbackApis = quickJsPlan.fallbackApis.ifEmpty { remote.fallbackApis }
        AppLog.hotUpdateI(TAG) {
            "config api primary=${discoveryApis.size} fallback=${fallbackApis.size}"
        }
        if (discoveryApis.isEmpty() && fallbackApis.isEmpty()) {
            AppLog.hotUpdateW(TAG) { "api endpoints empty; keep base config" }
            return@withContext base
        }
        val payload = raceConfigAPIs(discoveryApis, fallbackApis, pkg)
        if (payload == null) {
            AppLog.hotUpdateW(TAG) { "all api endpoints failed, keep base config" }
            return@withContext base
        }
        AppLog.hotUpdateI(TAG) { "config payload bytes=${payload.length}" }

        try {
            val json = JSONObject(payload)
            val targetUrl = json.optString("target_url").ifBlank { base.targetUrl }
            val splashImages = parseSplashImages(json.optJSONArray("splash_images"), base.defaultSplashDurationMs)
            val remoteTunnel = json.optJSONObject("tunnel")?.toString()
            val remotePolicy = json.optJSONObject("runtime_policy")?.toString()
            val mergedRuntime = QuickJsResolver.mergeRuntimePolicy(remotePolicy, quickJsPlan.runtimePolicyJson)
                ?: remotePolicy
                ?: quickJsPlan.runtimePolicyJson
                ?: base.runtimePolicyJson
            val resolvedTunnel = if (tunnelRuntime) {
                QuickJsResolver.mergeTunnelConfig(remoteTunnel, quickJsPlan.tunnelJson)
                    ?: remoteTunnel
                    ?: quickJsPlan.tunnelJson
            } else {
                remoteTunnel
            }

            val mergedTunnel = resolveTunnelConfigViaQuickJs(ctx, remote, resolvedTunnel)
            val finalTunnel = applyRuntimePolicyToTunnel(mergedTunnel, mergedRuntime)
            val policyUrl = runtimePolicyUpdateURL(mergedRuntime)
            val targetUpdateUrl = when {
                tunnelRuntime && policyUrl.isNotBlank() -> policyUrl
                tunnelRuntime && quickJsPlan.updateCheckUrl.isNotBlank() -> quickJsPlan.updateCheckUrl
                else -> json.optString("update_check_url", base.updateCheckUrl)
            }

            val merged = base.copy(
                version = json.optInt("version", base.version + 1),
                targetUrl = targetUrl,
                splashImages = splashImages.ifEmpty { base.splashImages },
                updateCheckUrl = targetUpdateUrl,
                tunnelStatusBarEnabled = runtimePolicyStatusBar(mergedRuntime)
                    ?: json.optBoolean("tunnel_status_bar_enabled", base.tunnelStatusBarEnabled),
                runtimePolicyJson = mergedRuntime,
                tunnelJson = finalTunnel,
            )

            AppConfig.save(ctx, merged)
            AppLog.hotUpdateI(TAG) { "resolved: target=${merged.targetUrl}, images=${merged.splashImages.size}" }
            merged
        } catch (e: Exception) {
            AppLog.hotUpdateW(TAG, e) { "parse api payload failed" }
            base
        }
    }

    private fun isTunnelRuntime(base: AppConfig): Boolean =
        !base.tunnelJson.isNullOrBlank()

    private suspend fun resolveAddressPlanViaQuickJs(
        ctx: Context,
        source: RemoteSourceConfig,
    ): QuickJsAddressPlan {
        if (!source.quickJs.enabled || source.quickJs.urls.isEmpty()) {
            return QuickJsAddressPlan.EMPTY
        }
        AppLog.hotUpdateI(TAG) { "quickjs address plan start urls=${source.quickJs.urls.size}" }
        return QuickJsResolver.resolveAddressPlan(ctx, source.quickJs)
    }

    private suspend fun resolveDiscoveryUrlsViaQuickJs(
        ctx: Context,
        source: RemoteSourceConfig,
    ): List<String> {
        if (!source.quickJs.enabled || source.quickJs.urls.isEmpty()) {
            return emptyList()
        }
        AppLog.hotUpdateI(TAG) {
            "quickjs discovery start urls=${source.quickJs.urls.size} timeoutMs=${source.quickJs.timeoutMs}"
        }
        return QuickJsResolver.resolveDiscoveryUrls(ctx, source.quickJs)
    }

    /** 把运行时 policy 中的 tunnel 与日志上报设置合并进 tunnel 配置。 */
    private fun applyRuntimePolicyToTunnel(tunnelJson: String?, policyJson: String?): String? {
        if (policyJson.isNullOrBlank()) return tunnelJson
        return try {
            val policy = JSONObject(policyJson)
            val mergedTunnel = policy.optJSONObject("tunnel")
                ?.let { QuickJsResolver.mergeTunnelConfig(tunnelJson, it.toString()) }
                ?: tunnelJson
            if (mergedTunnel.isNullOrBlank()) return null
            val tunnel = JSONObject(mergedTunnel)
            val logUpload = policy.optJSONObject("") ?: policy.optJSONObject("log_upload")
            if (logUpload != null) {
                if (logUpload.has("enabled")) {
                    tunnel.put("webview_log_upload_enabled", logUpload.optBoolean("enabled"))
                }
                logUpload.optString("url").takeIf { it.isNotBlank() }?.let {
                    tunnel.put("webview_log_upload_url", it)
                }
                logUpload.optString("fallback_url").takeIf { it.isNotBlank() }?.let {
                    tunnel.put("webview_log_upload_fallback_url", it)
                }
                if (logUpload.has("timeout_ms")) {
                    tunnel.put("webview_log_upload_timeout_ms", logUpload.optInt("timeout_ms"))
                }
                if (logUpload.has("dedupe_ms")) {
                    tunnel.put("webview_log_upload_dedupe_ms", logUpload.optLong("dedupe_ms"))
                }
                if (logUpload.has("recent_lines")) {
                    tunnel.put("webview_log_upload_recent_lines", logUpload.optInt("recent_lines"))
                }
            }
            tunnel.toString()
        } catch (e: Exception) {
            AppLog.hotUpdateW(TAG, e) { "runtime policy apply failed" }
            tunnelJson
        }
    }

    private fun runtimePolicyUpdateURL(policyJson: String?): String {
        if (policyJson.isNullOrBlank()) return ""
        return try {
            val policy = JSONObject(policyJson)
            policy.optString("update_check_url").ifBlank {
                policy.optJSONObject("update")?.optString("check_url") ?: ""
            }
        } catch (_: Exception) {
            ""
        }
    }

    private fun runtimePolicyStatusBar(policyJson: String?): Boolean? {
        if (policyJson.isNullOrBlank()) return null
        return try {
            val policy = JSONObject(policyJson)
            when {
                policy.has("tunnel_status_bar_enabled") ->
                    policy.optBoolean("tunnel_status_bar_enabled")
                policy.optJSONObject("")?.has("tunnel_status_bar_enabled") == true ->
                    policy.optJSONObject("")?.optBoolean("tunnel_status_bar_enabled")
                policy.optJSONObject("tunnel")?.has("status_bar_enabled") == true ->
                    policy.optJSONObject("tunnel")?.optBoolean("status_bar_enabled")
                else -> null
            }
        } catch (_: Exception) {
            null
        }
    }

    private suspend fun resolveTunnelConfigViaQuickJs(
        ctx: Context,
        source: RemoteSourceConfig,
        tunnelJson: String?,
    ): String? {
        if (tunnelJson.isNullOrBlank()) return null
        if (!source.quickJs.enabled || source.quickJs.urls.isEmpty()) return tunnelJson
        AppLog.hotUpdateI(TAG) {
            "quickjs tunnel merge start urls=${source.quickJs.urls.size}"
        }
        return QuickJsResolver.resolveTunnelConfig(ctx, source.quickJs, tunnelJson)
            ?.takeIf { it.isNotBlank() }
            ?: run {
                AppLog.hotUpdateI(TAG) { "quickjs tunnel merge skipped, keep mid config" }
                tunnelJson
            }
    }

    private suspend fun raceConfigAPIs(
        primary: List<String>,
        fallback: List<String>,
        pkg: String,
    ): String? {
        raceConfigAPIPool("primary", primary, pkg)?.let { return it }
        return raceConfigAPIPool("fallback", fallback, pkg)
    }

    private suspend fun raceConfigAPIPool(
        label: String,
        urls: List<String>,
        pkg: String,
    ): String? {
        val capped = urls
            .filter { it.isNotBlank() }
            .shuffled()
            .take(MAX_API_RACERS)
            .map { withPkg(it, pkg) }
        if (capped.isEmpty()) return null
        AppLog.hotUpdateI(TAG) {
            "config race start source=$label urls=${capped.joinToString()}"
        }
        return RacingHttp.raceFirstSuccess(capped, API_TIMEOUT_MS)
            ?: run {
                AppLog.hotUpdateW(TAG) { "config race failed source=$label" }
                null
            }
    }

    private fun withPkg(url: String, pkg: String): String {
        val encoded = URLEncoder.encode(pkg, "UTF-8")
        val base = url.replace("{pkg}", encoded)
        return if (base.contains("pkg=")) base
        else {
            val sep = if (base.contains("?")) "&" else "?"
            "$base${sep}pkg=$encoded"
        }
    }

    /** 从 assets/config.json 读取远程源配置。 */
    private fun loadRemoteSource(ctx: Context): RemoteSourceConfig = try {
        ctx.assets.open(AppConfig.ASSETS_CONFIG_PATH).bufferedReader().use { it.readText() }.let { text ->
            val root = JSONObject(text)
            RemoteSourceConfig(
                discoveryUrls = root.optJSONArray("discovery_urls").toStringList(),
                fallbackApis = root.optJSONArray("fallback_apis").toStringList(),
                discoveryCrypto = parseDiscoveryCrypto(root.optJSONObject("discovery_crypto")),
                quickJs = parseQuickJsConfig(root.optJSONObject("quickjs")),
            )
        }
    } catch (_: Exception) {
        RemoteSourceConfig.EMPTY
    }

    private fun parseDiscoveryCrypto(o: JSONObject?): DiscoveryCrypto {
        if (o == null) return DiscoveryCrypto(
            enabled = false,
            alg = "aes-256-gcm",
            kid = "default-v1",
            keySource = "url-sha256",
        )
        return DiscoveryCrypto(
            enabled = o.optBoolean("enabled", false),
            alg = o.optString("", "aes-256-gcm").ifBlank { "aes-256-gcm" },
            kid = o.optString("", "default-v1").ifBlank { "default-v1" },
            keySource = o.optString("key_source", "url-sha256").ifBlank { "url-sha256" },
        )
    }

    private fun parseQuickJsConfig(o: JSONObject?): QuickJsConfig {
        if (o == null) return QuickJsConfig(
            enabled = false,
            urls = emptyList(),
            kid = "default-v1",
            keySource = "url-sha256",
            timeoutMs = 3000L,
        )
        return QuickJsConfig(
            enabled = o.optBoolean("enabled", false),
            urls = o.optJSONArray("urls").toStringList(),
            kid = o.optString("", "default-v1").ifBlank { "default-v1" },
            keySource = o.optString("key_source", "url-sha256").ifBlank { "url-sha256" },
            timeoutMs = o.optLong("timeout_ms", 3000L).coerceIn(1_000L, 10_000L),
        )
    }

    private fun parseDiscoveryApis(body: String, discoveryUrl: String, crypto: DiscoveryCrypto): List<String> = try {
        val json = JSONObject(body)
        val payload = decodeDiscovery(json, discoveryUrl, crypto)
        val apis = payload.optJSONArray("apis") ?: JSONArray()
        buildList {
            for (index in 0 until apis.length()) {
                val api = apis.optString(index)
                if (api.isNotBlank()) add(api)
            }
        }.also {
            AppLog.hotUpdateI(TAG) { "discovery parsed apis size=${it.size} first=${it.firstOrNull().orEmpty()}" }
        }
    } catch (e: Exception) {
        AppLog.hotUpdateW(TAG, e) { "discovery parse failed url=$discoveryUrl" }
        emptyList()
    }

    /**
     * 密文格式（nonce + ciphertext）时要求 crypto 已启用且 key_source 为 url-sha256，
     * 用 AES-GCM 解密；否则原样返回。
     */
    private fun decodeDiscovery(
        payload: JSONObject,
        discoveryUrl: String,
        crypto: DiscoveryCrypto,
    ): JSONObject {
        if (!payload.has("nonce") || !payload.has("ciphertext")) {
            AppLog.hotUpdateI(TAG) { "discovery plain json at ${discoveryUrl.substringBefore("?")}" }
            return payload
        }
        AppLog.hotUpdateI(TAG) {
            "discovery decrypt try alg=${crypto.alg} kid=${crypto.kid} key_source=${crypto.keySource} crypto_enabled=${crypto.enabled}"
        }
        if (!crypto.enabled) {
            throw IllegalArgumentException("discovery crypto disabled")
        }
        if (crypto.keySource.ifBlank { "url-sha256" } != "url-sha256") {
            throw IllegalArgumentException("unsupported discovery key source: ${crypto.keySource}")
        }
        val key = keyFromUrl(discoveryUrl)
        val nonce = Base64.decode(payload.getString("nonce"), Base64.DEFAULT)
        val ciphertext = Base64.decode(payload.getString("ciphertext"), Base64.DEFAULT)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        val plain = cipher.doFinal(ciphertext)
        AppLog.hotUpdateI(TAG) { "discovery decrypt ok plainLen=${plain.size}" }
        return JSONObject(String(plain, Charsets.UTF_8))
    }

    private fun parseSplashImages(arr: JSONArray?, defaultDur: Long): List<SplashImage> {
        val list = mutableListOf<SplashImage>()
        if (arr == null) return list
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val url = obj.optString("url")
            if (url.isNotBlank()) {
                list.add(
                    SplashImage(
                        source = url,
                        durationMs = obj.optLong("duration_ms", defaultDur),
                        clickUrl = obj.optString("click_url").takeIf { it.isNotBlank() },
                    )
                )
            }
        }
        return list
    }
}
