package com.ellavex.shell.config

import android.content.Context
import android.util.Base64
import app.cash.quickjs.QuickJs
import com.ellavex.shell.connectivity.toStringList
import com.ellavex.shell.log.AppLog
import com.ellavex.shell.network.RacingHttp
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Headers.Companion.toHeaders
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * 拉取 quickjs.urls 的脚本（可为 {nonce, ciphertext} 密文，密钥同 discovery），依次以全局对象
 * `EllavexBridge` 运行，取脚本设置的地址计划、discovery URL、运行时 policy 与 tunnel 配置。
 * 失败或超时的脚本不产生结果。
 */
object QuickJsResolver {
    private const val BRIDGE_NAME = "EllavexBridge"
    private const val FILES_DIR = "quickjs"
    private val TAG = AppLog.tag("QuickJs")
    private val client = OkHttpClient()

    suspend fun resolveAddressPlan(ctx: Context, config: QuickJsConfig): QuickJsAddressPlan {
        val out = runScripts(ctx, config, null)
        val plan = out.plan ?: JSONObject()
        return QuickJsAddressPlan(
            configApis = plan.optJSONArray("config_apis").toStringList(),
            discoveryUrls = plan.optJSONArray("discovery_urls").toStringList().ifEmpty { out.discoveryUrls },
            fallbackApis = plan.optJSONArray("fallback_apis").toStringList(),
            runtimePolicyJson = mergeRuntimePolicy(plan.optJSONObject("runtime_policy")?.toString(), out.runtimePolicy),
            tunnelJson = plan.optJSONObject("tunnel")?.toString(),
            updateCheckUrl = plan.optString("update_check_url"),
        ).also {
            AppLog.hotUpdateI(TAG) {
                "address plan apis=${it.configApis.size} discovery=${it.discoveryUrls.size} fallback=${it.fallbackApis.size}"
            }
        }
    }

    suspend fun resolveDiscoveryUrls(ctx: Context, config: QuickJsConfig): List<String> {
        val out = runScripts(ctx, config, null)
        return out.discoveryUrls.ifEmpty { out.plan?.optJSONArray("discovery_urls").toStringList() }
    }

    suspend fun resolveTunnelConfig(ctx: Context, config: QuickJsConfig, tunnelJson: String): String? =
        runScripts(ctx, config, tunnelJson).tunnel

    fun mergeRuntimePolicy(base: String?, overlay: String?): String? = mergeJson(base, overlay)

    fun mergeTunnelConfig(base: String?, overlay: String?): String? = mergeJson(base, overlay)

    /** JSON 对象合并：overlay 的键优先，嵌套对象递归合并；两者都为空时返回 null。 */
    private fun mergeJson(base: String?, overlay: String?): String? {
        if (base.isNullOrBlank() && overlay.isNullOrBlank()) return null
        return deepMerge(parseObject(base), parseObject(overlay)).toString()
    }

    private fun parseObject(raw: String?): JSONObject = try {
        if (raw.isNullOrBlank()) JSONObject() else JSONObject(raw)
    } catch (e: Exception) {
        AppLog.hotUpdateW(TAG, e) { "merge: not a json object" }
        JSONObject()
    }

    private fun deepMerge(base: JSONObject, overlay: JSONObject): JSONObject {
        for (key in overlay.keys()) {
            val over = overlay.get(key)
            val old = base.opt(key)
            base.put(key, if (over is JSONObject && old is JSONObject) deepMerge(old, over) else over)
        }
        return base
    }

    /** 脚本结果；后运行的脚本覆盖先前的设置。 */
    private class Outcome(val tunnelInput: String?) {
        var plan: JSONObject? = null
        var discoveryUrls: List<String> = emptyList()
        var runtimePolicy: String? = null
        var tunnel: String? = null
    }

