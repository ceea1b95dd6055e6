/*
 * Tests the forced-update path against an AppStubServer that serves a temporary folder. config()
 * writes the given update JSON into that folder, or points updateCheckUrl at missing.json, which
 * the stub answers with 404. The first test saves that config as the last resolved one, launches
 * MainActivity and walks through the dialog, the download, the installer intent and resuming after
 * install. The second calls UpdateChecker directly for the cases that must produce no update.
 */
package com.ellavex.shell.update

import android.app.AlertDialog
import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.ellavex.shell.MainActivity
import com.ellavex.shell.R
import com.ellavex.shell.config.AppConfig
import com.ellavex.stubs.AppStubServer
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit 4 builds a new instance for each test method, so each test gets its own folder and
     * server.
     */
    private val root = Files.createTempDirectory("update").toFile()
    private val server = AppStubServer(root).start()

    @After fun tearDown() = server.stop()

    /**
     * Polls cond for up to 10 s. Each round idles the main looper so work posted to the main
     * thread runs. On timeout, check throws with the given label.
     */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            ShadowLooper.idleMainLooper(); Thread.sleep(20)
        }
    }

    /**
     * tunnelJson is disabled, so no tunnel is started during these runs.
     */
    private fun config(updateJson: String?) = AppConfig(1, server.url("index.html"), emptyList(), 2500, 1000,
        updateCheckUrl = updateJson?.let { File(root, "update.json").writeText(it); server.url("update.json") } ?: server.url("missing.json"),
        tunnelJson = """{"enabled":false}""")

    /**
     * version_code 2 counts as newer than the installed app in these tests, while 1 does not.
     */
    private fun update(code: Int = 2, force: Boolean = true, apk: String = "app.apk") =
        """{"version_code":$code,"version_name":"2.0","force":$force,"message":"请更新","apk_url":"${server.url(apk)}"}"""

    @Test
    fun forcedUpdateDownloadsApkAndOpensInstaller() {
        // 200,000 bytes is 200000 / 1024 = 195.3125 KB, which the progress line shows as "195.3 KB
        // / 195.3 KB".
        File(root, "app.apk").writeBytes(ByteArray(200_000) { it.toByte() })
        // commit writes synchronously, so MainActivity finds this config when it starts.
        AppConfig.prefs(app).edit().putString(AppConfig.KEY_LAST_RESOLVED, config(update()).toJson().toString()).commit()
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        until("dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("发现新版本", shadowOf(dialog).title)
        val content = shadowOf(dialog).view as ViewGroup
        // The dialog's first child shows the server message, a newline, then the version name.
        assertEquals("请更新\n版本: 2.0", (content.getChildAt(0) as TextView).text)

        val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        button.performClick()
        // The download is finished once the positive button's label changes to the install text.
        until("download") { button.text == "安装" }
        assertEquals("195.3 KB / 195.3 KB", (content.getChildAt(2) as TextView).text)
        val intent = shadowOf(c.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The APK is handed over as a content URI from the app's FileProvider with a read grant,
        // so the installer can open it.
        assertEquals("com.ellavex.shell.fileprovider", intent.data!!.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // Once the new version is installed, resuming drops the dialog and loads the page.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 2
        c.pause().resume()
        // Waits until the WebView has loaded the configured page URL.
        until("page") { c.get().findViewById<WebView>(R.id.web_view)!!.url == server.url("index.html") }
        assertFalse(dialog.isShowing)
        c.pause().stop().destroy()
    }

    @Test
    fun noDialogWhenNotForcedNotNewerOrUnreachableAndFailedDownload() {
        // Returns null in four cases: the update is not forced, it is not newer, the update JSON
        // gives 404, and there is no check URL at all.
        assertNull(UpdateChecker.checkForcedUpdate(app, config(update(force = false))))
        assertNull(UpdateChecker.checkForcedUpdate(app, config(update(code = 1))))
        assertNull(UpdateChecker.checkForcedUpdate(app, config(null)))
        assertNull(UpdateChecker.checkForcedUpdate(app, config(update()).copy(updateCheckUrl = "")))

        val info = UpdateChecker.checkForcedUpdate(app, config(update(apk = "gone.apk")))!!
        // gone.apk is answered with 404, so the download must report failure. With nothing
        // downloaded, opening the installer must fail too.
        assertFalse(UpdateChecker.downloadApk(app, info) { _, _ -> })
        assertFalse(UpdateChecker.openDownloadedInstaller(app))
    }
}
