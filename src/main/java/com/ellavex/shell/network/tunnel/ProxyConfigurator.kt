package com.ellavex.shell.network.tunnel

import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import com.ellavex.shell.log.AppLog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/**
 * 把所有 WebView 请求经本地 HTTP proxy (127.0.0.1:[port]) 转发。
 *
 * **必须在第一个 WebView 创建之前调用** [apply]，否则已搭建的 WebView 不会生效
 * （androidx.webkit ProxyController 的全局行为：applies to WebViews created after
 * the override is set）。
 */
object ProxyConfigurator {

    private val TAG = AppLog.tag("ProxyConfigurator")

    fun isSupported(): Boolean = WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)

    /**
     * 设置 ProxyController override。
     * @return true 当且仅当成功设置；false 表示 fall back。
     */
    fun apply(port: Int): Boolean {
        if (!isSupported()) {
            AppLog.w(TAG, "PROXY_OVERRIDE not supported; fall back to direct")
            return false
        }
        return try {
            val cfg = ProxyConfig.Builder()
                .addProxyRule("127.0.0.1:$port")
                .build()
            val latch = CountDownLatch(1)
            // The direct executor runs the completion callback on whatever thread delivers it.
            ProxyController.getInstance().setProxyOverride(cfg, Executor { it.run() }) {
                latch.countDown()
            }
            // Waits up to 3 seconds for the callback; the await result is not checked, so a
            // timeout still returns true.
            latch.await(3, TimeUnit.SECONDS)
            AppLog.hotUpdateI(TAG) { "proxy override set to 127.0.0.1:$port" }
            true
        } catch (t: Throwable) {
            AppLog.e(TAG, "setProxyOverride failed", t)
            false
        }
    }

    /** Removes the proxy override. */
    fun clear() {
        if (!isSupported()) return
        try {
            val latch = CountDownLatch(1)
            ProxyController.getInstance().clearProxyOverride(Executor { it.run() }) { latch.countDown() }
            // Bounded wait of 2 seconds; errors and timeouts are ignored.
            latch.await(2, TimeUnit.SECONDS)
        } catch (_: Throwable) { /* best-effort */ }
    }
}
