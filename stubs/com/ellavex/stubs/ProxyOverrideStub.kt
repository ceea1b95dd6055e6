// Stands in for the system WebView's proxy override (androidx.webkit ProxyController / WebViewFeature),
// which needs a WebView provider that Robolectric does not have. Registered in robolectric.properties
// (instrumentedPackages=androidx.webkit, shadows=...).
package com.ellavex.stubs

import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The override the WebView would use: "127.0.0.1:PORT", or null when none is set (kept in [StubWebViewRenderer.proxyOverride]). */
object ProxyOverrideStub : ProxyController() {
    var proxy: String?
        get() = StubWebViewRenderer.proxyOverride
        set(value) { StubWebViewRenderer.proxyOverride = value }

    override fun setProxyOverride(proxyConfig: ProxyConfig, executor: Executor, listener: Runnable) {
        proxy = proxyConfig.proxyRules.firstOrNull()?.url
        executor.execute(listener)
    }

    override fun clearProxyOverride(executor: Executor, listener: Runnable) {
        proxy = null
        executor.execute(listener)
    }
}

@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    companion object {
        @JvmStatic @Implementation
        fun isFeatureSupported(feature: String): Boolean = feature == WebViewFeature.PROXY_OVERRIDE
    }
}

@Implements(ProxyController::class)
class ShadowProxyController {
    companion object {
        @JvmStatic @Implementation
        fun getInstance(): ProxyController = ProxyOverrideStub
    }
}
