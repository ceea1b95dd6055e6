package com.ellavex.shell.diagnostics

import android.content.ClipboardManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.ForegroundUpdater
import androidx.work.ProgressUpdater
import androidx.work.WorkerParameters
import androidx.work.impl.Processor
import androidx.work.impl.WorkDatabase
import androidx.work.impl.constraints.trackers.Trackers
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.ellavex.shell.MainActivity
import com.ellavex.shell.R
import com.ellavex.shell.config.AppConfig
import com.ellavex.stubs.AppStubServer
import com.ellavex.stubs.StubWebViewRenderer
import java.io.File
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertNull
import java.nio.file.Files
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class DiagnosticUploadTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = AppStubServer(Files.createTempDirectory("diag").toFile()).start()

    private val executor = Executors.newSingleThreadExecutor()

    init { // WorkManager that records work but runs none: the tests run the worker themselves.
        val cfg = Configuration.Builder().build()
        val te = WorkManagerTaskExecutor(executor)
        val db = WorkDatabase.create(app, te.serialTaskExecutor, cfg.clock, true)
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, cfg, te, db, emptyList(), Processor(app, cfg, te, db), Trackers(app, te)))
    }

    private fun runWorker() = runBlocking {
        DiagnosticUploadWorker(app, WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(),
            0, 0, executor, Dispatchers.IO, WorkManagerTaskExecutor(executor), Configuration.Builder().build().workerFactory,
            ProgressUpdater { _, _, _ -> throw UnsupportedOperationException() }, ForegroundUpdater { _, _, _ -> throw UnsupportedOperationException() })).doWork()
    }

    @After fun tearDown() { server.stop(); WorkManagerImpl.setDelegate(null) }

    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); Thread.sleep(20)
        }
    }

    private fun upload(primary: String, fallback: String = "", enabled: Boolean = false) =
        """{"enabled":$enabled,"webview_log_upload_enabled":true,"webview_log_upload_url":"$primary","webview_log_upload_fallback_url":"$fallback"}"""

    private fun start(tunnel: String, resume: Boolean = true): ActivityController<MainActivity> {
        File(server.root, "index.html").writeText("<html><body>ok</body></html>")
        val cfg = AppConfig(1, server.url("index.html"), emptyList(), 2500, 1000, tunnelJson = tunnel)
        AppConfig.prefs(app).edit().putString(AppConfig.KEY_LAST_RESOLVED, cfg.toJson().toString()).commit()
        val c = Robolectric.buildActivity(MainActivity::class.java).create()
        if (resume) c.start().postCreate(null).resume().visible()
        until("page load") { web(c).url == server.url("index.html") }
        return c
    }

    private fun web(c: ActivityController<MainActivity>) = c.get().findViewById<WebView>(R.id.web_view)
    private fun text(c: ActivityController<MainActivity>, id: Int) = c.get().findViewById<TextView>(id).text.toString()

    private fun hostLookupError(c: ActivityController<MainActivity>, url: String) =
        web(c).webViewClient.onReceivedError(web(c), StubWebViewRenderer.MainFrameRequest(url),
            StubWebViewRenderer.LoadError(android.webkit.WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED psk=hunter2"))

    @Test
    fun mainFrameErrorShowsViewAndReportReachesServer() {
        val c = start(upload(server.url("diag")))
        hostLookupError(c, server.url("index.html") + "?token=abc123&x=1")
        val a = c.get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.diagnostic_error_view).visibility)
        assertEquals("错误代码：WV-3001", text(c, R.id.diagnostic_error_code))
        assertTrue(text(c, R.id.diagnostic_local_id).startsWith("本机 ID：" + DiagnosticIdentity.localId(app)))
        val diagnosticId = text(c, R.id.diagnostic_id).removePrefix("诊断编号：")
        assertEquals("诊断信息已保存，将自动上报", text(c, R.id.diagnostic_upload_status))
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(DiagnosticUploadQueue.WORK_NAME).get().single()
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)

        assertTrue(work.tags.contains(DiagnosticUploadWorker::class.java.name))
        assertEquals(ListenableWorker.Result.success(), runWorker())
        val (path, body) = server.posts.single()
        assertEquals("diag", path)
        assertTrue(body, body.contains("\"diagnostic_code\":\"WV-3001\"") && body.contains(diagnosticId) && body.contains("psk=***"))
        assertFalse(body, body.contains("hunter2") || body.contains("abc123"))

        a.findViewById<View>(R.id.diagnostic_copy_button).performClick()
        val clip = (a.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.contains("诊断编号：$diagnosticId") && clip.contains("错误代码：WV-3001"))
        a.findViewById<View>(R.id.diagnostic_retry_button).performClick()
        until("retry hides the view") { a.findViewById<View>(R.id.diagnostic_error_view).visibility == View.GONE }
        c.pause().stop().destroy()
    }

    @Test
    fun onlyTheMainDocumentsCertificateErrorFailsThePage() {
        val c = start("""{"enabled":false}""")
        var cancelled = 0
        val handler = object : SslErrorHandler() { override fun cancel() { cancelled++ } }
        fun sslError(url: String) = web(c).webViewClient.onReceivedSslError(web(c), handler,
            @Suppress("DEPRECATION") SslError(SslError.SSL_UNTRUSTED, SslCertificate("to", "by", "from", "until"), url))
        sslError("https://cdn.test/a.png")
        assertEquals(View.GONE, c.get().findViewById<View>(R.id.diagnostic_error_view).visibility)
        sslError(server.url("index.html"))
        assertEquals("错误代码：WV-3003", text(c, R.id.diagnostic_error_code))
        assertEquals(2, cancelled)
        c.pause().stop().destroy()
    }

    private fun httpError(c: ActivityController<MainActivity>) = web(c).webViewClient.onReceivedHttpError(web(c),
        StubWebViewRenderer.MainFrameRequest(server.url("index.html")), WebResourceResponse("text/html", "utf-8", 500, "Server Error", emptyMap(), null))

    @Test
    fun workerFallsBackToSecondUrlAndRetriesWhenBothFail() {
        val dead = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/diag"
        assertTrue(DiagnosticUploadQueue.enqueue(app, dead, server.url("fallback"), 1000, JSONObject().put("diagnostic_id", "A")))
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals("fallback", server.posts.single().first)
        assertNull(DiagnosticUploadQueue.peek(app))

        DiagnosticUploadQueue.enqueue(app, dead, dead, 1000, JSONObject().put("diagnostic_id", "B"))
        DiagnosticUploadQueue.enqueue(app, server.url("diag"), "", 1000, JSONObject().put("diagnostic_id", "C"))
        assertEquals(ListenableWorker.Result.retry(), runWorker())
        assertEquals("B", DiagnosticUploadQueue.peek(app)!!.getJSONObject("body").getString("diagnostic_id"))
        assertEquals(1, server.posts.size)
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork(DiagnosticUploadQueue.WORK_NAME).get().size)
    }

    @Test
    fun httpErrorWithoutUploadTunnelCodeDedupeAndBackground() {
        val local = start("""{"enabled":false}""")
        httpError(local)
        assertEquals("错误代码：WV-3100", text(local, R.id.diagnostic_error_code))
        assertEquals("诊断信息已保存在本机", text(local, R.id.diagnostic_upload_status))
        assertNull(DiagnosticUploadQueue.peek(app))
        local.pause().stop().destroy()

        // Enabled tunnel without endpoint: the tunnel failure is reported and lends its code.
        val c = start(upload(server.url("diag"), enabled = true), resume = false)
        // A failure reported before onResume is held back and reported again by the foreground recovery.
        assertNull(DiagnosticUploadQueue.peek(app))
        val cm = app.getSystemService(ConnectivityManager::class.java) // a usable network, so recovery runs
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET); shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        c.start().postCreate(null).resume().visible()
        until("tunnel failure queued") { DiagnosticUploadQueue.peek(app) != null }
        httpError(c)
        httpError(c)
        assertTrue(text(c, R.id.diagnostic_error_code).startsWith("错误代码：TUN-200"))
        c.pause()
        hostLookupError(c, server.url("index.html"))
        runWorker()
        assertEquals(listOf("tunnel", "http"), server.posts.map { JSONObject(it.second).getString("error_type") })
        c.stop().destroy()
    }
}
