package com.ellavex.shell.network.tunnel

import com.ellavex.shell.log.AppLog
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 本地 HTTP proxy：监听 127.0.0.1 空闲端口；每个客户端连接（CONNECT 或绝对 URI 请求）
 * 建一条到目标 host:port 的隧道，依次尝试 [wsUrlSource] 的端点、未试过的 [fallbackWsUrls]、
 * gRPC（启用时）。全部失败回 502 并以最后一个 [TunnelFailure] 调 [onFailure]。
 */
class LocalProxyServer(
    private val wsUrlSource: () -> TunnelEndpoint,
    private val fallbackWsUrls: List<String>,
    private val grpc: GrpcEndpointConfig,
    private val psk: ByteArray,
    private val pkg: String,
    private val onFailure: (TunnelFailure) -> Unit,
) {
    private val TAG = AppLog.tag("LocalProxyServer")
    @Volatile private var server: ServerSocket? = null
    @Volatile private var acceptThread: Thread? = null
    /** The endpoint from [wsUrlSource]; dropped after it fails so the next connection asks again. */
    @Volatile private var endpoint: TunnelEndpoint? = null

    fun start(): Int {
        val ss = try {
            ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        } catch (t: Throwable) {
            AppLog.e(TAG, "bind failed", t)
            return -1
        }
        server = ss
        acceptThread = Thread({
            while (!ss.isClosed) {
                val client = try { ss.accept() } catch (_: Throwable) { break }
                Thread({ handle(client) }, "proxy-client").apply { isDaemon = true; start() }
            }
        }, "proxy-accept").apply { isDaemon = true; start() }
        AppLog.hotUpdateI(TAG) { "listening on 127.0.0.1:${ss.localPort}" }
        return ss.localPort
    }

    fun stop() {
        runCatching { server?.close() }
        // A thread blocked in accept() keeps the socket listening until it wakes, so wait for it.
        runCatching { acceptThread?.join(2_000) }
        server = null
    }

    private fun handle(client: Socket) {
        var conn: TunnelConnection? = null
        try {
            val input = client.getInputStream()
            val out = client.getOutputStream()
            val head = readHead(input) ?: return client.close()
            val lines = String(head, Charsets.ISO_8859_1).split("\r\n")
            val parts = lines[0].split(" ")
            if (parts.size < 3) return client.close()
            val connect = parts[0].equals("CONNECT", ignoreCase = true)
            val target: String
            var firstData = ByteArray(0)
            if (connect) {
                target = parts[1]
            } else {
                val uri = URI(parts[1])
                target = "${uri.host}:${if (uri.port > 0) uri.port else 80}"
                val origin = (uri.rawPath.ifEmpty { "/" }) + (uri.rawQuery?.let { "?$it" } ?: "")
                val rest = lines.drop(1).joinToString("\r\n")
                firstData = "${parts[0]} $origin ${parts[2]}\r\n$rest".toByteArray(Charsets.ISO_8859_1)
            }
            val relaying = AtomicBoolean(false)
            val opened = openTunnel(target, client, relaying)
            if (opened == null) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
                out.flush()
                return client.close()
            }
            conn = opened.first
            if (connect) {
                out.write("HTTP/1.1 200 Connection Established\r\n\r\n".toByteArray())
                out.flush()
            } else {
                conn.send(firstData)
            }
            relaying.set(true)
            if (opened.second.get()) return client.close()
            val buf = ByteArray(16 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                if (n > 0) conn.send(buf.copyOf(n))
            }
        } catch (_: Throwable) {
        } finally {
            runCatching { conn?.close() }
            runCatching { client.close() }
        }
    }

    /** Reads up to and including the blank line that ends the request head. */
    private fun readHead(input: InputStream): ByteArray? {
        val buf = ByteArrayOutputStream()
        var matched = 0
        while (matched < 4) {
            val b = input.read()
            if (b < 0 || buf.size() > 64 * 1024) return null
            buf.write(b)
            matched = if (b == "\r\n\r\n"[matched].code) matched + 1 else if (b == '\r'.code) 1 else 0
        }
        return buf.toByteArray()
    }

    /**
     * Returns the established connection and its "closed by the far end" flag. Each attempt gets its
     * own flag, since a failed attempt also reports closed.
     */
    private fun openTunnel(target: String, client: Socket, relaying: AtomicBoolean): Pair<TunnelConnection, AtomicBoolean>? {
        val out = client.getOutputStream()
        val onData: (ByteArray) -> Unit = { runCatching { out.write(it); out.flush() } }
        fun closer(flag: AtomicBoolean): () -> Unit = { flag.set(true); if (relaying.get()) runCatching { client.close() } }
        var last: TunnelFailure? = null
        val tried = mutableSetOf<String>()
        val first = endpoint ?: wsUrlSource().also { endpoint = it }
        val candidates = listOf(first) + fallbackWsUrls.map { TunnelEndpoint(it, label = "fallback") }
        for (ep in candidates) {
            if (ep.wsUrl.isBlank() || !tried.add(ep.wsUrl)) continue
            val closed = AtomicBoolean(false)
            val ws = WsConnection(ep, psk, FLAG_TCP, target, pkg, onData, closer(closed))
            ws.connect()
            if (ws.awaitEstablished(HANDSHAKE_TIMEOUT_MS)) return ws to closed
            last = ws.failure()
            ws.close()
            if (ep === first) endpoint = null
            AppLog.hotUpdateW(TAG) { "ws tunnel failed code=${last?.code} url=${ep.wsUrl} target=$target" }
        }
        if (grpc.enabled && grpc.addr.isNotBlank()) {
            val closed = AtomicBoolean(false)
            val grpcClient = TunnelGrpcClient(grpc, psk, FLAG_TCP, target, pkg, onData, closer(closed))
            grpcClient.connect()
            val conn = GrpcConnection(grpcClient)
            if (conn.awaitEstablished(HANDSHAKE_TIMEOUT_MS)) return conn to closed
            last = conn.failure()
            conn.close()
        }
        val failure = last ?: TunnelFailure("TUN-2001", "endpoint_config", target = target, detail = "no tunnel endpoint")
        AppLog.hotUpdateW(TAG) { "all tunnels failed code=${failure.code} target=$target" }
        onFailure(failure)
        return null
    }

    companion object {
        /** 0x01 = TCP byte stream. */
        const val FLAG_TCP: Byte = 0x01
        private const val HANDSHAKE_TIMEOUT_MS = 8_000L
    }
}