    private suspend fun runScripts(ctx: Context, config: QuickJsConfig, tunnelJson: String?): Outcome {
        val out = Outcome(tunnelJson)
        for (url in config.urls.filter { it.isNotBlank() }) {
            val body = RacingHttp.raceFirstSuccess(listOf(url), config.timeoutMs)
            val script = body?.let { decodeScript(it, url, config) }
            if (script == null) {
                AppLog.hotUpdateW(TAG) { "script fetch failed url=$url" }
                continue
            }
            val bridge = Bridge(ctx, url, out.tunnel ?: out.tunnelInput ?: "{}", config.timeoutMs)
            val job = CoroutineScope(Dispatchers.IO).async {
                try {
                    QuickJs.create().use { js ->
                        js.set(BRIDGE_NAME, EllavexBridge::class.java, bridge)
                        js.evaluate(script, url)
                    }
                } finally {
                    bridge.closeSockets()
                }
                true
            }
            val ok = try {
                withTimeoutOrNull(config.timeoutMs) { job.await() } ?: false.also {
                    AppLog.hotUpdateW(TAG) { "script timeout url=$url timeoutMs=${config.timeoutMs}" }
                }
            } catch (e: Exception) {
                AppLog.hotUpdateW(TAG, e) { "script failed url=$url" }
                false
            }
            if (!ok) continue
            AppLog.hotUpdateI(TAG) { "script ok url=$url" }
            bridge.planSet?.let { out.plan = it }
            bridge.discoverySet?.let { out.discoveryUrls = it }
            bridge.policySet?.let { out.runtimePolicy = it }
            bridge.tunnelSet?.let { out.tunnel = it }
        }
        return out
    }

    /** 密文格式 {nonce, ciphertext} 以 URL 派生密钥解密；否则原文即脚本。 */
    private fun decodeScript(body: String, url: String, config: QuickJsConfig): String? {
        val json = try {
            JSONObject(body)
        } catch (_: Exception) {
            return body
        }
        if (!json.has("nonce") || !json.has("ciphertext")) return body
        if (config.keySource != "url-sha256") {
            AppLog.hotUpdateW(TAG) { "unsupported quickjs key source: ${config.keySource}" }
            return null
        }
        return try {
            aesGcm(ConfigResolver.keyFromUrl(url), json.getString("nonce"), json.getString("ciphertext"))
        } catch (e: Exception) {
            AppLog.hotUpdateW(TAG, e) { "script decrypt failed url=$url" }
            null
        }
    }

