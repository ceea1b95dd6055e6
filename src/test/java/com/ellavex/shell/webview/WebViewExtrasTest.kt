/*
 * Checks what MainActivity adds to its WebView: injecting policy scripts by host, sending non-web
 * schemes to other apps, the file chooser, downloads and the back key. shell() clears
 * FileProvider's static cache, caches a config with the tunnel off and an optional policy, starts
 * the shell and returns the activity and its WebView. The tests then call the WebView's clients
 * directly, and read recorded results from the Robolectric shadows and the StubWebViewRenderer
 * shadow.
 */
package com.ellavex.shell.webview

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.webkit.WebView
import androidx.core.content.FileProvider
import com.ellavex.shell.MainActivity
import com.ellavex.shell.R
import com.ellavex.shell.cacheConfig
import com.ellavex.shell.startShell
import com.ellavex.stubs.StubWebViewRenderer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class WebViewExtrasTest {
    /**
     * Builds one inject_scripts entry. The extra pairs add keys such as match_hosts, exclude_hosts
     * or enabled.
     */
    private fun script(name: String, code: String, vararg extra: Pair<String, Any>) =
        JSONObject().put("name", name).put("code", code).apply { extra.forEach { put(it.first, it.second) } }

    private fun shell(policy: String? = null): Pair<MainActivity, WebView> {
        // FileProvider keeps its paths in a static cache, which would point at an earlier test's folders.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        cacheConfig("http://127.0.0.1:9/page", tunnel = """{"enabled":false}""", policy = policy)
        val (activity, _) = startShell()
        return activity to activity.findViewById(R.id.web_view)
    }

    /** The names of the scripts injected when a page of [host] finishes. */
    private fun injected(activity: MainActivity, view: WebView, host: String): List<String> {
        // The stub renderer records each script the WebView evaluates, in order.
        val renderer = Shadow.extract<StubWebViewRenderer>(view)
        renderer.evaluatedScripts.clear()
        // Calls onPageFinished directly, so the scripts chosen depend only on the host in this
        // URL.
        view.webViewClient.onPageFinished(view, "https://$host/p")
        return renderer.evaluatedScripts.map { s ->
            org.mozilla.javascript.Context.enter().use { it.compileString(s, "inject", 1, null) }
            // Finds each script by its "window.NAME = 1" line. The returned list follows the order
            // in which the scripts were evaluated.
            Regex("window\\.(\\w+) = 1").find(s)!!.groupValues[1]
        }
    }

    @Test
    fun policyScriptsAreInjectedByHostRules() {
        val scripts = JSONArray()
            .put(script("one", "window.one = 1", "match_hosts" to JSONArray().put("*.shop.test")))
            .put(script("two", "window.two = 1", "match_host" to "a.shop.test"))
            .put(script("off", "window.off = 1", "match_host" to "*", "enabled" to false))
            .put(script("big", "window.big = 1;" + " ".repeat(70_000), "match_host" to "*"))
            .put(script("notA", "window.notA = 1", "match_host" to "*", "exclude_hosts" to "a.shop.test, x.test"))
            .put(script("wild", "window.wild = 1", "match_hosts" to JSONArray().put("a.sh?p.*")))
        val policy = JSONObject().put("", JSONObject().put("js_injection_enabled", true).put("inject_scripts", scripts))
        val (activity, view) = shell(policy.toString())
        // For a.shop.test, "one" matches *.shop.test, "two" matches exactly, and "wild" matches
        // a.sh?p.*. "off" is disabled, "notA" excludes this host, and the padded "big" must not
        // appear.
        assertEquals(listOf("one", "two", "wild"), injected(activity, view, "a.shop.test"))
        val scriptsRun = Shadow.extract<StubWebViewRenderer>(view).evaluatedScripts
        // Each of the three injected scripts must carry its own __ellavex_injected_ marker.
        assertEquals(3, scriptsRun.map { Regex("__ellavex_injected_\\w+").find(it)!!.value }.toSet().size)
        // The bare shop.test must still match *.shop.test, and notA applies here. x.test is
        // excluded by notA and matches nothing else.
        assertEquals(listOf("one", "notA"), injected(activity, view, "shop.test"))
        assertEquals(listOf<String>(), injected(activity, view, "x.test"))
    }

    private fun request(url: String) = StubWebViewRenderer.MainFrameRequest(url)

    @Test
    fun externalSchemesLeaveTheWebView() {
        val (activity, view) = shell()
        val client = view.webViewClient
        // A tel: link is handled outside the WebView: the call returns true and an activity starts
        // with the same URI.
        assertTrue(client.shouldOverrideUrlLoading(view, request("tel:10086")))
        assertEquals(Uri.parse("tel:10086"), shadowOf(activity).nextStartedActivity.data)
        assertTrue(client.shouldOverrideUrlLoading(view, request("intent://scan/#Intent;scheme=zxing;package=com.example.scan;end")))
        assertEquals("com.example.scan", shadowOf(activity).nextStartedActivity.`package`)
        // A page may not name a component or selector: only the browsable part of the intent is started.
        assertTrue(client.shouldOverrideUrlLoading(view, request("intent:#Intent;component=com.ellavex.shell/.MainActivity;SEL;component=x.y/.Z;end")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(null, started.component)
        assertEquals(null, started.selector)
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE))
        // An https URL returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://example.test/next")))
    }

    @Test
    fun fileChooserHandsThePickedFileToThePage() {
        val (activity, view) = shell()
        var picked: Array<Uri>? = null
        // The lambda serves as the ValueCallback that receives the picked URIs.
        view.webChromeClient!!.onShowFileChooser(view, { picked = it }, null)
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        assertNotNull(chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
        val file = Uri.parse("content://docs/1")
        // RESULT_OK with a data URI must reach the page's callback as a one-element array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), picked)

        view.webChromeClient!!.onShowFileChooser(view, { picked = it }, null)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // A cancelled chooser must still call back, with an empty array rather than null.
        assertEquals(0, picked!!.size)
    }

    @Test
    fun downloadsAndBackKey() {
        val (activity, view) = shell()
        // A download started by the page must become exactly one DownloadManager request.
        shadowOf(view).downloadListener.onDownloadStart("http://127.0.0.1:9/f.zip", "ua", "", "application/zip", 10L)
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        assertEquals(1, shadowOf(dm).requestCount)

        shadowOf(view).setCanGoBack(true)
        // When the WebView can go back, the back key must be consumed and call goBack exactly
        // once.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, shadowOf(view).goBackInvocations)
    }
}
