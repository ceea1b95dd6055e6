/*
 * Watches a WebView's main-frame navigation and turns timeouts, load errors, HTTP errors,
 * certificate errors and blank pages into WebViewFailure reports, while sending non-web links to
 * other apps. Each onPageStarted starts a navigation with a fresh token and cleared flags. Checks
 * are posted with a delay on the main looper, and each compares the token it captured, so a stale
 * check from an earlier page does nothing. The failure paths share mainFrameFailed, which silences
 * later checks and availability callbacks for that navigation. Every failure goes through
 * dispatchFailure, which reports to the host only while the app is in the foreground.
 */
package com.ellavex.shell.webview

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import com.ellavex.shell.connectivity.AppRuntimeState
import com.ellavex.shell.log.AppLog

/**
 * Every callback is optional. The host learns loading state from onPageLoadingChanged, success
 * from onPageAvailable and errors from onMainFrameFailure. With allowExternalScheme false, every
 * non-http link is swallowed. With ignoreSslError true, certificate errors proceed.
 */
class ShellWebViewClient(
    private val activity: Activity,
    private val allowExternalScheme: Boolean = true,
    private val ignoreSslError: Boolean = false,
    private val onPageLoadingChanged: ((Boolean) -> Unit)? = null,
    private val onPageFinished: ((WebView, String?) -> Unit)? = null,
    private val onPageAvailable: (() -> Unit)? = null,
    private val onMainFrameFailure: ((WebViewFailure) -> Unit)? = null
) : WebViewClient() {
    private val TAG = AppLog.tag("ShellWebViewClient")
    private val externalSchemes = setOf(
        "weixin", "alipays", "alipay", "tel", "mailto", "sms", "smsto",
        "tbopen", "openapp.jdmobile", "pinduoduo", "dianping", "intent",
        "market", "geo", "tmast"
    )
    /**
     * The handler is bound to the main looper, so delayed checks touch the WebView on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Any failure path sets this for the current navigation, and only onPageStarted clears it. It
     * keeps the watchdog, the blank check and the commit callback from reporting after a failure.
     */
    private var mainFrameFailed = false
    private var pageCommitted = false
    /**
     * Incremented by each onPageStarted and captured by delayed work. For example, page A starts
     * with token 1, then page B starts with 2 before A's watchdog fires. A's check sees 1 != 2 and
     * exits.
     */
    private var navigationToken = 0L

    /**
     * Timeout, connect or host lookup, and SSL handshake errors get their own codes. Any other
     * WebViewClient error constant falls to WV-3000.
     */
    private fun diagnosticCodeForWebViewError(errorCode: Int): String {
        return when (errorCode) {
            WebViewClient.ERROR_TIMEOUT -> "WV-3002"
            WebViewClient.ERROR_CONNECT,
            WebViewClient.ERROR_HOST_LOOKUP -> "WV-3001"
            WebViewClient.ERROR_FAILED_SSL_HANDSHAKE -> "WV-3003"
            else -> "WV-3000"
        }
    }

    /**
     * In the background the failure is not shown. Instead recovery is requested under a key built
     * from the error type, such as webview_timeout, and only a log line remains.
     */
    private fun dispatchFailure(failure: WebViewFailure) {
        if (!AppRuntimeState.isForeground()) {
            AppRuntimeState.requestRecovery("webview_${failure.errorType}")
            AppLog.hotUpdateI(TAG) { "suppress background failure type=${failure.errorType}, code=${failure.diagnosticCode}, url=${failure.url}" }
            return
        }
        onMainFrameFailure?.invoke(failure)
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // The new token and cleared flags mark a new navigation before the watchdog is armed.
        val token = ++navigationToken
        mainFrameFailed = false
        pageCommitted = false
        onPageLoadingChanged?.invoke(true)
        AppLog.hotUpdateI(TAG) { "page started url=$url" }
        // Watchdog: after PAGE_VISIBLE_TIMEOUT_MS, if this is still the current navigation and it
        // has neither committed a visible frame nor failed, loading is stopped and a timeout
        // failure is sent. In the background it only logs.
        handler.postDelayed({
            if (token == navigationToken && !pageCommitted && !mainFrameFailed) {
                if (!AppRuntimeState.isForeground()) {
                    AppLog.hotUpdateI(TAG) { "skip background main frame timeout url=$url" }
                    return@postDelayed
                }
                // The flag is set first so that a later commit or blank check for this navigation
                // stays silent.
                mainFrameFailed = true
                view.stopLoading()
                // The description derives seconds from the constant: 20_000 / 1000 gives 20.
                val failure = WebViewFailure(
                    errorType = "timeout",
                    url = url.orEmpty(),
                    diagnosticCode = "WV-3002",
                    description = "main frame did not become visible within ${PAGE_VISIBLE_TIMEOUT_MS / 1000} seconds"
                )
                AppLog.e(TAG, "main frame timeout url=${failure.url}")
                onPageLoadingChanged?.invoke(false)
                dispatchFailure(failure)
            }
        }, PAGE_VISIBLE_TIMEOUT_MS)
    }

    /**
     * A commit disarms the watchdog and signals availability, unless a failure was already
     * reported for this navigation.
     */
    override fun onPageCommitVisible(view: WebView, url: String?) {
        super.onPageCommitVisible(view, url)
        pageCommitted = true
        if (!mainFrameFailed) onPageAvailable?.invoke()
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        onPageLoadingChanged?.invoke(false)
        AppLog.hotUpdateI(TAG) { "page finished url=$url, title=${view.title}" }
        onPageFinished?.invoke(view, url)
        // Captures the token so the blank check belongs to this load. An onPageStarted within
        // BLANK_PAGE_CHECK_DELAY_MS makes the check exit.
        val token = navigationToken
        handler.postDelayed({
            if (token != navigationToken || mainFrameFailed) return@postDelayed
            if (!AppRuntimeState.isForeground()) {
                AppLog.hotUpdateI(TAG) { "skip background blank page check url=$url" }
                return@postDelayed
            }
            // evaluateJavascript hands back the script's value JSON-encoded, so a blank page
            // arrives as the string "true". Anything else counts as content present.
            view.evaluateJavascript(BLANK_PAGE_CHECK) { result ->
                if (token != navigationToken || mainFrameFailed) return@evaluateJavascript
                if (!AppRuntimeState.isForeground()) {
                    AppLog.hotUpdateI(TAG) { "ignore background blank page result url=$url" }
                    return@evaluateJavascript
                }
                if (result == "true") {
                    mainFrameFailed = true
                    val failure = WebViewFailure(
                        errorType = "blank",
                        url = url.orEmpty(),
                        diagnosticCode = "WV-3900",
                        description = "page finished without visible content"
                    )
                    AppLog.e(TAG, "blank page detected url=${failure.url}")
                    dispatchFailure(failure)
                } else {
                    // onPageAvailable can fire twice for one load: once on commit and once here.
                    onPageAvailable?.invoke()
                }
            }
        }, BLANK_PAGE_CHECK_DELAY_MS)
    }

    @Deprecated("for Android 5.x")
    override fun onReceivedError(
        view: WebView,
        errorCode: Int,
        description: String?,
        failingUrl: String?
    ) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        // Only the first legacy error of a navigation is reported. Later ones return here.
        if (mainFrameFailed) return
        mainFrameFailed = true
        onPageLoadingChanged?.invoke(false)
        val failure = WebViewFailure(
            errorType = "resource",
            url = failingUrl.orEmpty(),
            errorCode = errorCode,
            description = description.orEmpty(),
            diagnosticCode = diagnosticCodeForWebViewError(errorCode)
        )
        AppLog.e(TAG, "legacy main frame error url=${failure.url}, code=${failure.errorCode}, desc=${failure.description}")
        dispatchFailure(failure)
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        super.onReceivedError(view, request, error)
        // Subresource failures are ignored; only the main document's error becomes a failure.
        if (!request.isForMainFrame) return
        mainFrameFailed = true
        onPageLoadingChanged?.invoke(false)
        val failure = WebViewFailure(
            errorType = "resource",
            url = request.url?.toString().orEmpty(),
            errorCode = error.errorCode,
            description = error.description?.toString().orEmpty(),
            diagnosticCode = diagnosticCodeForWebViewError(error.errorCode)
        )
        AppLog.e(TAG, "main frame error url=${failure.url}, code=${failure.errorCode}, desc=${failure.description}")
        dispatchFailure(failure)
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse
    ) {
        super.onReceivedHttpError(view, request, errorResponse)
        // Only HTTP errors for the page itself, such as a 404 on the main document, are reported.
        // Every status shares WV-3100.
        if (!request.isForMainFrame) return
        mainFrameFailed = true
        onPageLoadingChanged?.invoke(false)
        val failure = WebViewFailure(
            errorType = "http",
            url = request.url?.toString().orEmpty(),
            httpStatus = errorResponse.statusCode,
            description = errorResponse.reasonPhrase.orEmpty(),
            diagnosticCode = "WV-3100"
        )
        AppLog.e(TAG, "main frame http error url=${failure.url}, status=${failure.httpStatus}, reason=${failure.description}")
        dispatchFailure(failure)
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        AppLog.w(TAG, "ssl error url=${error.url}, primary=${error.primaryError}")
        // Each branch answers the handler, with either proceed or cancel.
        if (ignoreSslError) {
            handler.proceed()
        } else {
            handler.cancel()
            // A subresource's certificate error cancels that resource only; the page stays.
            if (error.url != view.url) return
            mainFrameFailed = true
            onPageLoadingChanged?.invoke(false)
            dispatchFailure(
                WebViewFailure(
                    errorType = "ssl",
                    url = error.url.orEmpty(),
                    errorCode = error.primaryError,
                    description = "SSL validation failed",
                    diagnosticCode = "WV-3003"
                )
            )
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url ?: return false
        val scheme = uri.scheme?.lowercase() ?: return false
        if (scheme == "http" || scheme == "https") return false
        // With external schemes disabled, the link is swallowed: the method returns true and
        // nothing is launched.
        if (!allowExternalScheme) return true
        return launchExternal(uri)
    }

    @Deprecated("for older devices")
    override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
        if (url == null) return false
        // In this overload a URL with no scheme is not handed back to the WebView. Its null scheme
        // fails the http check and reaches launchExternal when that is allowed.
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase()
        if (scheme == "http" || scheme == "https") return false
        if (!allowExternalScheme) return true
        return launchExternal(uri)
    }

    /**
     * Returns true on every path, so the WebView never loads the link itself, even when no app
     * could open it.
     */
    private fun launchExternal(uri: Uri): Boolean {
        try {
            // "intent:" links carry a full serialized Intent; like a browser, only its browsable
            // part is kept, so a page cannot name a component or selector.
            val intent = if (uri.scheme == "intent") {
                Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    component = null
                    selector = null
                }
            } else {
                Intent(Intent.ACTION_VIEW, uri)
            }
            // NEW_TASK lets the target activity start in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            AppLog.w(TAG, "no app handles $uri")
            Toast.makeText(activity, "未安装对应应用", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            AppLog.w(TAG, "launch external failed", e)
        }
        return true
    }

    companion object {
        /**
         * How long the watchdog waits for the first visible frame.
         */
        private const val PAGE_VISIBLE_TIMEOUT_MS = 20_000L
        /**
         * How long to wait after onPageFinished before probing the DOM.
         */
        private const val BLANK_PAGE_CHECK_DELAY_MS = 3_000L
        /**
         * The script returns true (blank) when there is no body at all. It also returns true when
         * the body has no trimmed text and no element other than SCRIPT, STYLE or LINK that is
         * displayed, not hidden and larger than 4 by 4 pixels. A body holding only a 300 by 200
         * image returns false.
         */
        private const val BLANK_PAGE_CHECK = """
            (function() {
              var b = document.body;
              if (!b) return true;
              if ((b.innerText || '').trim().length > 0) return false;
              var nodes = b.querySelectorAll('*');
              for (var i = 0; i < nodes.length; i++) {
                var n = nodes[i];
                if (n.tagName === 'SCRIPT' || n.tagName === 'STYLE' || n.tagName === 'LINK') continue;
                var s = window.getComputedStyle(n);
                var r = n.getBoundingClientRect();
                if (s.display !== 'none' && s.visibility !== 'hidden' && r.width > 4 && r.height > 4) return false;
              }
              return true;
            })()
        """
    }
}
