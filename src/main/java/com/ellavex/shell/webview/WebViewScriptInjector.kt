package com.ellavex.shell.webview

import android.net.Uri
import android.webkit.WebView
import com.ellavex.shell.log.AppLog
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Injects scripts from the runtime policy into pages whose host matches the
 * script's "match_hosts" / "match_host" patterns and none of its
 * "exclude_hosts" / "exclude_host" patterns. Only scripts with
 * "run_at" = "page_finished" are injected.
 */
object WebViewScriptInjector {

    private val TAG = AppLog.tag("WebViewInject")

    private const val MAX_SCRIPTS_PER_PAGE = 16
    private const val MAX_SCRIPT_BYTES = 64 * 1024

    fun inject(
        webView: WebView,
        pageUrl: String?,
        runtimePolicyJson: String?
    ) {
        val url = pageUrl?.takeIf { it.isNotBlank() } ?: return
        val json = runtimePolicyJson?.takeIf { it.isNotBlank() } ?: return
        val host = runCatching { Uri.parse(url).host?.lowercase(Locale.US) }.getOrNull().orEmpty()
        if (host.isBlank()) return

        val root = try {
            JSONObject(json)
        } catch (e: Exception) {
            AppLog.hotUpdateW(TAG, e) { "runtime policy parse failed" }
            return
        }
        val inject = root.optJSONObject("") ?: return
        if (!inject.optBoolean("js_injection_enabled", inject.optBoolean("inject_enabled", false))) return
        val scripts = inject.optJSONArray("inject_scripts") ?: inject.optJSONArray("scripts") ?: return
        val max = minOf(scripts.length(), MAX_SCRIPTS_PER_PAGE)
        for (i in 0 until max) {
            val item = scripts.optJSONObject(i) ?: continue
            if (!item.optBoolean("enabled", true)) continue
            val runAt = item.optString("run_at", "page_finished").ifBlank { "page_finished" }
            if (runAt != "page_finished") continue
            if (!matchesPageHost(host, item)) continue
            val code = item.optString("code")
            val bytes = code.toByteArray(Charsets.UTF_8).size
            if (code.isBlank() || bytes > MAX_SCRIPT_BYTES) {
                AppLog.hotUpdateW(TAG) { "skip inject script index=$i bytes=$bytes" }
                continue
            }
            val name = item.optString("name").ifBlank { "script-$i" }.take(80)
            // Guard key so the same script runs only once per page
            val id = "__ellavex_injected_" + sha1Hex("$name\n$code").take(16)
            val script = """
                (function () {
                  if (window[${JSONObject.quote(id)}]) return;
                  window[${JSONObject.quote(id)}] = true;
                  try {
                  $code
                  } catch (e) {
                    console.error("[EllavexInject] " + ${JSONObject.quote(name)} + " " + (e && (e.stack || e.message) || e));
                  }
                })();
            """.trimIndent()
            webView.evaluateJavascript(script, null)
            AppLog.hotUpdateI(TAG) { "inject script name=$name host=$host bytes=$bytes" }
        }
    }

    private fun matchesPageHost(host: String, item: JSONObject): Boolean {
        val includes = readPatterns(item, "match_hosts", "match_host")
        if (includes.isEmpty()) return false
        if (includes.none { wildcardHostMatch(host, it) }) return false
        val excludes = readPatterns(item, "exclude_hosts", "exclude_host")
        return excludes.none { wildcardHostMatch(host, it) }
    }

    private fun readPatterns(item: JSONObject, arrayKey: String, singleKey: String): List<String> {
        val out = mutableListOf<String>()
        val array = item.optJSONArray(arrayKey)
        if (array != null) {
            for (j in 0 until array.length()) {
                array.optString(j).trim().takeIf { it.isNotBlank() }?.let(out::add)
            }
        } else {
            when (val any = item.opt(arrayKey)) {
                is String -> out.addAll(splitPatternText(any))
            }
        }
        item.optString(singleKey).let(::splitPatternText).forEach(out::add)
        return out.distinct()
    }

    private fun splitPatternText(value: String): List<String> =
        value.split(',', '\n', '\r')
            .map { it.trim() }
            .filter { it.isNotBlank() }

    private fun wildcardHostMatch(hostRaw: String, patternRaw: String): Boolean {
        val host = hostRaw.trim().lowercase(Locale.US)
        val pattern = patternRaw.trim().lowercase(Locale.US)
        if (host.isBlank() || pattern.isBlank()) return false
        if (pattern == "*") return true
        if (!pattern.contains('*') && !pattern.contains('?')) {
            return host == pattern
        }
        if (pattern.startsWith("*.")) {
            val core = pattern.removePrefix("*.")
            if (!core.contains('*') && !core.contains('?')) {
                return host == core || host.endsWith(".$core")
            }
        }
        return wildcardRegex(pattern).matches(host)
    }

    private fun wildcardRegex(pattern: String): Regex {
        val regex = buildString {
            append('^')
            for (ch in pattern) {
                when (ch) {
                    '*' -> append(".*")
                    '?' -> append('.')
                    '.', '\\', '+', '(', ')', '[', ']', '{', '}', '^', '$', '|' -> {
                        append('\\')
                        append(ch)
                    }
                    else -> append(ch)
                }
            }
            append('$')
        }
        return Regex(regex, RegexOption.IGNORE_CASE)
    }

    private fun sha1Hex(text: String): String {
        val bytes = MessageDigest.getInstance("SHA-1").digest(text.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
