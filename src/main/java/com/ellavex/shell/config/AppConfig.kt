/*
 * Builds the shell's configuration from one of three sources: a resolved copy cached in
 * SharedPreferences, the bundled assets/config.json, or a hardcoded last resort. load compares the
 * cached and bundled versions and returns the cached copy only when its version is at least the
 * bundled one. save writes toJson output under KEY_LAST_RESOLVED, and fromCachedJson reads that
 * same layout back, so both must keep the same key names. The assets layout uses different keys,
 * such as a nested "splash" object, and is parsed separately.
 */
package com.ellavex.shell.config

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * 应用配置。assets/config.json 为内置配置；运行期解析完成的版本缓存到
 * SharedPreferences，仅当缓存的 version 不低于内置版本时使用。
 */
data class AppConfig(
    val version: Int,
    val targetUrl: String,
    val splashImages: List<SplashImage>,
    val defaultSplashDurationMs: Long,
    val skippableAfterMs: Long,
    val updateCheckUrl: String = "",
    val tunnelStatusBarEnabled: Boolean = false,
    val runtimePolicyJson: String? = null,
    val tunnelJson: String? = null
) {
    companion object {
        const val ASSETS_CONFIG_PATH = "config.json"
        const val PREFS_NAME = "ellavex_runtime"
        const val KEY_LAST_RESOLVED = "last_resolved"

        fun load(ctx: Context): AppConfig {
            // The cached path compares against fallback.version, so the bundled file is read
            // whenever a cache string exists; the lazy only avoids a second read.
            val fallback by lazy { loadFromAssets(ctx) }
            val raw = prefs(ctx).getString(KEY_LAST_RESOLVED, null)
            if (!raw.isNullOrBlank()) {
                try {
                    val cached = fromCachedJson(JSONObject(raw)) { fallback }
                    // A cache with a lower version is dropped, so shipping a higher bundled
                    // version makes an older saved config unreachable.
                    if (cached.version >= fallback.version) return cached
                } catch (e: Exception) {
                    // 缓存解析失败时回退到 APK 内置配置。
                }
            }
            return fallback
        }

        fun loadFromAssets(ctx: Context): AppConfig {
            return try {
                val json = JSONObject(ctx.assets.open(ASSETS_CONFIG_PATH).bufferedReader().use { it.readText() })
                parseAssetsJson(json)
            } catch (e: Exception) {
                hardcodedFallback()
            }
        }

        private fun parseAssetsJson(json: JSONObject): AppConfig {
            val splash = json.optJSONObject("splash") ?: JSONObject()
            val imagesJson = splash.optJSONArray("images") ?: JSONArray()
            val defaultDur = splash.optLong("default_duration_ms", 2500L)
            val skipAfter = splash.optLong("skippable_after_ms", 1000L)

            val images = mutableListOf<SplashImage>()
            for (i in 0 until imagesJson.length()) {
                // Entries that are neither strings nor objects are skipped without error.
                when (val item = imagesJson.opt(i)) {
                    is String -> images.add(SplashImage(
                        if (item.startsWith("http") || item.startsWith("assets://")) item else "assets://$item", defaultDur, null
                    ))
                    is JSONObject -> {
                        // "source" takes priority; "url" is read only when "source" is absent.
                        val raw = item.optString("source", item.optString("url", ""))
                        // An entry with neither key, or with blank text, is dropped rather than
                        // added with an empty source.
                        if (raw.isBlank()) continue
                        val source = when {
                            raw.startsWith("http") || raw.startsWith("assets://") -> raw
                            else -> "assets://$raw"
                        }
                        images.add(SplashImage(
                            source = source,
                            durationMs = item.optLong("duration_ms", defaultDur),
                            clickUrl = item.optString("click_url").ifBlank { null }
                        ))
                    }
                }
            }

            return AppConfig(
                version = json.optInt("version", 1),
                targetUrl = json.optString("target_url", "https://example.com"),
                splashImages = images,
                defaultSplashDurationMs = defaultDur,
                skippableAfterMs = skipAfter,
                updateCheckUrl = json.optString("update_check_url", ""),
                tunnelStatusBarEnabled = json.optBoolean("tunnel_status_bar_enabled", false),
                runtimePolicyJson = json.optJSONObject("runtime_policy")?.toString(),
                tunnelJson = json.optJSONObject("tunnel")?.toString()
            )
        }

        /**
         * Reads the layout written by toJson, not the assets layout. A blank target_url, blank
         * update_check_url, empty image list or missing runtime_policy / tunnel takes the built-in
         * value. Durations fall back to 2500/1000 rather than built-in values.
         */
        private fun fromCachedJson(json: JSONObject, assetsFallback: () -> AppConfig): AppConfig {
            // This lazy is evaluated only when a cached field is blank or missing and the bundled
            // value is needed.
            val fallback by lazy { assetsFallback() }
            val imagesJson = json.optJSONArray("splash_images") ?: JSONArray()
            val images = mutableListOf<SplashImage>()
            for (i in 0 until imagesJson.length()) {
                val item = imagesJson.optJSONObject(i) ?: continue
                val source = item.optString("source").takeIf { it.isNotBlank() } ?: continue
                images.add(SplashImage(
                    source = source,
                    durationMs = item.optLong("duration_ms", 2500L),
                    clickUrl = item.optString("click_url").takeIf { it.isNotBlank() }
                ))
            }
            // Unlike durations, the tunnel status bar flag falls back to the bundled value when
            // the key is absent.
            return AppConfig(
                version = json.optInt("version", 1),
                targetUrl = json.optString("target_url").takeIf { it.isNotBlank() } ?: fallback.targetUrl,
                splashImages = images.ifEmpty { fallback.splashImages },
                defaultSplashDurationMs = json.optLong("default_splash_duration_ms", 2500L),
                skippableAfterMs = json.optLong("skippable_after_ms", 1000L),
                updateCheckUrl = json.optString("update_check_url").takeIf { it.isNotBlank() } ?: fallback.updateCheckUrl,
                tunnelStatusBarEnabled = json.optBoolean("tunnel_status_bar_enabled", fallback.tunnelStatusBarEnabled),
                runtimePolicyJson = json.optJSONObject("runtime_policy")?.toString() ?: fallback.runtimePolicyJson,
                tunnelJson = json.optJSONObject("tunnel")?.toString() ?: fallback.tunnelJson
            )
        }

        private fun hardcodedFallback(): AppConfig = AppConfig(
            version = 0,
            targetUrl = "about:blank",
            splashImages = emptyList(),
            defaultSplashDurationMs = 1500L,
            skippableAfterMs = 0L,
            updateCheckUrl = ""
        )

        /**
         * MODE_PRIVATE keeps the stored config readable only by this app.
         */
        fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        fun save(ctx: Context, config: AppConfig) {
            // apply() commits asynchronously, so a load() issued right after may still see the
            // earlier value.
            prefs(ctx).edit().putString(KEY_LAST_RESOLVED, config.toJson().toString()).apply()
        }
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("version", version)
        put("target_url", targetUrl)
        put("default_splash_duration_ms", defaultSplashDurationMs)
        put("skippable_after_ms", skippableAfterMs)
        put("update_check_url", updateCheckUrl)
        put("tunnel_status_bar_enabled", tunnelStatusBarEnabled)
        // The policy is written as a nested object, not a string, so that fromCachedJson's
        // optJSONObject can read it back. The stored string must be valid JSON object text, or
        // JSONObject throws here.
        runtimePolicyJson?.let { put("runtime_policy", JSONObject(it)) }
        put("splash_images", JSONArray().apply {
            splashImages.forEach { image ->
                put(JSONObject().apply {
                    put("source", image.source)
                    put("duration_ms", image.durationMs)
                    // A null clickUrl leaves the key out; fromCachedJson turns the missing key
                    // back into null through its blank check.
                    image.clickUrl?.let { put("click_url", it) }
                })
            }
        })
        tunnelJson?.let { put("tunnel", JSONObject(it)) }
    }
}
