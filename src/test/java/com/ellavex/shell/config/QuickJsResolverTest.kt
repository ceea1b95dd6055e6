package com.ellavex.shell.config

import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuickJsResolverTest : StubServerTestBase() {
    private fun quickJs(vararg scripts: String, extra: String = "") = resolve(
        """"tunnel":{"enabled":false,"psk":"k"},"discovery_urls":["$dead"],$extra
        "quickjs":{"enabled":true,"timeout_ms":1000,"urls":[${scripts.joinToString { "\"${server.url(it)}\"" }}]}"""
    )

    private val planScript = """var b = EllavexBridge;
        b.setAddressPlan(JSON.stringify({config_apis: [b.sourceUrl().replace(/[^/]*$/, 'c.json')]}));"""

    @Test fun scriptConfigApiAndTunnelAreUsed() {
        serve("c.json", """{"target_url":"${server.url("site")}","tunnel":{"enabled":false}}""")
        serve("plan.js", """$planScript
            var t = JSON.parse(b.tunnelConfig()); t.ws_url = 'ws://127.0.0.1:9/' + b.packageName();
            b.setTunnelConfig(JSON.stringify(t));""")
        val got = quickJs("plan.js")
        assertEquals(server.url("site"), got.targetUrl)
        assertEquals("ws://127.0.0.1:9/${ctx.packageName}", JSONObject(got.tunnelJson!!).getString("ws_url"))
    }

    @Test fun mergeOverlayWinsNestedMergesNullOnlyWhenBothBlank() {
        val m = JSONObject(QuickJsResolver.mergeTunnelConfig("""{"a":1,"n":{"x":1,"y":1}}""", """{"b":2,"n":{"y":2}}""")!!)
        assertEquals(listOf(1, 2, 1, 2), listOf(m.getInt("a"), m.getInt("b"), m.getJSONObject("n").getInt("x"), m.getJSONObject("n").getInt("y")))
        assertEquals(1, JSONObject(QuickJsResolver.mergeRuntimePolicy(" ", """{"a":1}""")!!).getInt("a"))
        assertNull(QuickJsResolver.mergeRuntimePolicy(null, ""))
    }

    @Test fun failingOrSlowScriptsGiveNothingAndResolveGoesOn() {
        serve("c.json", """{"target_url":"${server.url("site")}"}""")
        serve("throw.js", """EllavexBridge.setAddressPlan('{"config_apis":["$dead"]}'); throw new Error('boom');""")
        serve("slow.js", """EllavexBridge.setAddressPlan('{"config_apis":["$dead"]}');
            var t = Date.now(); while (Date.now() - t < 2500) {}""")
        serve("plan.enc.json", planScript)
        assertEquals(server.url("site"), quickJs("plan.enc.json", "throw.js", "slow.js").targetUrl)
        serve("d.json", """{"apis":["${server.url("c.json")}"]}""")
        val static = """"tunnel":{},"discovery_urls":["${server.url("d.json")}"],"""
        assertEquals(server.url("site"), resolve(static + """"quickjs":{"enabled":true,"urls":["${server.url("throw.js")}"]}""").targetUrl)
    }

    @Test fun bridgeHttpFilesAndDecrypt() {
        serve("s.enc.json", "secret")
        val key = Base64.getEncoder().encodeToString(ConfigResolver.keyFromUrl(server.url("s.enc.json")))
        serve("b.js", """var b = EllavexBridge;
            var e = JSON.parse(b.fetch('${server.url("s.enc.json")}')); e.key = '$key';
            var r = JSON.parse(b.http(JSON.stringify({url: '${server.url("up")}', method: 'POST', body: 'hi'})));
            b.setRuntimePolicy(JSON.stringify({plain: b.aesGcmDecrypt(JSON.stringify(e)), status: r.status,
              wrote: b.writeFile('a/f.txt', 'x'), read: b.readFile('a/f.txt'), list: b.listFiles('a'),
              escape: b.writeFile('../out.txt', 'x'), dead: JSON.parse(b.http(JSON.stringify({url: '$dead'}))).error != null}));""")
        val cfg = QuickJsConfig(true, listOf(server.url("b.js")), "default-v1", "url-sha256", 3000)
        val p = JSONObject(runBlocking { QuickJsResolver.resolveAddressPlan(ctx, cfg) }.runtimePolicyJson!!)
        assertEquals("""secret 200 true x ["f.txt"] false true""",
            listOf("plain", "status", "wrote", "read", "list", "escape", "dead").joinToString(" ") { p.get(it).toString() })
        assertTrue(server.posts.contains("up" to "hi"))
    }
}
