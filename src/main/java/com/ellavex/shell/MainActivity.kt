/*
 * Hosts a WebView shell whose target URL comes from an online config, checked on the IO dispatcher
 * after the first load and again on pull-to-refresh or diagnostic retry. The page reloads only
 * when the URL changed or WebTraffic.shouldReloadFor asks for it. Progress goes through
 * RuntimeStatus, and a listener registered in onWebViewReady repaints an optional colored status
 * bar on the UI thread. The bar appears only when the applied config enables it, and a long press
 * on it opens a PSK-gated debug menu. The log sink is attached when the WebView is ready and
 * detached with the listener in onDestroy.
 */
package com.ellavex.shell

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Color
import android.text.InputType
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.ellavex.shell.config.AppConfig
import com.ellavex.shell.config.ConfigResolver
import com.ellavex.shell.connectivity.WebTraffic
import com.ellavex.shell.log.AppLog
import com.ellavex.shell.log.InMemoryLogBuffer
import com.ellavex.shell.status.RuntimeStatus
import com.ellavex.shell.status.RuntimeStatusLevel
import com.ellavex.shell.status.RuntimeStatusSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : BaseMainActivity() {

    companion object {
        private val TAG = AppLog.tag("EllavexMain")
    }

    /**
     * Base config from the first load, reused by refreshRemoteConfig. It is null until
     * afterInitialLoad runs, and in that case the refresh calls AppConfig.load instead.
     */
    private var lastBaseConfig: AppConfig? = null
    /**
     * Set when resolveInitialConfig already fetched the online config, so afterInitialLoad skips a
     * second fetch. afterInitialLoad clears it, so the skip happens only once.
     */
    private var initialConfigResolved = false
    /**
     * Kept so onDestroy can remove the same lambda instance it registered.
     */
    private var statusListener: ((RuntimeStatusSnapshot) -> Unit)? = null
    private var tunnelStatusBar: TextView? = null
    /**
     * Mirrors the config last applied by configureTunnelStatusBar. renderTunnelStatus checks it so
     * status updates never repaint a disabled bar.
     */
    private var tunnelStatusBarEnabled = false

    /**
     * The flag is set only after resolveRemote returns normally. If it throws, the flag stays
     * false and afterInitialLoad fetches again.
     */
    override suspend fun resolveInitialConfig(baseConfig: AppConfig): AppConfig {
        return ConfigResolver.resolveRemote(this, baseConfig).also {
            initialConfigResolved = true
        }
    }

    override fun onWebViewReady(webView: WebView) {
        // From here on, log lines go to InMemoryLogBuffer, which the log dialog and the encrypted
        // log copy both read.
        AppLog.setSink(InMemoryLogBuffer::append)
        tunnelStatusBar = findViewById(R.id.tunnel_status_bar)
        // Status updates are posted from IO coroutines in this class, so rendering is moved to the
        // UI thread.
        statusListener = { status: RuntimeStatusSnapshot ->
            runOnUiThread { renderTunnelStatus(status) }
        }.also { RuntimeStatus.addListener(it) }
    }

    override fun onDestroy() {
        // Removing the listener stops RuntimeStatus from holding a reference to this destroyed
        // activity.
        statusListener?.let { RuntimeStatus.removeListener(it) }
        statusListener = null
        AppLog.setSink(null)
        super.onDestroy()
    }

    /**
     * Both gestures pass showToast = false. When no valid URL is found, they retry the current
     * page instead of showing a toast.
     */
    override fun onPullRefresh() {
        refreshRemoteConfig(showToast = false)
    }

    override fun onDiagnosticRetry() {
        refreshRemoteConfig(showToast = false)
    }

    /**
     * Keeps the bar's visibility in step with the config that is about to load.
     */
    override fun beforeResolvedConfigLoad(config: AppConfig, reason: String) {
        configureTunnelStatusBar(config)
    }

    override fun afterInitialLoad(baseConfig: AppConfig) {
        lastBaseConfig = baseConfig
        configureTunnelStatusBar(baseConfig)
        RuntimeStatus.update(RuntimeStatusLevel.WORKING, "检查在线配置")
        // When resolveInitialConfig succeeded, WORKING is followed at once by OK, with no second
        // network fetch.
        if (initialConfigResolved) {
            initialConfigResolved = false
            RuntimeStatus.update(RuntimeStatusLevel.OK, "在线配置已同步")
            return
        }

        lifecycleScope.launch(Dispatchers.IO) {
            val resolvedConfig = ConfigResolver.resolveRemote(this@MainActivity, baseConfig)
            // A blank URL or about:blank counts as no valid target. The status becomes WARN and
            // the current page is left as is.
            resolvedConfig.targetUrl.takeIf { it.isNotBlank() && it != "about:blank" } ?: run {
                RuntimeStatus.update(RuntimeStatusLevel.WARN, "在线配置无有效网址")
                return@launch
            }
            // When the URL is unchanged, only the bar is reconfigured, and the page reloads only
            // if WebTraffic.shouldReloadFor returns true.
            if (resolvedConfig.targetUrl == currentTargetUrl) {
                RuntimeStatus.update(RuntimeStatusLevel.OK, "在线配置已同步")
                runOnUiThread { configureTunnelStatusBar(resolvedConfig) }
                if (WebTraffic.shouldReloadFor(this@MainActivity, resolvedConfig)) {
                    loadResolvedConfig(resolvedConfig, "remote sync")
                }
                return@launch
            }
            // The plain log line leaves out URLs. The hot-update log carries the old and new
            // targets, built lazily in a lambda.
            AppLog.i(TAG, "remote target updated")
            AppLog.hotUpdateI(TAG) {
                "remote target updated: $currentTargetUrl -> ${resolvedConfig.targetUrl}"
            }
            loadResolvedConfig(resolvedConfig, "remote")
        }
    }

    /**
     * showToast separates refreshes started from the menu, which show toasts, from gesture
     * refreshes, which stay silent. When the lookup fails, silent callers retry the current page
     * so the gesture still does something.
     */
    private fun refreshRemoteConfig(showToast: Boolean) {
        RuntimeStatus.update(RuntimeStatusLevel.WORKING, "手动检查在线配置")
        lifecycleScope.launch(Dispatchers.IO) {
            val baseConfig = lastBaseConfig ?: AppConfig.load(this@MainActivity)
            val resolvedConfig = ConfigResolver.resolveRemote(this@MainActivity, baseConfig)
            val nextUrl = resolvedConfig.targetUrl.takeIf { it.isNotBlank() && it != "about:blank" }

            runOnUiThread {
                // The pull-to-refresh spinner is stopped before branching, so it stops in every
                // outcome.
                swipeRefreshLayout?.isRefreshing = false
                if (nextUrl == null) {
                    RuntimeStatus.update(RuntimeStatusLevel.WARN, "在线配置无有效网址")
                    if (showToast) {
                        Toast.makeText(this@MainActivity, "在线配置无有效网址", Toast.LENGTH_SHORT).show()
                    }
                    if (!showToast) retryCurrentPage()
                    return@runOnUiThread
                }

                RuntimeStatus.update(RuntimeStatusLevel.OK, "在线配置已更新")
                configureTunnelStatusBar(resolvedConfig)
                if (showToast) {
                    Toast.makeText(this@MainActivity, "在线配置已更新", Toast.LENGTH_SHORT).show()
                }

                // Same URL and no reload needed leads to retryCurrentPage. A new URL, or the same
                // URL with shouldReloadFor true, leads to loadResolvedConfig with reason "manual
                // remote".
                if (nextUrl == currentTargetUrl && !WebTraffic.shouldReloadFor(this@MainActivity, resolvedConfig)) {
                    retryCurrentPage()
                } else {
                    loadResolvedConfig(resolvedConfig, "manual remote")
                }
            }
        }
    }

    /**
     * The flag is recorded even when the bar view is missing, so renderTunnelStatus still sees the
     * current setting. Disabling the bar also drops the long-press listener, which makes the debug
     * gate unreachable.
     */
    private fun configureTunnelStatusBar(resolvedConfig: AppConfig) {
        tunnelStatusBarEnabled = resolvedConfig.tunnelStatusBarEnabled
        val bar = tunnelStatusBar ?: return
        bar.visibility = if (tunnelStatusBarEnabled) View.VISIBLE else View.GONE
        bar.setOnLongClickListener(
            if (tunnelStatusBarEnabled) {
                View.OnLongClickListener {
                    showTunnelDebugGate()
                    true
                }
            } else null
        )
    }

    /**
     * Each of the five status levels maps to a fixed background color, and the bar shows the
     * status title.
     */
    private fun renderTunnelStatus(status: RuntimeStatusSnapshot) {
        if (!tunnelStatusBarEnabled) return
        val bar = tunnelStatusBar ?: return
        val color = when (status.level) {
            RuntimeStatusLevel.IDLE -> Color.rgb(68, 68, 68)
            RuntimeStatusLevel.WORKING -> Color.rgb(34, 82, 150)
            RuntimeStatusLevel.OK -> Color.rgb(28, 120, 72)
            RuntimeStatusLevel.WARN -> Color.rgb(156, 105, 22)
            RuntimeStatusLevel.ERROR -> Color.rgb(170, 45, 45)
        }
        bar.setBackgroundColor(color)
        bar.text = status.title
    }

    /**
     * The log is dumped once, when the dialog opens. Copy uses that snapshot, and clearing empties
     * the buffer without changing the text already shown.
     */
    private fun showLogDialog() {
        val text = InMemoryLogBuffer.dump()
        AlertDialog.Builder(this)
            .setTitle("运行日志")
            .setMessage(text)
            .setPositiveButton("复制") { _, _ ->
                copyText("运行日志", text)
            }
            .setNegativeButton("关闭", null)
            .setNeutralButton("清空") { _, _ ->
                InMemoryLogBuffer.clear()
            }
            .show()
    }

    /**
     * Only verifyDebugPsk opens the debug menu. Without the PSK, the user can only copy the log in
     * encrypted form.
     */
    private fun showTunnelDebugGate() {
        val input = EditText(this).apply {
            hint = "输入加速通道 PSK"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            isSingleLine = true
            setPadding(32, 12, 32, 12)
        }
        AlertDialog.Builder(this)
            .setTitle("加速通道调试")
            .setMessage("输入正确 PSK 后才可使用调试功能。不输入时只能复制加密日志。")
            .setView(input)
            .setPositiveButton("进入调试") { _, _ ->
                val psk = input.text?.toString().orEmpty()
                if (WebTraffic.verifyDebugPsk(psk)) {
                    showTunnelDebugMenu()
                } else {
                    Toast.makeText(this, "PSK 不正确", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("关闭", null)
            .setNeutralButton("复制加密日志") { _, _ ->
                copyEncryptedLog()
            }
            .show()
    }

    private fun showTunnelDebugMenu() {
        // Menu actions are chosen by label text, so each string in items must match a branch
        // below.
        val items = arrayOf("查看状态", "查看日志", "清空日志", "在线更新", "刷新页面")
        AlertDialog.Builder(this)
            .setTitle("加速通道调试")
            .setItems(items) { _, index ->
                when (items[index]) {
                    "查看状态" -> showTunnelStatusDialog()
                    "查看日志" -> showLogDialog()
                    "清空日志" -> {
                        InMemoryLogBuffer.clear()
                        Toast.makeText(this, "日志已清空", Toast.LENGTH_SHORT).show()
                    }
                    "在线更新" -> refreshRemoteConfig(showToast = true)
                    "刷新页面" -> retryCurrentPage()
                }
            }
            .setNegativeButton("关闭", null)
            .show()
    }

    private fun showTunnelStatusDialog() {
        // Builds key=value lines. The detail line is added only when it is non-blank, the
        // WebTraffic summary comes last, and trim removes the trailing newline.
        val debugSummary = buildString {
            appendLine("package=${packageName}")
            appendLine("flavor=tunnel")
            appendLine("target=${currentTargetUrl}")
            appendLine("status=${RuntimeStatus.current().title}")
            RuntimeStatus.current().detail.takeIf { it.isNotBlank() }?.let {
                appendLine("detail=$it")
            }
            appendLine(WebTraffic.debugSummary())
        }.trim()
        AlertDialog.Builder(this)
            .setTitle("加速通道状态")
            .setMessage(debugSummary)
            .setNegativeButton("关闭", null)
            .setPositiveButton("在线更新") { _, _ ->
                refreshRemoteConfig(showToast = true)
            }
            .show()
    }

    private fun copyEncryptedLog() {
        // A blank result from encryptedDebugLog is treated as no PSK being available, so nothing
        // is copied.
        val encrypted = WebTraffic.encryptedDebugLog(InMemoryLogBuffer.dump())
        if (encrypted.isBlank()) {
            Toast.makeText(this, "暂无可用 PSK,无法加密日志", Toast.LENGTH_SHORT).show()
            return
        }
        copyText("加速通道加密日志", encrypted)
    }

    private fun copyText(label: String, text: String) {
        // Shared by the log dialog and the encrypted log copy. The label names the clip, and a
        // toast confirms the copy.
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
        Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show()
    }
}
