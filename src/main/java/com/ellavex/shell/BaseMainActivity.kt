/*
 * Hosts a WebView shell page. On create it wires the layout, the diagnostic error panel,
 * pull-to-refresh and a network callback. A coroutine then asks UpdateChecker for a forced update,
 * and only when there is none does it resolve the config and load the first target through
 * WebTraffic. Main-frame failures are reported through WebTraffic and shown as a diagnostic panel,
 * or, while backgrounded, turned into AppRuntimeState recovery requests. recoverIfRequested
 * consumes those requests on resume or network return, debounces them and retries the current
 * page. A forced update blocks the page with a non-cancelable download-and-install dialog until
 * onResume sees the required version installed.
 */
package com.ellavex.shell

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.ellavex.shell.config.AppConfig
import com.ellavex.shell.connectivity.AppRuntimeState
import com.ellavex.shell.connectivity.WebTraffic
import com.ellavex.shell.diagnostics.DiagnosticIdentity
import com.ellavex.shell.log.AppLog
import com.ellavex.shell.update.AppUpdateInfo
import com.ellavex.shell.update.UpdateChecker
import com.ellavex.shell.webview.FileChooserHost
import com.ellavex.shell.webview.ShellChromeClient
import com.ellavex.shell.webview.ShellWebViewClient
import com.ellavex.shell.webview.WebViewFailure
import com.ellavex.shell.webview.WebViewScriptInjector

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Open base activity: subclasses change the layout, the initial config and the load and refresh
 * behaviour through the protected open hooks, and the class answers WebView file-chooser requests
 * as a FileChooserHost.
 */
open class BaseMainActivity : AppCompatActivity(), FileChooserHost {

    protected lateinit var webView: WebView
    protected var swipeRefreshLayout: SwipeRefreshLayout? = null

    /**
     * Config of the page now loaded; it is set by loadInitialWebView and loadResolvedConfig, read
     * by retries and by script injection, and is null until the first load.
     */
    private var currentConfig: AppConfig? = null
    /**
     * Remembered only when onCreate reaches the normal load path; finishForcedUpdateIfInstalled
     * falls back to AppConfig.load and the config's target when these are unset.
     */
    private var initialConfig: AppConfig? = null
    private var initialTarget: String = ""
    /**
     * Stays false until the first real load starts, which keeps recoverIfRequested from retrying a
     * page that was never requested.
     */
    private var initialPageLoadStarted: Boolean = false
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Both flags are volatile because the network callback writes and reads them on a
     * ConnectivityManager thread while lifecycle methods use them on the main thread.
     */
    @Volatile private var activityForeground: Boolean = false
    @Volatile private var networkWasUnavailable: Boolean = false
    /**
     * The running debounced recovery, if any; a second request while it is active is queued back
     * into AppRuntimeState instead of starting another.
     */
    private var recoveryJob: Job? = null
    /**
     * Wall-clock time of the last retry started by recovery; zero means none yet, which makes the
     * first debounce fall to the settle minimum.
     */
    private var lastRecoveryAt: Long = 0L
    private var forcedUpdateDialog: AlertDialog? = null
    /**
     * Non-null while a forced update is pending; recovery is suppressed while it is set, and
     * onResume compares it with the installed version.
     */
    private var forcedUpdateInfo: AppUpdateInfo? = null

