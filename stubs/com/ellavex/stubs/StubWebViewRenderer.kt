// Stand-in for the WebView's renderer (Robolectric's WebView loads nothing). It fetches what the WebView is asked to
// load, through the proxy override when one is set, and reports the outcome to the WebViewClient as a WebView would:
// page started, a main-frame error or HTTP error, commit visible, finished. It runs no JavaScript; evaluated scripts are
// recorded. Used by the tests and the start command.
package com.ellavex.stubs

import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class StubWebViewRenderer : ShadowWebView() {
    @RealObject private lateinit var realView: WebView
    private val main = Handler(Looper.getMainLooper())

    /** The first bytes of the last page fetched, and every script evaluated on this view. */
    @Volatile var pageText: String = ""
    val evaluatedScripts = CopyOnWriteArrayList<String>()

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        render(url)
    }

    @Implementation
    override fun reload() {
        super.reload()
        lastLoadedUrl?.let { render(it) }
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        evaluatedScripts.add(script)
    }

    private fun render(url: String) {
        val client = webViewClient ?: WebViewClient()
        main.post { client.onPageStarted(realView, url, null as Bitmap?) }
        // URLs other than http and https are never fetched here: the client only gets started,
        // commit-visible and finished, never an error, whereas a real WebView would load them or
        // report their failure.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            main.post { finish(client, url) }
            return
        }
        Thread {
            val outcome: () -> Unit = try {
                val proxy = proxyOverride?.let {
                    Proxy(Proxy.Type.HTTP, InetSocketAddress(it.substringBeforeLast(':'), it.substringAfterLast(':').toInt()))
                } ?: Proxy.NO_PROXY
                val conn = URL(url).openConnection(proxy) as HttpURLConnection
                conn.connectTimeout = 10_000
                conn.readTimeout = 10_000
                val status = conn.responseCode
                val stream = if (status >= 400) conn.errorStream else conn.inputStream
                // Only the first 512 bytes of the body are read and kept, whereas a WebView reads
                // and renders the whole response.
                val bytes = stream?.use { it.readNBytes(512) } ?: ByteArray(0)
                pageText = String(bytes, Charsets.UTF_8)
                if (status >= 400) {
                    val response = WebResourceResponse(
                        "text/html", "UTF-8", status, conn.responseMessage ?: "error", emptyMap(), ByteArrayInputStream(bytes)
                    );
                    { client.onReceivedHttpError(realView, MainFrameRequest(url), response); finish(client, url) }
                } else {
                    { finish(client, url) }
                }
            } catch (e: Exception) {
                // Every failure here maps to one of just four error codes, while a real WebView
                // uses more of WebViewClient's error codes.
                val code = when (e) {
                    is UnknownHostException -> WebViewClient.ERROR_HOST_LOOKUP
                    is ConnectException -> WebViewClient.ERROR_CONNECT
                    is SocketTimeoutException -> WebViewClient.ERROR_TIMEOUT
                    else -> WebViewClient.ERROR_UNKNOWN
                }
                pageText = "";
                { client.onReceivedError(realView, MainFrameRequest(url), LoadError(code, e.toString())); finish(client, url) }
            }
            main.post(outcome)
        }.apply { isDaemon = true }.start()
    }

    private fun finish(client: WebViewClient, url: String) {
        client.onPageCommitVisible(realView, url)
        client.onPageFinished(realView, url)
    }

    class MainFrameRequest(private val url: String) : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    class LoadError(private val code: Int, private val text: String) : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription(): CharSequence = text
    }

    companion object {
        /** "127.0.0.1:PORT" while the WebView's proxy override is set (see the ProxyController stand-in). */
        @JvmStatic @Volatile var proxyOverride: String? = null
    }
}
