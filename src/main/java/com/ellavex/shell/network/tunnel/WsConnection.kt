package com.ellavex.shell.network.tunnel

import com.ellavex.shell.log.AppLog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * WebSocket 隧道实现（与 [GrpcConnection] 并列）。
 *
 * 协议：握手请求头携 X-Tun-Salt / X-Tun-Auth / X-Tun-Pkg；首条二进制消息 =
 * Seal(SessionKey, 1, flag + target)；服务端首条消息 Open(SessionKey, 2, ...) 的首字节为状态，
 * ACK_OK 表示目标已连通；之后每条二进制消息为一帧流数据。
 */
internal class WsConnection(
    private val endpoint: TunnelEndpoint,
    private val psk: ByteArray,
    private val flag: Byte,
    private val target: String,
    private val pkg: String,
    private val onData: (ByteArray) -> Unit,
    private val onClosed: () -> Unit,
) : TunnelConnection {
    private val TAG = AppLog.tag("WsConnection")
    private val salt: ByteArray = TunnelCrypto.randomBytes(TunnelCrypto.SALT_LEN)
    private val sessionKey: ByteArray = TunnelCrypto.deriveSessionKey(psk, salt)
    @Volatile private var closed = false
    @Volatile private var established = false
    @Volatile private var lastFailure: TunnelFailure? = null
    private val establishedLatch = CountDownLatch(1)
    private var ws: WebSocket? = null

    fun connect() {
        AppLog.hotUpdateI(TAG) { "connect ws url=${endpoint.wsUrl} endpoint=${endpoint.label} ip=${endpoint.selectedIp} target=$target" }
        val request = try {
            Request.Builder()
                .url(endpoint.wsUrl)
                .header("X-Tun-Salt", TunnelCrypto.toHex(salt))
                .header("X-Tun-Auth", TunnelCrypto.toHex(TunnelCrypto.computeAuth(psk, salt)))
                .header("X-Tun-Pkg", pkg)
                .build()
        } catch (t: Throwable) {
            failWith("ws_config", "invalid ws url")
            return
        }
        val socket = baseClient.newBuilder().dns(endpoint.dns).build().newWebSocket(request, Listener())
        ws = socket
        // OkHttp queues this until the upgrade completes.
        val payload = byteArrayOf(flag) + target.toByteArray(Charsets.US_ASCII)
        socket.send(TunnelCrypto.seal(sessionKey, TunnelCrypto.DIR_CLIENT_TO_SERVER, payload).toByteString())
    }

    override fun awaitEstablished(timeoutMs: Long): Boolean {
        establishedLatch.await(timeoutMs, TimeUnit.MILLISECONDS)
        if (!established && lastFailure == null) {
            lastFailure = TunnelFailure("TUN-2101", "ws_timeout", endpoint.wsUrl, target, "handshake timeout")
        }
        return established
    }

    override fun failure(): TunnelFailure? = lastFailure

    override fun send(data: ByteArray) {
        if (closed) return
        ws?.send(TunnelCrypto.seal(sessionKey, TunnelCrypto.DIR_CLIENT_TO_SERVER, data).toByteString())
    }

    override fun close() {
        if (closed) return
        closed = true
        ws?.close(1000, null)
    }

    private fun failWith(stage: String, detail: String, code: String = "TUN-2101") {
        if (lastFailure == null) lastFailure = TunnelFailure(code, stage, endpoint.wsUrl, target, detail)
        establishedLatch.countDown()
        triggerClosed()
    }

    private fun triggerClosed() {
        if (closed) return
        closed = true
        try { onClosed() } catch (_: Throwable) {}
        ws?.cancel()
    }

    private inner class Listener : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val plain = try {
                TunnelCrypto.open(sessionKey, TunnelCrypto.DIR_SERVER_TO_CLIENT, bytes.toByteArray())
            } catch (_: Throwable) { failWith("ws_handshake", "bad frame"); return }
            if (!established) {
                if (plain.isNotEmpty() && plain[0] == TunnelGrpcClient.ACK_OK) {
                    established = true
                    establishedLatch.countDown()
                    AppLog.hotUpdateI(TAG) { "ws established target=$target" }
                } else {
                    AppLog.hotUpdateW(TAG) { "ws server rejected target=$target" }
                    failWith("target_dial", "server rejected target", "TUN-2103")
                }
                return
            }
            if (plain.isNotEmpty()) onData(plain)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            AppLog.hotUpdateW(TAG, t) { "ws onFailure target=$target http=${response?.code}" }
            failWith("ws_connect", "${t.javaClass.simpleName}: ${t.message.orEmpty()}")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            if (!established) failWith("ws_handshake", "closed before ack") else triggerClosed()
        }
    }

    companion object {
        private val baseClient = OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .build()
    }
}
