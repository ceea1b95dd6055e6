// The start command (not a test: surefire runs it only when asked with -Dtest=ShellStart). Starts MainActivity under
// Robolectric, which is this app's host here, with the stand-ins of stubs/ on 127.0.0.1, for a bounded time, and prints
// what the screen shows as it changes: status bar, the URL the WebView loaded and its first bytes, the error view's
// lines, dialogs and toasts.
// Environment: ELLAVEX_CONFIG (a config.json used in place of assets/config.json), ELLAVEX_STUB_ROOT (the folder the app
// server stand-in serves, on 127.0.0.1:ELLAVEX_STUB_PORT, default 18080), ELLAVEX_TARGET_URL (the extra_target_url
// extra), ELLAVEX_SECONDS (how long it runs, default 20), ELLAVEX_TUNNEL_PSK (starts the tunnel server with that PSK, its
// WebSocket on 127.0.0.1:ELLAVEX_TUNNEL_WS_PORT, default 18081, its gRPC on ELLAVEX_TUNNEL_GRPC_PORT, default 18082).
package com.ellavex.stubs

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.*
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.startup.InitializationProvider
import com.ellavex.shell.MainActivity
import com.ellavex.shell.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShellStart {
    private fun texts(view: View?): String = when (view) {
        is TextView -> view.text.toString()
        is ViewGroup -> (0 until view.childCount).map { texts(view.getChildAt(it)) }.filter { it.isNotBlank() }.joinToString(" | ")
        else -> ""
    }

    @Test
    fun run() {
        val env = System.getenv()
        val server = env["ELLAVEX_STUB_ROOT"]?.let {
            AppStubServer(File(it), env["ELLAVEX_STUB_PORT"]?.toInt() ?: 18080).start()
                .also { s -> println("[start] app server ${s.baseUrl} serves $it") }
        }
        val tunnel = env["ELLAVEX_TUNNEL_PSK"]?.let {
            TunnelStubServer(it.toByteArray(), env["ELLAVEX_TUNNEL_WS_PORT"]?.toInt() ?: 18081, env["ELLAVEX_TUNNEL_GRPC_PORT"]?.toInt() ?: 18082)
                .start().also { t -> println("[start] tunnel server ${t.wsUrl} grpc ${t.grpcAddr}") }
        }
        Robolectric.buildContentProvider(InitializationProvider::class.java).create("com.ellavex.shell.androidx-startup")
        val intent = Intent().apply { env["ELLAVEX_TARGET_URL"]?.let { putExtra("extra_target_url", it) } }
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val activity = controller.get()
        val renderer = Shadow.extract<StubWebViewRenderer>(activity.findViewById<WebView>(R.id.web_view))
        var last = emptyList<String>()
        val end = System.currentTimeMillis() + (env["ELLAVEX_SECONDS"]?.toLong() ?: 20L) * 1000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            val bar = activity.findViewById<TextView>(R.id.tunnel_status_bar)
            val error = activity.findViewById<View>(R.id.diagnostic_error_view)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
            val screen = listOf(
                "status bar: " + if (bar.visibility == View.VISIBLE) bar.text else "(hidden)",
                "webview url: ${renderer.lastLoadedUrl}",
                "page: ${renderer.pageText.take(120).replace('\n', ' ')}",
                "error view: " + if (error.visibility != View.VISIBLE) "(hidden)" else listOf(
                    R.id.diagnostic_error_code, R.id.diagnostic_local_id, R.id.diagnostic_id, R.id.diagnostic_upload_status
                ).joinToString(" | ") { activity.findViewById<TextView>(it).text },
                "dialog: " + (dialog?.let { d ->
                    val shadow = Shadow.extract<ShadowAlertDialog>(d)
                    shadow.message?.takeIf { it.isNotBlank() }?.let { "${shadow.title} | $it" } ?: texts(d.window?.decorView)
                } ?: "(none)").replace('\n', ' '),
                "toast: ${ShadowToast.getTextOfLatestToast() ?: "(none)"}",
            )
            // As the system does, tell the registered callbacks (WorkManager's network constraint) that the network is up.
            val cm = activity.getSystemService(ConnectivityManager::class.java)
            val caps = ShadowNetworkCapabilities.newInstance().also { c ->
                listOf(
                    NET_CAPABILITY_INTERNET, NET_CAPABILITY_NOT_RESTRICTED, NET_CAPABILITY_TRUSTED, NET_CAPABILITY_NOT_VPN,
                    NET_CAPABILITY_VALIDATED, NET_CAPABILITY_NOT_VCN_MANAGED
                ).forEach { Shadows.shadowOf(c).addCapability(it) }
            }
            Shadows.shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork, caps) }
            screen.filterIndexed { i, line -> last.getOrNull(i) != line }.forEach { println("[screen] $it") }
            last = screen
            Thread.sleep(200)
        }
        controller.pause().stop().destroy()
        server?.stop()
        tunnel?.stop()
        tunnel?.carried?.forEach { println("[start] tunnel server carried $it") }
        server?.posts?.forEach { println("[start] app server got POST /${it.first}: ${it.second.take(200)}") }
    }
}
