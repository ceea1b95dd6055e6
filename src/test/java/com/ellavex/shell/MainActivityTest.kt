package com.ellavex.shell

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.util.Base64
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.ellavex.shell.config.AppConfig
import com.ellavex.shell.log.AppLog
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val debugTunnel = """{"enabled":false,"psk":"s3cret-psk"}"""

    @Test
    fun startLoadsTheConfigTarget() {
        val (_, renderer) = startShell()
        assertEquals(AppConfig.loadFromAssets(RuntimeEnvironment.getApplication()).targetUrl, renderer.lastLoadedUrl)
    }

    @Test
    fun extraTargetUrlWinsOverTheConfig() {
        val (_, renderer) = startShell(Intent().putExtra("extra_target_url", "http://127.0.0.1:9/extra"))
        assertEquals("http://127.0.0.1:9/extra", renderer.lastLoadedUrl)
    }

    @Test
    fun cachedConfigIsUsedOnlyWhenItsVersionIsNotLower() {
        val ctx = RuntimeEnvironment.getApplication()
        val builtIn = AppConfig.loadFromAssets(ctx)
        AppConfig.save(ctx, builtIn.copy(version = builtIn.version - 1, targetUrl = "http://127.0.0.1:9/old"))
        assertEquals(builtIn.targetUrl, AppConfig.load(ctx).targetUrl)
        AppConfig.save(ctx, builtIn.copy(targetUrl = "http://127.0.0.1:9/same"))
        assertEquals("http://127.0.0.1:9/same", AppConfig.load(ctx).targetUrl)
        // A cached config without a tunnel takes the built-in one, as it does the runtime policy.
        AppConfig.save(ctx, builtIn.copy(runtimePolicyJson = null, tunnelJson = null))
        assertEquals(builtIn.tunnelJson, AppConfig.load(ctx).tunnelJson)
    }

    private fun openGate(psk: String): MainActivity {
        cacheConfig("http://127.0.0.1:9/page", tunnel = debugTunnel, statusBar = true)
        val (activity, _) = startShell()
        assertTrue(activity.findViewById<TextView>(R.id.tunnel_status_bar).performLongClick())
        val gate = ShadowAlertDialog.getLatestAlertDialog()
        (Shadow.extract<ShadowAlertDialog>(gate).view as TextView).text = psk
        gate.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil(1) { false }
        return activity
    }

    @Test
    fun rightPskOpensTheDebugMenuAndItsStatus() {
        openGate("s3cret-psk")
        val menu = ShadowAlertDialog.getLatestAlertDialog()
        Shadow.extract<ShadowAlertDialog>(menu).clickOnItem(0)
        val status = Shadow.extract<ShadowAlertDialog>(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("加速通道状态", status.title)
        assertTrue(status.message.contains("target=http://127.0.0.1:9/page"))
        assertTrue(status.message.contains("tunnel.psk_len=10"))
    }

    @Test
    fun wrongPskKeepsTheMenuShutAndTheEncryptedLogDecrypts() {
        val activity = openGate("wrong")
        assertEquals("PSK 不正确", ShadowToast.getTextOfLatestToast())
        assertEquals("加速通道调试", Shadow.extract<ShadowAlertDialog>(ShadowAlertDialog.getLatestAlertDialog()).title)

        AppLog.i("test", "marker line for the log")
        activity.findViewById<TextView>(R.id.tunnel_status_bar).performLongClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick()
        idleUntil(1) { false }
        val clip = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        val raw = Base64.decode(clip.getItemAt(0).text.toString(), Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val key = MessageDigest.getInstance("SHA-256").digest("s3cret-psk".toByteArray())
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, raw, 0, 12))
        cipher.updateAAD("ellavex-tunnel-debug-log-v1".toByteArray())
        val logs = String(cipher.doFinal(raw, 12, raw.size - 12))
        assertTrue(logs.contains("marker line for the log"))
    }
}
