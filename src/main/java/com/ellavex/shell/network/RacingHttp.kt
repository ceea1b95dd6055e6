package com.ellavex.shell.network

import com.ellavex.shell.log.AppLog
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import kotlin.coroutines.resume

/** 并发请求多个 URL：首个 2xx 响应胜出，其余取消；全部失败或超时返回 null。 */
object RacingHttp {
    private val TAG = AppLog.tag("RacingHttp")
    private val client = OkHttpClient()

    data class Result(val url: String, val body: String)

    suspend fun raceFirstSuccessWithUrl(urls: List<String>, timeoutMs: Long): Result? {
        if (urls.isEmpty()) return null
        return withTimeoutOrNull(timeoutMs) {
            coroutineScope {
                val winner = CompletableDeferred<Result?>()
                val racers = urls.map { url -> launch { fetch(url)?.let { winner.complete(Result(url, it)) } } }
                val all = launch { racers.joinAll(); winner.complete(null) }
                winner.await().also {
                    racers.forEach { it.cancel() }
                    all.cancel()
                }
            }
        } ?: run {
            AppLog.hotUpdateW(TAG) { "race failed urls=${urls.size} timeoutMs=$timeoutMs" }
            null
        }
    }

    suspend fun raceFirstSuccess(urls: List<String>, timeoutMs: Long): String? =
        raceFirstSuccessWithUrl(urls, timeoutMs)?.body

    /** 单个请求；非 2xx 或异常返回 null，协程取消时取消 OkHttp 调用。 */
    private suspend fun fetch(url: String): String? = suspendCancellableCoroutine { cont ->
        val call = try {
            client.newCall(Request.Builder().url(url).build())
        } catch (e: IllegalArgumentException) {
            AppLog.hotUpdateW(TAG) { "bad url $url" }
            cont.resume(null)
            return@suspendCancellableCoroutine
        }
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (!call.isCanceled()) AppLog.hotUpdateW(TAG) { "fetch failed url=$url err=${e.message}" }
                cont.resume(null)
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.use { r ->
                    try {
                        if (r.isSuccessful) r.body?.string() else null
                    } catch (e: IOException) {
                        null
                    }.also { if (!r.isSuccessful) AppLog.hotUpdateW(TAG) { "fetch http ${r.code} url=$url" } }
                }
                cont.resume(body)
            }
        })
    }
}
