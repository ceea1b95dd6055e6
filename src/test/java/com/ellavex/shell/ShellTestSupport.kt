package com.ellavex.shell

import android.content.Intent
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import com.ellavex.shell.config.AppConfig
import com.ellavex.stubs.StubWebViewRenderer
import org.robolectric.Robolectric
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper

/** A config with the given target, tunnel and runtime policy, cached so that AppConfig.load returns it. */
fun cacheConfig(target: String, tunnel: String? = null, policy: String? = null, statusBar: Boolean = false) {
    AppConfig.save(
        RuntimeEnvironment.getApplication(),
        AppConfig(1, target, emptyList(), 2500L, 1000L, "", statusBar, policy, tunnel)
    )
}

/** Idles the main looper until [done] holds, for at most [seconds]. */
fun idleUntil(seconds: Int = 10, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper()
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}

/** Starts MainActivity and waits until its WebView was asked to load a page. */
fun startShell(intent: Intent = Intent()): Pair<MainActivity, StubWebViewRenderer> {
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    val renderer = Shadow.extract<StubWebViewRenderer>(activity.findViewById<WebView>(R.id.web_view))
    idleUntil { renderer.lastLoadedUrl != null }
    return activity to renderer
}
