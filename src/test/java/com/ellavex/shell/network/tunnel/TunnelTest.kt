/*
 * Runs the tunnel stack end to end against two local servers. One is an HttpServer that records
 * each request URI in seen and answers "site:<uri>". The other is a TunnelStubServer keyed with
 * psk, whose carried list shows which transport relayed which target. Tests either start
 * TunnelManager and reach its proxy through the WebView override that proxyPort reads, or build a
 * LocalProxyServer directly and use the port its start returns. setUp makes fresh servers for each
 * test, and tearDown stops TunnelManager before the stubs so no override is left behind.
 */
package com.ellavex.shell.network.tunnel

import com.ellavex.shell.connectivity.WebTraffic
import com.ellavex.shell.status.RuntimeStatus
import com.ellavex.stubs.ProxyOverrideStub
import com.ellavex.stubs.TunnelStubServer
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TunnelTest {
    /**
     * The key shared by the tunnel stub and every proxy built here.
     * failuresAreReportedWithTheirCode swaps in a different key to make the handshake fail.
     */
    private val psk = "s3cret".toByteArray()
    /**
     * Written from the site server's handler thread and read from the test thread, hence a
     * concurrent list.
     */
    private val seen = CopyOnWriteArrayList<String>()
    private lateinit var site: HttpServer
    private lateinit var tun: TunnelStubServer
    /**
     * A disabled Cloudflare config. selectorRules shows that select then falls back to the plain
     * URL passed in.
     */
    private val off = CloudflareEndpointConfig(false, "", emptyList(), 1000)
    private val noGrpc = GrpcEndpointConfig(false, "")
    private val sitePort get() = site.address.port

    @Before fun setUp() {
        // Port 0 lets the OS pick a free port, which sitePort reads back. A backlog of 0 means the
        // system default.
        site = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                seen.add(ex.requestURI.toString())
                val body = "site:${ex.requestURI}".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
            }
            start()
        }
        tun = TunnelStubServer(psk).start()
    }

    /**
     * stop(0) closes the site at once instead of waiting for open exchanges to finish.
     */
    @After fun tearDown() { TunnelManager.stop(); tun.stop(); site.stop(0) }

    /**
     * Binds a free loopback port and closes it on return, giving a target with no listener behind
     * it.
     */
    private fun deadPort() = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }

    private fun send(port: Int, raw: String): String = Socket("127.0.0.1", port).use { s ->
        s.soTimeout = 20_000
        s.getOutputStream().write(raw.toByteArray())
        // Reads until the peer closes, so the result holds the status line, the headers and the
        // body. That is why callers check with startsWith or endsWith, and why get asks for
        // Connection: close.
        s.getInputStream().readBytes().decodeToString()
    }

    /**
     * Sends an absolute-form proxy request. By default it goes to the proxy that the WebView
     * override points at.
     */
    private fun get(path: String, port: Int = proxyPort()) =
        send(port, "GET http://127.0.0.1:$sitePort$path HTTP/1.1\r\nHost: 127.0.0.1:$sitePort\r\nConnection: close\r\n\r\n")

    private fun proxyPort() = ProxyOverrideStub.proxy!!.substringAfter(':').toInt()

    @Test fun httpThroughProxyArrivesThroughTunnel() {
        assertTrue(TunnelManager.start(tun.wsUrl, "", off, noGrpc, psk, "com.ellavex.shell"))
        assertEquals("加速通道已启用", RuntimeStatus.current().title)
        // Kept in a local because stop clears the override that proxyPort reads.
        val port = proxyPort()
        assertTrue(get("/page").endsWith("site:/page"))
        // Exactly one connection must have been relayed, over ws, to the site.
        assertEquals(listOf("ws 127.0.0.1:$sitePort"), tun.carried)

        TunnelManager.stop()
        assertNull(ProxyOverrideStub.proxy)
        // After stop, connecting to the old proxy port must fail, meaning the listener has closed.
        assertTrue(runCatching { Socket("127.0.0.1", port).close() }.isFailure)
    }

    @Test fun fallbackOrderEndsWithGrpc() {
        val dead = "ws://127.0.0.1:${deadPort()}/tunnel"
        // The primary URL is dead, so the fallback tun.wsUrl must carry the request.
        assertTrue(TunnelManager.start(dead, tun.wsUrl, off, noGrpc, psk, "p"))
        assertTrue(get("/a").endsWith("site:/a"))
        // Restarted without stop, with both ws URLs dead and gRPC enabled. The request must then
        // go over gRPC, which makes carried read ws then grpc.
        assertTrue(TunnelManager.start(dead, "ws://127.0.0.1:${deadPort()}/x", off, GrpcEndpointConfig(true, tun.grpcAddr), psk, "p"))
        assertTrue(get("/b").endsWith("site:/b"))
        assertEquals(listOf("ws 127.0.0.1:$sitePort", "grpc 127.0.0.1:$sitePort"), tun.carried)
    }

    @Test fun failuresAreReportedWithTheirCode() {
        val codes = CopyOnWriteArrayList<String>()
        // Each call starts a separate proxy and returns its port. Its failure callback collects
        // the reported codes.
        fun proxy(key: ByteArray, grpc: GrpcEndpointConfig) =
            LocalProxyServer({ TunnelEndpoint(tun.wsUrl) }, emptyList(), grpc, key, "p") { codes.add(it.code) }.start()
        val wrong = "wrong".toByteArray()
        assertTrue(get("/", proxy(wrong, noGrpc)).startsWith("HTTP/1.1 502"))
        assertTrue(get("/", proxy(wrong, GrpcEndpointConfig(true, tun.grpcAddr))).startsWith("HTTP/1.1 502"))
        // There is no Host header; the absolute URI alone names the unreachable target.
        val deadTarget = "GET http://127.0.0.1:${deadPort()}/ HTTP/1.1\r\n\r\n"
        assertTrue(send(proxy(psk, noGrpc), deadTarget).startsWith("HTTP/1.1 502"))
        assertTrue(send(proxy(psk, GrpcEndpointConfig(true, tun.grpcAddr)), deadTarget).startsWith("HTTP/1.1 502"))
        // The codes come in call order: wrong key over ws, wrong key over gRPC, dead target over
        // ws, dead target over gRPC. Every case must also answer 502.
        assertEquals(listOf("TUN-2101", "TUN-2201", "TUN-2103", "TUN-2203"), codes)
        assertTrue(tun.carried.isEmpty())
    }

    @Test fun connectRelaysAndAbsoluteUriGoesOnInOriginForm() {
        val port = LocalProxyServer({ TunnelEndpoint(tun.wsUrl) }, emptyList(), noGrpc, psk, "p") {}.start()
        // The CONNECT and the tunnelled GET go out in one write. The proxy must first answer 200
        // Connection Established, then pass the remaining bytes through unchanged.
        val viaConnect = send(port, "CONNECT 127.0.0.1:$sitePort HTTP/1.1\r\n\r\n" +
            "GET /c HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n")
        assertTrue(viaConnect.startsWith("HTTP/1.1 200 Connection Established\r\n\r\nHTTP/1.1 200"))
        assertTrue(viaConnect.endsWith("site:/c"))
        assertTrue(get("/p?q=1", port).endsWith("site:/p?q=1"))
        // The site must see origin-form paths even for the absolute-URI request, "/p?q=1" rather
        // than the full URL.
        assertEquals(listOf("/c", "/p?q=1"), seen)
    }

    @Test fun selectorRules() {
        val cfUrl = "ws://localhost:${tun.wsPort}/tunnel"
        fun cf(ips: List<String>, selected: String = "", maxLatency: Long = 300, minSpeed: Long = 0) =
            CloudflareEndpointConfig(true, cfUrl, ips, 1000, selected, maxLatency, minSpeed, 2)
        assertEquals(TunnelEndpoint("ws://d"), TunnelEndpointSelector.select(off.copy(wsUrl = cfUrl), "ws://d"))
        assertEquals(TunnelEndpoint("ws://d"), TunnelEndpointSelector.select(cf(emptyList()).copy(wsUrl = ""), "ws://d"))
        // A selected IP overrides the list: it becomes selectedIp, and the endpoint's DNS resolves
        // any host to it.
        val pinned = TunnelEndpointSelector.select(cf(listOf("127.0.0.1"), selected = "127.0.0.9"), "ws://d")
        assertEquals("127.0.0.9", pinned.selectedIp)
        assertEquals("127.0.0.9", pinned.dns.lookup("localhost")[0].hostAddress)
        // A maxLatency of -1 or a minSpeed of 1 shl 40 (1,099,511,627,776) must reject every IP.
        // The result is then cfUrl with an empty selectedIp.
        for (none in listOf(cf(listOf("127.0.0.1"), maxLatency = -1), cf(listOf("127.0.0.1"), minSpeed = 1L shl 40))) {
            val e = TunnelEndpointSelector.select(none, "ws://d")
            assertEquals(cfUrl to "", e.wsUrl to e.selectedIp)
        }

        assertTrue(TunnelManager.start("", "", cf(listOf("127.0.0.2", "127.0.0.1")), noGrpc, psk, "p"))
        assertTrue(WebTraffic.debugSummary().contains("ip=127.0.0.1"))
        assertTrue(get("/cf").endsWith("site:/cf"))
    }
}