    private fun aesGcm(key: ByteArray, nonceB64: String, ciphertextB64: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, Base64.decode(nonceB64, Base64.DEFAULT)),
        )
        return String(cipher.doFinal(Base64.decode(ciphertextB64, Base64.DEFAULT)), Charsets.UTF_8)
    }

    private fun headersOf(o: JSONObject?): Map<String, String> =
        o?.keys()?.asSequence()?.associateWith { o.optString(it) }.orEmpty()

    /** 脚本调用的宿主对象。 */
    private class Bridge(
        private val ctx: Context,
        private val source: String,
        private var tunnel: String,
        private val timeoutMs: Long,
    ) : EllavexBridge {
        var planSet: JSONObject? = null
        var discoverySet: List<String>? = null
        var policySet: String? = null
        var tunnelSet: String? = null
        private val sockets = ConcurrentHashMap<String, Pair<WebSocket, LinkedBlockingQueue<String>>>()

        override fun packageName(): String = ctx.packageName
        override fun sourceUrl(): String = source

        override fun fetch(url: String): String = try {
            call(Request.Builder().url(url).build(), timeoutMs) { if (it.isSuccessful) it.body?.string().orEmpty() else "" }
        } catch (e: Exception) {
            AppLog.hotUpdateW(TAG, e) { "js fetch failed url=$url" }
            ""
        }

        override fun http(requestJson: String): String = try {
            val req = JSONObject(requestJson)
            val body = if (req.has("body")) req.optString("body").toRequestBody() else null
            val request = Request.Builder()
                .url(req.getString("url"))
                .headers(headersOf(req.optJSONObject("headers")).toHeaders())
                .method(req.optString("method", "GET").uppercase(), body)
                .build()
            call(request, req.optLong("timeout_ms", timeoutMs)) { r ->
                JSONObject()
                    .put("status", r.code)
                    .put("headers", JSONObject().apply { r.headers.forEach { (k, v) -> put(k, v) } })
                    .put("body", r.body?.string().orEmpty())
                    .toString()
            }
        } catch (e: Exception) {
            JSONObject().put("error", e.message ?: e.javaClass.simpleName).toString()
        }

        private fun <T> call(request: Request, timeout: Long, read: (Response) -> T): T =
            client.newBuilder().callTimeout(timeout, TimeUnit.MILLISECONDS).build()
                .newCall(request).execute().use(read)

        /** 请求 {key, nonce, ciphertext}（Base64，密文含 GCM tag），返回明文；失败返回空串。 */
        override fun aesGcmDecrypt(requestJson: String): String = try {
            val req = JSONObject(requestJson)
            aesGcm(Base64.decode(req.getString("key"), Base64.DEFAULT), req.getString("nonce"), req.getString("ciphertext"))
        } catch (e: Exception) {
            AppLog.hotUpdateW(TAG, e) { "js aesGcmDecrypt failed" }
            ""
        }

        override fun log(message: String) = AppLog.hotUpdateI(TAG) { "js[$source]: $message" }

        override fun tunnelConfig(): String = tunnel
        override fun setTunnelConfig(json: String) {
            tunnel = json
            tunnelSet = json
        }
        override fun setDiscoveryUrls(json: String) {
            discoverySet = JSONArray(json).toStringList()
        }
        override fun setAddressPlan(json: String) {
            planSet = JSONObject(json)
        }
        override fun setRuntimePolicy(json: String) {
            policySet = JSONObject(json).toString()
        }

        override fun wsOpen(url: String, headersJson: String): String = try {
            val id = UUID.randomUUID().toString()
            val queue = LinkedBlockingQueue<String>()
            val request = Request.Builder().url(url).headers(headersOf(headersJson.takeIf { it.isNotBlank() }?.let(::JSONObject)).toHeaders()).build()
            val ws = client.newWebSocket(request, object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    queue.add(text)
                }
                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    queue.add(bytes.utf8())
                }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    AppLog.hotUpdateW(TAG, t) { "js ws failed url=$url" }
                }
            })
            sockets[id] = ws to queue
            id
        } catch (e: Exception) {
            AppLog.hotUpdateW(TAG, e) { "js wsOpen failed url=$url" }
            ""
        }

        override fun wsSend(id: String, text: String): Boolean = sockets[id]?.first?.send(text) ?: false
        override fun wsPoll(id: String, timeoutMs: Int): String =
            sockets[id]?.second?.poll(timeoutMs.toLong(), TimeUnit.MILLISECONDS).orEmpty()
        override fun wsClose(id: String, code: Int, reason: String): Boolean =
            sockets.remove(id)?.first?.close(code, reason) ?: false

        fun closeSockets() {
            sockets.values.forEach { it.first.cancel() }
            sockets.clear()
        }

        /** 文件限定在 filesDir/quickjs 内，越界路径被拒绝。 */
        private fun fileIn(path: String): File? {
            val root = File(ctx.filesDir, FILES_DIR).canonicalFile
            val file = File(root, path).canonicalFile
            if (file.toPath().startsWith(root.toPath())) return file
            AppLog.hotUpdateW(TAG) { "js file path refused: $path" }
            return null
        }

        override fun writeFile(path: String, content: String): Boolean = try {
            fileIn(path)?.let { it.parentFile?.mkdirs(); it.writeText(content); true } ?: false
        } catch (e: Exception) {
            false
        }
        override fun readFile(path: String): String =
            fileIn(path)?.takeIf { it.isFile }?.readText().orEmpty()
        override fun deleteFile(path: String): Boolean = fileIn(path)?.delete() ?: false
        override fun listFiles(path: String): String =
            JSONArray(fileIn(path)?.list()?.sorted().orEmpty()).toString()
    }
}
