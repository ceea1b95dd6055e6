package com.ellavex.shell.config

import android.view.View
import com.ellavex.shell.R
import com.ellavex.shell.idleUntil
import com.ellavex.shell.startShell
import com.ellavex.stubs.AppStubServer
import com.ellavex.stubs.ConfigAssetOverride
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Serves files from a temp folder and runs ConfigResolver.resolveRemote on a config.json written per case. */
@Config(shadows = [ConfigAssetOverride::class])
abstract class StubServerTestBase {
    @get:Rule val tmp = TemporaryFolder()
    val server by lazy { AppStubServer(tmp.newFolder("www")).start() }
    val ctx get() = RuntimeEnvironment.getApplication()
    val base = "http://127.0.0.1:1/base"
    val dead = "http://127.0.0.1:1/dead"

    @After fun stop() {
        server.stop()
        System.clearProperty("ellavex.config")
    }

    fun serve(path: String, text: String) = File(server.root, path).apply { parentFile.mkdirs() }.writeText(text)

    fun resolve(fields: String): AppConfig {
        val cfg = tmp.newFile().apply { writeText("""{"version":1,"target_url":"$base",$fields}""") }
        System.setProperty("ellavex.config", cfg.path)
        return runBlocking { ConfigResolver.resolveRemote(ctx, AppConfig.loadFromAssets(ctx)) }
    }
}

@RunWith(RobolectricTestRunner::class)
class ConfigResolverTest : StubServerTestBase() {
    @Test fun discoveryThenConfigApiGivesNewTargetAndCachesIt() {
        serve("d.json", """{"apis":["${server.url("cfg/{pkg}.json")}"]}""")
        serve("cfg/${ctx.packageName}.json", """{"version":2,"target_url":"${server.url("site")}"}""")
        val got = resolve(""""discovery_urls":["$dead","${server.url("d.json")}"]""")
        assertEquals(server.url("site"), got.targetUrl)
        assertEquals(server.url("site"), AppConfig.load(ctx).targetUrl)
    }

    @Test fun mainActivityLoadsTheOnlineTargetAndRetryResolvesAgain() {
        serve("d.json", """{"apis":["${server.url("c.json")}"]}""")
        serve("c.json", """{"target_url":"${server.url("one")}","tunnel":{}}""")
        val cfg = tmp.newFile().apply { writeText("""{"target_url":"$base","discovery_urls":["${server.url("d.json")}"]}""") }
        System.setProperty("ellavex.config", cfg.path)
        val (activity, renderer) = startShell()
        assertTrue(idleUntil { renderer.lastLoadedUrl == server.url("one") })
        serve("c.json", """{"target_url":"${server.url("two")}","tunnel":{}}""")
        activity.findViewById<View>(R.id.diagnostic_retry_button).performClick()
        assertTrue(idleUntil { renderer.lastLoadedUrl == server.url("two") })
    }

    @Test fun encryptedDiscoveryNeedsCryptoAndItsOwnUrl() {
        serve("d.enc.json", """{"apis":["${server.url("c.json")}"]}""")
        serve("c.json", """{"target_url":"${server.url("site")}"}""")
        // a reply encrypted for another URL, served as a plain file
        serve("other.json", URL(server.url("d.enc.json?x=1")).readText())
        fun run(url: String, enabled: Boolean) =
            resolve(""""discovery_urls":["$url"],"discovery_crypto":{"enabled":$enabled}""").targetUrl
        assertEquals(server.url("site"), run(server.url("d.enc.json"), true))
        assertEquals(base, run(server.url("other.json"), true))
        assertEquals(base, run(server.url("d.enc.json"), false))
    }

    @Test fun fallbackApisAfterPrimariesFailAndAllDeadKeepsBase() {
        serve("d.json", """{"apis":["$dead"]}""")
        serve("fb.json", """{"target_url":"${server.url("fb")}"}""")
        val disc = """"discovery_urls":["${server.url("d.json")}"]"""
        assertEquals(server.url("fb"), resolve("""$disc,"fallback_apis":["${server.url("fb.json")}"]""").targetUrl)
        assertEquals(base, resolve("""$disc,"fallback_apis":["$dead"]""").targetUrl)
    }

    @Test fun runtimePolicyUpdateUrlAndStatusBarWinInTunnelRuntime() {
        serve("d.json", """{"apis":["${server.url("c.json")}"]}""")
        serve("c.json", """{"update_check_url":"u-payload","tunnel_status_bar_enabled":false,
            "runtime_policy":{"update":{"check_url":"u-policy"},"tunnel":{"status_bar_enabled":true}}}""")
        val disc = """"discovery_urls":["${server.url("d.json")}"]"""
        val tunnel = resolve("""$disc,"tunnel":{"enabled":false}""")
        assertEquals("u-policy" to true, tunnel.updateCheckUrl to tunnel.tunnelStatusBarEnabled)
        val plain = resolve(disc)
        assertEquals("u-payload" to true, plain.updateCheckUrl to plain.tunnelStatusBarEnabled)
    }
}