    // file upload
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Output location prepared for a camera capture; it serves as the result when the picker
     * returns OK with neither a data Uri nor clip data.
     */
    private var cameraImageUri: Uri? = null
    /**
     * Registered in a property initializer because AndroidX requires result launchers to be
     * registered before the activity is started.
     */
    private val filePickerLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = fileCallback ?: return@registerForActivityResult
        // Result precedence: a single data Uri, then every clip item (picking three files yields
        // an array of three), then the camera output; a cancelled result leaves null.
        var uris: Array<Uri>? = null
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            if (data?.data != null) {
                uris = arrayOf(data.data!!)
            } else if (data?.clipData != null) {
                val clip = data.clipData!!
                uris = Array(clip.itemCount) { i -> clip.getItemAt(i).uri }
            } else if (cameraImageUri != null) {
                uris = arrayOf(cameraImageUri!!)
            }
        }
        // The page is answered exactly once even on cancel, with an empty array, and both pending
        // fields are cleared so the next chooser starts fresh.
        callback.onReceiveValue(uris ?: emptyArray())
        fileCallback = null
        cameraImageUri = null
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutResId())

        // diagnosticLocalId is lateinit and must be assigned here, before any navigation or error
        // panel can read it.
        webView = findViewById(R.id.web_view)
        diagnosticLocalId = DiagnosticIdentity.localId(this)
        setupDiagnosticErrorView()
        // The refresh layout is optional: a subclass layout without this id leaves the field null,
        // and every use is null-safe.
        swipeRefreshLayout = findViewById<SwipeRefreshLayout?>(R.id.swipe_refresh_layout)?.also { refresh ->
            refresh.setOnRefreshListener { onPullRefresh() }
        }

        // setupWebView runs before onWebViewReady so a subclass sees the settings and clients
        // already installed.
        setupWebView()
        onWebViewReady(webView)
        registerNetworkRecovery()

        val baseCfg = AppConfig.load(this)
        lifecycleScope.launch {
            // The forced-update check runs before any config or page load; when it finds an
            // update, nothing else in this coroutine runs and the page stays on the update
            // placeholder.
            val update = withContext(Dispatchers.IO) { UpdateChecker.checkForcedUpdate(this@BaseMainActivity, baseCfg) }
            if (update != null) {
                showForcedUpdate(update)
                return@launch
            }
            val cfg = withContext(Dispatchers.IO) { resolveInitialConfig(baseCfg) }
            // Target precedence: the intent extra as given, then the resolved config's URL, then
            // the base config's, each skipped when blank or "about:blank"; with no extra and a
            // blank resolved URL, the base URL is loaded.
            val target = intent.getStringExtra("extra_target_url")
                ?: cfg.targetUrl.takeUnless { it.isBlank() || it == "about:blank" }
                ?: baseCfg.targetUrl.takeUnless { it.isBlank() || it == "about:blank" }
                ?: "about:blank"
            initialConfig = cfg
            initialTarget = target
            currentTargetUrl = target
            loadInitialWebView(cfg, target)
        }
    }

    /**
     * Per-navigation diagnostic state; beginDiagnosticNavigation resets the failure, code and id
     * before each load.
     */
    private var diagnosticFailure: WebViewFailure? = null
    private var diagnosticId: String = ""
    private lateinit var diagnosticLocalId: String
    private var diagnosticErrorCode: String = ""
    private var diagnosticErrorView: View? = null
    private var diagnosticErrorCodeView: TextView? = null
    private var diagnosticLocalIdView: TextView? = null
    private var diagnosticIdView: TextView? = null
    private var diagnosticUploadStatusView: TextView? = null
    /**
     * "about:blank" acts as the "no target" value: retryCurrentPage ignores it and falls back to
     * the config URL.
     */
    protected var currentTargetUrl: String = "about:blank"

    private fun setupDiagnosticErrorView() {
        diagnosticErrorView = findViewById(R.id.diagnostic_error_view)
        diagnosticErrorCodeView = findViewById(R.id.diagnostic_error_code)
        diagnosticLocalIdView = findViewById(R.id.diagnostic_local_id)
        diagnosticIdView = findViewById(R.id.diagnostic_id)
        diagnosticUploadStatusView = findViewById(R.id.diagnostic_upload_status)
        findViewById<View>(R.id.diagnostic_retry_button).setOnClickListener { onDiagnosticRetry() }
        findViewById<View>(R.id.diagnostic_copy_button).setOnClickListener { copyDiagnosticInfo() }
    }

    /**
     * Every load path calls this before WebTraffic.prepareAndLoad so a later failure report
     * carries a fresh diagnostic id and any previous error panel is hidden.
     */
    private fun beginDiagnosticNavigation(targetUrl: String) {
        diagnosticId = DiagnosticIdentity.newDiagnosticId()
        diagnosticErrorCode = ""
        diagnosticFailure = null
        hideDiagnosticError()
        WebTraffic.beginNavigation(this, targetUrl, diagnosticId, diagnosticLocalId)
    }

    private fun hideDiagnosticError() {
        diagnosticErrorView?.visibility = View.GONE
    }

    /**
     * In the background the panel is not shown; the failure becomes a recovery request, which
     * recoverIfRequested consumes on the next resume.
     */
    private fun showDiagnosticError(failure: WebViewFailure, code: String, uploadQueued: Boolean) {
        if (!AppRuntimeState.isForeground()) {
            AppRuntimeState.requestRecovery("webview_${failure.errorType}")
            return
        }
        diagnosticFailure = failure
        // Code fallback chain: the reported code, then the failure's own code, then "WV-3000".
        diagnosticErrorCode = code.ifBlank { failure.diagnosticCode.ifBlank { "WV-3000" } }
        diagnosticErrorCodeView?.text = "错误代码：$diagnosticErrorCode"
        diagnosticLocalIdView?.text = "本机 ID：$diagnosticLocalId"
        diagnosticIdView?.text = "诊断编号：$diagnosticId"
        diagnosticUploadStatusView?.text =
            if (uploadQueued) "诊断信息已保存，将自动上报" else "诊断信息已保存在本机"
        diagnosticErrorView?.visibility = View.VISIBLE
        // Clears a pull-to-refresh spinner that would otherwise keep spinning over the error
        // panel.
        swipeRefreshLayout?.isRefreshing = false
    }

    /**
     * Builds plain text from the current ids, code, version and a query-stripped target URL; the
     * upload status line repeats whatever the status view currently shows.
     */
    private fun copyDiagnosticInfo() {
        val failure = diagnosticFailure
        val info = buildString {
            appendLine("诊断编号：$diagnosticId")
            appendLine("本机 ID：$diagnosticLocalId")
            appendLine("错误代码：${diagnosticErrorCode.ifBlank { "WV-3000" }}")
            appendLine("包名：$packageName")
            appendLine("APP 版本：${appVersionName()} (${appVersionCode()})")
            appendLine("目标地址：${supportSafeUrl(failure?.url ?: currentTargetUrl)}")
            appendLine("时间：${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())}")
            append("上报状态：${diagnosticUploadStatusView?.text ?: "未知"}")
        }
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("APP 检查信息", info))
        Toast.makeText(this, "检查信息已复制", Toast.LENGTH_SHORT).show()
    }

    // Keeps only scheme, host, port and path so query parameters are not exposed.
    private fun supportSafeUrl(raw: String): String {
        return runCatching {
            val uri = Uri.parse(raw)
            val port = if (uri.port > 0) ":${uri.port}" else ""
            "${uri.scheme}://${uri.host ?: ""}$port${uri.path ?: ""}"
        }.getOrElse { raw.substringBefore('?') }
    }

    private fun appVersionName(): String {
        return runCatching {
            // Lookup failures give an empty name here and 0 for the code below, so copying
            // diagnostics never fails because of them.
            packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        }.getOrDefault("")
    }

    private fun appVersionCode(): Long {
        return runCatching {
            val info: PackageInfo = packageManager.getPackageInfo(packageName, 0)
            // longVersionCode exists only from API 28; older releases use the int versionCode
            // widened to Long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                info.versionCode.toLong()
            }
        }.getOrDefault(0L)
    }

    /**
     * Falls back to a freshly loaded config when no load has set currentConfig yet, and does
     * nothing when neither the current target nor the config URL is usable.
     */
    protected fun retryCurrentPage() {
        val cfg = currentConfig ?: AppConfig.load(this)
        val target = currentTargetUrl.takeUnless { it.isBlank() || it == "about:blank" }
            ?: cfg.targetUrl.takeUnless { it.isBlank() || it == "about:blank" }
            ?: return
        beginDiagnosticNavigation(target)
        WebTraffic.prepareAndLoad(this, webView, cfg, target)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            useWideViewPort = true
            loadWithOverviewMode = true
            @Suppress("DEPRECATION")
            cacheMode = WebSettings.LOAD_DEFAULT
            javaScriptCanOpenWindowsAutomatically = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            @Suppress("DEPRECATION")
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // Appends a marker to the WebView's default user agent instead of replacing it, so the
            // stock browser tokens are kept.
            userAgentString = "$userAgentString EllavexShell/1.0"
            mediaPlaybackRequiresUserGesture = false
        }

        // Cookies, including third-party ones for this WebView, are accepted so page sessions
        // persist across loads.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        webView.webViewClient = ShellWebViewClient(
            activity = this,
            onPageLoadingChanged = { loading -> swipeRefreshLayout?.isRefreshing = loading },
            onPageFinished = { view, url ->
                WebViewScriptInjector.inject(view, url, currentConfig?.runtimePolicyJson)
            },
            onPageAvailable = { hideDiagnosticError() },
            onMainFrameFailure = { failure ->
                if (!AppRuntimeState.isForeground()) {
                    // The foreground check is made before reporting and again after it; the panel
                    // only appears if the app is still foreground at that point, otherwise the
                    // failure waits as a recovery request.
                    AppRuntimeState.requestRecovery("webview_${failure.errorType}")
                    return@ShellWebViewClient
                }
                val result = WebTraffic.reportWebViewFailure(
                    activity = this,
                    targetUrl = currentTargetUrl,
                    failure = failure,
                    diagnosticId = diagnosticId,
                    localId = diagnosticLocalId,
                )
                if (!AppRuntimeState.isForeground()) {
                    AppRuntimeState.requestRecovery("webview_${failure.errorType}")
                    return@ShellWebViewClient
                }
                showDiagnosticError(failure, result.code, result.uploadQueued)
            },
        )
        webView.webChromeClient = ShellChromeClient(this)

        // Each download is handed to the system DownloadManager, saved under the public Downloads
        // directory with a name guessed from the URL, Content-Disposition and MIME type; any
        // exception is logged and shown as a toast.
        webView.setDownloadListener { url, _, contentDisposition, mimeType, _ ->
            try {
                val request = DownloadManager.Request(Uri.parse(url)).apply {
                    setMimeType(mimeType)
                    val filename = URLUtil.guessFileName(url, contentDisposition, mimeType)
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    allowScanningByMediaScanner()
                }
                val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                dm.enqueue(request)
            } catch (e: Exception) {
                AppLog.w(TAG, "download failed url=$url", e)
                Toast.makeText(this, "下载失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Hook defaults: the activity_main layout, no WebView customisation, and retry for both
     * pull-to-refresh and the panel's retry button.
     */
    protected open fun layoutResId(): Int = R.layout.activity_main

    protected open fun onWebViewReady(webView: WebView) {}

    protected open fun onPullRefresh() {
        retryCurrentPage()
    }

    protected open fun onDiagnosticRetry() {
        retryCurrentPage()
    }

    /**
     * Called from onCreate inside Dispatchers.IO, so overrides may block but must not touch views.
     */
    protected open suspend fun resolveInitialConfig(baseConfig: AppConfig): AppConfig = baseConfig

    /**
     * Receives the config the initial load just used, right after WebTraffic.prepareAndLoad was
     * called.
     */
    protected open fun afterInitialLoad(baseConfig: AppConfig) {}

    /**
     * Runs on the UI thread immediately before a resolved config's page is loaded.
     */
    protected open fun beforeResolvedConfigLoad(config: AppConfig, reason: String) {}

    /**
     * Callable from any thread: the config and target are recorded on the caller's thread and the
     * load is posted to the UI thread; a blank or "about:blank" URL is ignored entirely.
     */
    protected fun loadResolvedConfig(config: AppConfig, reason: String) {
        val target = config.targetUrl.takeUnless { it.isBlank() || it == "about:blank" } ?: return
        currentConfig = config
        currentTargetUrl = target
        runOnUiThread {
            // The posted block can run after the activity began finishing, when the WebView may
            // already be destroyed.
            if (isFinishing || isDestroyed) return@runOnUiThread
            beginDiagnosticNavigation(target)
            AppLog.hotUpdateI(TAG) { "load resolved config reason=$reason target=$target" }
            beforeResolvedConfigLoad(config, reason)
            WebTraffic.prepareAndLoad(this@BaseMainActivity, webView, config, target)
        }
    }

    override fun onResume() {
        super.onResume()
        activityForeground = true
        AppRuntimeState.setForeground(true)
        // When the required update has just been installed, the initial load starts here and
        // pending recovery is skipped for this resume.
        if (!finishForcedUpdateIfInstalled()) {
            recoverIfRequested("foreground")
        }
    }

    override fun onPause() {
        // Foreground is cleared before super.onPause so failures arriving from here on are queued
        // as recovery instead of shown.
        activityForeground = false
        AppRuntimeState.setForeground(false)
        super.onPause()
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back navigates the WebView history first and only leaves the activity when there is
        // none.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        activityForeground = false
        AppRuntimeState.setForeground(false)
        // Teardown order: stop recovery, unregister the network callback (errors ignored, for
        // example when it was never registered), dismiss the dialog, destroy the WebView, stop
        // WebTraffic, then call super.
        recoveryJob?.cancel()
        networkCallback?.let { callback ->
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            try {
                cm.unregisterNetworkCallback(callback)
            } catch (_: Throwable) {
            }
        }
        networkCallback = null
        forcedUpdateDialog?.dismiss()
        forcedUpdateDialog = null
        try {
            webView.stopLoading()
            webView.removeAllViews()
            webView.destroy()
        } catch (_: Exception) {
        }
        try {
            WebTraffic.stop()
        } catch (_: Exception) {
        }
        super.onDestroy()
    }

    private fun loadInitialWebView(cfg: AppConfig, target: String) {
        currentConfig = cfg
        currentTargetUrl = target
        // Setting this flag is what allows later recovery requests to retry the page.
        initialPageLoadStarted = true
        beginDiagnosticNavigation(target)
        AppLog.i(TAG, "load webview")
        AppLog.hotUpdateI(TAG) { "load webview target=$target config=${cfg.targetUrl}" }
        WebTraffic.prepareAndLoad(this, webView, cfg, target)
        afterInitialLoad(cfg)
    }

    // Once the required version is installed, drops the update prompt and loads the initial page.
    private fun finishForcedUpdateIfInstalled(): Boolean {
        val info = forcedUpdateInfo ?: return false
        // A non-positive required code cannot be compared, so the update prompt stays up.
        if (info.latestVersionCode <= 0L) return false
        if (UpdateChecker.currentVersionCode(this) < info.latestVersionCode) return false
        forcedUpdateDialog?.dismiss()
        forcedUpdateDialog = null
        forcedUpdateInfo = null
        val cfg = initialConfig ?: AppConfig.load(this)
        val target = initialTarget.takeUnless { it.isBlank() || it == "about:blank" }
            ?: cfg.targetUrl.takeUnless { it.isBlank() || it == "about:blank" }
            ?: "about:blank"
        loadInitialWebView(cfg, target)
        return true
    }

    private fun showForcedUpdate(info: AppUpdateInfo) {
        forcedUpdateInfo = info
        // forcedUpdateInfo is updated first, so a repeat call while the dialog is showing only
        // refreshes the version that onResume checks.
        if (forcedUpdateDialog?.isShowing == true) return
        // The placeholder page replaces the content and the current target is cleared so no
        // earlier page is treated as loaded.
        currentTargetUrl = "about:blank"
        webView.loadDataWithBaseURL(
            null,
            "<html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"></head>\n" +
                "<body style=\"font-family:sans-serif;padding:28px;color:#222;\">\n" +
                "  <h3>发现新版本</h3>\n" +
                "  <p>请更新后继续使用。</p>\n" +
                "</body></html>",
            "text/html",
            "UTF-8",
            null
        )

        val messageView = TextView(this).apply {
            text = updateMessage(info)
            setTextColor(0xDE000000.toInt())
            textSize = 15f
        }
        val progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progress = 0
            visibility = View.GONE
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(16) }
        }
        val progressText = TextView(this).apply {
            text = ""
            setTextColor(0x99000000.toInt())
            textSize = 13f
            visibility = View.GONE
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(8) }
        }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(4), dp(4), dp(4), 0)
            addView(messageView)
            addView(progressBar)
            addView(progressText)
        }

        // The positive button gets a null listener here; the real handler is attached once the
        // dialog is shown.
        val dialog = AlertDialog.Builder(this)
            .setTitle("发现新版本")
            .setView(content)
            .setCancelable(false)
            .setPositiveButton("立即更新", null)
            .create()
        dialog.setOnShowListener {
            // The click listener is replaced so the dialog stays open while downloading.
            val button: Button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            // Toggles the button between download and install; if the installer cannot be opened,
            // the flag resets and the next tap downloads again.
            var downloaded = false
            button.setOnClickListener {
                if (downloaded) {
                    if (!UpdateChecker.openDownloadedInstaller(this)) {
                        progressText.text = "安装界面打开失败, 请重新下载。"
                        button.text = "立即更新"
                        downloaded = false
                    }
                    return@setOnClickListener
                }
                button.isEnabled = false
                button.text = "下载中"
                progressBar.visibility = View.VISIBLE
                progressBar.isIndeterminate = true
                progressText.visibility = View.VISIBLE
                progressText.text = "正在准备下载..."
                // The download runs on IO and progress is posted to the UI; for example 5,242,880
                // of 10,485,760 bytes shows 50%, while a non-positive total leaves the bar
                // indeterminate and shows only the bytes done.
                lifecycleScope.launch(Dispatchers.IO) {
                    val success = UpdateChecker.downloadApk(this@BaseMainActivity, info) { done, total ->
                        runOnUiThread {
                            if (total > 0) {
                                progressBar.isIndeterminate = false
                                progressBar.progress = (done * 100 / total).toInt()
                                progressText.text = "${formatBytes(done)} / ${formatBytes(total)}"
                            } else {
                                progressText.text = formatBytes(done)
                            }
                        }
                    }
                    // Back on Main the button is re-enabled; on success the installer opens once
                    // automatically and the button stays as "install" for later taps.
                    withContext(Dispatchers.Main) {
                        button.isEnabled = true
                        if (success) {
                            downloaded = true
                            button.text = "安装"
                            UpdateChecker.openDownloadedInstaller(this@BaseMainActivity)
                        } else {
                            progressBar.visibility = View.GONE
                            button.text = "立即更新"
                            progressText.text = "下载失败"
                        }
                    }
                }
            }
        }
        forcedUpdateDialog = dialog
        dialog.show()
    }

    private fun updateMessage(info: AppUpdateInfo): String {
        // The version name is preferred, then the code when positive; with a blank name and code
        // 42, "42" is appended on a new line after the message.
        val version = info.latestVersionName.takeUnless { it.isBlank() }
            ?: info.latestVersionCode.takeIf { it > 0L }?.toString()
        return if (!version.isNullOrBlank()) "${info.message}\n版本: $version" else info.message
    }

    private fun formatBytes(bytes: Long): String {
        // Values are divided by 1024 per step, so 1536 gives "1.5 KB" and negatives print as "0
        // B"; String.format uses the default locale, so the decimal separator can vary.
        if (bytes < 1024L) return "${bytes.coerceAtLeast(0L)} B"
        val kb = bytes / 1024.0
        if (kb < 1024.0) return String.format("%.1f KB", kb)
        val mb = kb / 1024.0
        if (mb < 1024.0) return String.format("%.1f MB", mb)
        return String.format("%.1f GB", mb / 1024.0)
    }

    /**
     * Rounds to the nearest pixel: at density 2.625, dp(4) is 10.5 + 0.5, giving 11.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    private fun registerNetworkRecovery() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Starting state: when there is no usable network at launch, the first usable one counts
        // as a recovery.
        networkWasUnavailable = !isNetworkUsable(cm)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                onNetworkMayBeAvailable(cm)
            }

            // Capability changes only count when the network has the internet capability and, from
            // API 23, is validated.
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                if (hasUsableInternet(capabilities)) {
                    onNetworkMayBeAvailable(cm)
                }
            }

            // Losing the network only marks state and queues a request; the retry waits for a
            // usable network.
            override fun onLost(network: Network) {
                networkWasUnavailable = true
                AppRuntimeState.requestRecovery("network_lost")
                AppLog.hotUpdateI(TAG) { "network lost; defer page recovery" }
            }
        }
        networkCallback = callback
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From API 24 only the default network is tracked; earlier releases listen to any
                // network with the internet capability.
                cm.registerDefaultNetworkCallback(callback)
            } else {
                val request = NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build()
                cm.registerNetworkCallback(request, callback)
            }
        } catch (e: Throwable) {
            // Cleared on failure so onDestroy does not try to unregister a callback that was never
            // registered.
            networkCallback = null
            AppLog.w(TAG, "register network recovery failed", e)
        }
    }

    /**
     * Runs on the callback thread; clearing the flag makes repeated onAvailable or capability
     * events after one loss trigger a single recovery.
     */
    private fun onNetworkMayBeAvailable(cm: ConnectivityManager) {
        if (!isNetworkUsable(cm)) return
        if (!networkWasUnavailable) return
        networkWasUnavailable = false
        AppRuntimeState.requestRecovery("network_available")
        AppLog.hotUpdateI(TAG) { "network available; request page recovery" }
        runOnUiThread { recoverIfRequested("network_available") }
    }

    private fun recoverIfRequested(trigger: String) {
        // No recovery while backgrounded, before the first load, or while a forced update is
        // pending; the request stays queued in AppRuntimeState.
        if (!activityForeground || !initialPageLoadStarted || forcedUpdateInfo != null) return
        // Consuming the reason takes the request; each early return below puts it back so it is
        // not lost.
        val reason = AppRuntimeState.consumeRecoveryReason() ?: return
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (!isNetworkUsable(cm)) {
            AppRuntimeState.requestRecovery(reason)
            return
        }
        if (recoveryJob?.isActive == true) {
            AppRuntimeState.requestRecovery(reason)
            return
        }
        val elapsed = System.currentTimeMillis() - lastRecoveryAt
        // Delay is the rest of the 3 s debounce, but at least 500 ms: a retry 1,200 ms after the
        // last waits 1,800 ms, and the first one (lastRecoveryAt 0) waits 500 ms.
        val delayMs = (RECOVERY_DEBOUNCE_MS - elapsed).coerceAtLeast(RECOVERY_SETTLE_MS)
        recoveryJob = lifecycleScope.launch {
            delay(delayMs)
            // Foreground is rechecked after the delay and after stopping traffic, since the user
            // may leave during either wait; the request is then requeued.
            if (!activityForeground) {
                AppRuntimeState.requestRecovery(reason)
                return@launch
            }
            AppLog.hotUpdateI(TAG) { "recover page trigger=$trigger reason=$reason" }
            hideDiagnosticError()
            withContext(Dispatchers.IO) {
                WebTraffic.stop()
            }
            if (!activityForeground) {
                AppRuntimeState.requestRecovery(reason)
                return@launch
            }
            lastRecoveryAt = System.currentTimeMillis()
            retryCurrentPage()
        }
    }

    private fun isNetworkUsable(cm: ConnectivityManager): Boolean {
        // Before API 23 a connected active network is enough; from API 23 the active network must
        // also be validated.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            @Suppress("DEPRECATION")
            val info = cm.activeNetworkInfo
            info?.isConnected == true
        } else {
            val activeNetwork = cm.activeNetwork ?: return false
            val capabilities = cm.getNetworkCapabilities(activeNetwork) ?: return false
            hasUsableInternet(capabilities)
        }
    }

    private fun hasUsableInternet(capabilities: NetworkCapabilities): Boolean {
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false
        // The validated capability only exists from API 23, so earlier releases accept the
        // internet capability alone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    override fun onShowFileChooser(
        callback: ValueCallback<Array<Uri>>,
        params: WebChromeClient.FileChooserParams?
    ) {
        // A chooser still pending is answered with an empty array before being replaced, so no
        // callback is left unanswered.
        fileCallback?.onReceiveValue(emptyArray())
        fileCallback = callback

        val contentIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = params?.acceptTypes?.firstOrNull()?.takeIf { it.isNotBlank() } ?: "*/*"
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(
                Intent.EXTRA_ALLOW_MULTIPLE,
                params?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
            )
        }

        val cameraIntent = createCameraIntent()

        val chooser = Intent(Intent.ACTION_CHOOSER).apply {
            putExtra(Intent.EXTRA_INTENT, contentIntent)
            putExtra(Intent.EXTRA_TITLE, "选择文件")
            if (cameraIntent != null) {
                // The camera capture is offered next to the content picker only when a capture Uri
                // could be prepared.
                putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cameraIntent))
            }
        }

        try {
            filePickerLauncher.launch(chooser)
        } catch (_: Exception) {
            // When no activity can handle the chooser, the page is answered empty at once.
            fileCallback?.onReceiveValue(emptyArray())
            fileCallback = null
        }
    }

    private fun createCameraIntent(): Intent? {
        return try {
            // Captures go to an "upload" folder in external cache, or internal cache when external
            // storage is unavailable; each name carries the current time.
            val uploadDir = File(externalCacheDir ?: cacheDir, "upload")
            if (!uploadDir.exists()) uploadDir.mkdirs()
            val outputFile = File(uploadDir, "img_${System.currentTimeMillis()}.jpg")
            // getUriForFile throws when no FileProvider with this authority covers the path; the
            // catch then returns null and no camera option is offered.
            cameraImageUri = FileProvider.getUriForFile(
                this,
                "${packageName}.fileprovider",
                outputFile
            )
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
        } catch (_: Exception) {
            null
        }
    }

    companion object {
        /**
         * Recovery retries are spaced at least 3 s apart, and each waits at least 500 ms for the
         * network to settle.
         */
        private const val RECOVERY_DEBOUNCE_MS = 3_000L
        private const val RECOVERY_SETTLE_MS = 500L
        private val TAG = AppLog.tag("EllavexMain")
    }

}
