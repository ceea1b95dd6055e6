// Stands in for the tunnel server: a WebSocket endpoint and a gRPC TunnelService endpoint on 127.0.0.1
// that check the auth, derive the session key with the project's TunnelCrypto, dial the target and relay.
package com.ellavex.stubs

import com.ellavex.shell.network.tunnel.TunnelCrypto
import com.ellavex.shell.network.tunnel.proto.TunnelFrame
import com.ellavex.shell.network.tunnel.proto.TunnelServiceGrpc
import com.google.protobuf.ByteString
import io.grpc.InsecureServerCredentials
import io.grpc.Server
import io.grpc.okhttp.OkHttpServerBuilder
import io.grpc.stub.StreamObserver
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

class TunnelStubServer(private val psk: ByteArray, private val fixedWsPort: Int = 0, private val fixedGrpcPort: Int = 0) {
    /** "ws host:port" / "grpc host:port" for every target dialled, in order. */
    val carried = CopyOnWriteArrayList<String>()
    private lateinit var ws: Ws
    private lateinit var grpc: Server
    val wsPort: Int get() = ws.port
    val wsUrl: String get() = "ws://127.0.0.1:$wsPort/tunnel"
    val grpcPort: Int get() = (grpc.listenSockets[0] as InetSocketAddress).port
    val grpcAddr: String get() = "127.0.0.1:$grpcPort"

    fun start(): TunnelStubServer {
        ws = Ws().apply { isReuseAddr = true; start() }
        check(ws.started.await(10, TimeUnit.SECONDS)) { "ws stub did not start" }
        grpc = OkHttpServerBuilder.forPort(InetSocketAddress("127.0.0.1", fixedGrpcPort), InsecureServerCredentials.create())
            .addService(GrpcService()).build().start()
        return this
    }

    fun stop() {
        runCatching { ws.stop(1000) }
        runCatching { grpc.shutdownNow() }
    }

    /** One tunnelled stream: [first] handles the sealed flag + target frame, then frames relay both ways. */
    private inner class Session(
        private val kind: String,
        salt: ByteArray?,
        authOk: Boolean,
        private val sendOut: (ByteArray) -> Unit,
        private val closeOut: () -> Unit,
    ) {
        private val key = salt?.let { TunnelCrypto.deriveSessionKey(psk, it) }
        private val authorized = authOk && key != null
        private var target: Socket? = null

        fun onFrame(frame: ByteArray) {
            val k = key ?: return closeOut()
            val sock = target
            if (sock != null) {
                runCatching { sock.getOutputStream().write(TunnelCrypto.open(k, TunnelCrypto.DIR_CLIENT_TO_SERVER, frame)) }
                    .onFailure { close() }
                return
            }
            val dialled = if (!authorized) null else runCatching {
                val plain = TunnelCrypto.open(k, TunnelCrypto.DIR_CLIENT_TO_SERVER, frame)
                val hostPort = String(plain, 1, plain.size - 1, Charsets.US_ASCII)
                val s = Socket()
                s.connect(InetSocketAddress(hostPort.substringBeforeLast(':'), hostPort.substringAfterLast(':').toInt()), 3000)
                carried.add("$kind $hostPort")
                s
            }.getOrNull()
            if (dialled == null) {
                sendOut(TunnelCrypto.seal(k, TunnelCrypto.DIR_SERVER_TO_CLIENT, byteArrayOf(0x01)))
                return closeOut()
            }
            target = dialled
            sendOut(TunnelCrypto.seal(k, TunnelCrypto.DIR_SERVER_TO_CLIENT, byteArrayOf(0x00)))
            Thread {
                val buf = ByteArray(16 * 1024)
                runCatching {
                    val input = dialled.getInputStream()
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        sendOut(TunnelCrypto.seal(k, TunnelCrypto.DIR_SERVER_TO_CLIENT, buf.copyOf(n)))
                    }
                }
                close()
            }.apply { isDaemon = true; start() }
        }

        fun close() {
            runCatching { target?.close() }
            runCatching { closeOut() }
        }
    }

    private fun authOk(salt: ByteArray?, auth: ByteArray?): Boolean =
        salt != null && auth != null && MessageDigest.isEqual(TunnelCrypto.computeAuth(psk, salt), auth)

    private fun unhex(s: String?): ByteArray? =
        runCatching { s!!.chunked(2).map { it.toInt(16).toByte() }.toByteArray() }.getOrNull()

    private inner class Ws : WebSocketServer(InetSocketAddress("127.0.0.1", fixedWsPort)) {
        val started = CountDownLatch(1)
        override fun onStart() = started.countDown()
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
            val salt = unhex(handshake.getFieldValue("X-Tun-Salt"))
            val ok = authOk(salt, unhex(handshake.getFieldValue("X-Tun-Auth")))
            conn.setAttachment(Session("ws", salt, ok, { if (conn.isOpen) conn.send(it) }, { conn.close() }))
        }
        override fun onMessage(conn: WebSocket, message: ByteBuffer) {
            val bytes = ByteArray(message.remaining()).also { message.get(it) }
            conn.getAttachment<Session>()?.onFrame(bytes)
        }
        override fun onMessage(conn: WebSocket, message: String) = conn.close()
        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
            conn.getAttachment<Session>()?.close()
        }
        override fun onError(conn: WebSocket?, ex: Exception) {}
    }

    private inner class GrpcService : TunnelServiceGrpc.TunnelServiceImplBase() {
        override fun connect(out: StreamObserver<TunnelFrame>): StreamObserver<TunnelFrame> = object : StreamObserver<TunnelFrame> {
            private var session: Session? = null
            private var done = false
            private fun send(data: ByteArray) = synchronized(out) {
                if (!done) out.onNext(TunnelFrame.newBuilder().setData(ByteString.copyFrom(data)).build())
            }
            private fun finish() = synchronized(out) { if (!done) { done = true; runCatching { out.onCompleted() } } }
            override fun onNext(value: TunnelFrame) {
                val s = session ?: Session(
                    "grpc", value.salt.toByteArray(), authOk(value.salt.toByteArray(), value.auth.toByteArray()),
                    ::send, ::finish,
                ).also { session = it }
                s.onFrame(value.data.toByteArray())
            }
            override fun onError(t: Throwable) { session?.close() }
            override fun onCompleted() { session?.close() }
        }
    }
}
