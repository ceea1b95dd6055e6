/*
 * Opens one encrypted, authenticated gRPC bidirectional stream per instance and relays bytes
 * through it. connect builds the channel and sends the opening frame. awaitEstablished then blocks
 * on a latch until InboundObserver accepts or rejects the server's first reply. After that, send
 * and onData carry sealed traffic in both directions. Config, timeout, rejection and stream errors
 * are stored in lastFailure, which callers read through failure(). The shared closed flag stops
 * send, and once it is set onClosed is not invoked again; close() sets it without invoking
 * onClosed.
 */
package com.ellavex.shell.network.tunnel

import com.ellavex.shell.log.AppLog
import com.ellavex.shell.network.tunnel.proto.TunnelFrame
import com.ellavex.shell.network.tunnel.proto.TunnelServiceGrpc
import com.ellavex.shell.status.RuntimeStatus
import com.ellavex.shell.status.RuntimeStatusLevel
import com.google.protobuf.ByteString
import io.grpc.ManagedChannel
import io.grpc.ManagedChannelBuilder
import io.grpc.stub.StreamObserver
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * 基于 gRPC 双向流的隧道客户端（plaintext/TLS）。
 *
 * 协议：
 * 1) 首帧 TunnelFrame：salt = 32B 随机盐，auth = computeAuth(psk, salt)，pkg = app 包名，
 *    data = Seal(SessionKey, 1, flag(1B) + target(US-ASCII))
 * 2) 回帧：Open(SessionKey, 2, frame.data) 的首字节为状态，ACK_OK 表示目标已连通
 * 3) 后续业务：Seal(SessionKey, 1, raw) → frame.data，frame.data → Open(SessionKey, 2, ...)
 */
class TunnelGrpcClient(
    private val config: GrpcEndpointConfig,
    private val psk: ByteArray,
    private val flag: Byte,
    /** 目标地址，随首帧发送 */
    private val target: String,
    private val pkg: String,
    private val onData: (ByteArray) -> Unit,
    private val onClosed: () -> Unit,
) {
    private val TAG = AppLog.tag("TunnelGrpcClient")
    /**
     * The salt is drawn once per instance and sent only in the first frame. The session key
     * derived from it seals and opens every frame in both directions.
     */
    private val salt: ByteArray = TunnelCrypto.randomBytes(TunnelCrypto.SALT_LEN)
    private val sessionKey: ByteArray = TunnelCrypto.deriveSessionKey(psk, salt)
    /**
     * Written on gRPC callback threads and read by callers, hence volatile. Neither closed nor
     * established is ever reset once set.
     */
    @Volatile private var closed = false
    @Volatile private var established = false
    @Volatile private var lastFailure: TunnelFailure? = null
    /**
     * Has a count of one. It is released by a successful acknowledgement or by fail(), whichever
     * comes first; later countDown calls have no effect.
     */
    private val establishedLatch = CountDownLatch(1)
    private var channel: ManagedChannel? = null
    private var outbound: StreamObserver<TunnelFrame>? = null

    fun connect() {
        val hp = parseHostPort(config.addr)
        // On an unparsable address no channel is built. fail() then invokes onClosed synchronously
        // on the caller's thread before connect returns.
        if (hp == null) {
            lastFailure = TunnelFailure(
                code = "TUN-2001",
                stage = "grpc_config",
                endpoint = config.addr,
                target = target,
                detail = "invalid grpc address"
            )
            fail()
            return
        }
        val (host, port) = hp
        AppLog.hotUpdateI(TAG) {
            "connect grpc addr=${config.addr} tls=${config.tls} pkg=$pkg "+
                "flag=${flag.toInt()} target=$target pskLen=${psk.size}"
        }
        RuntimeStatus.update(
            RuntimeStatusLevel.WORKING,
            "加速通道兜底连接中"
        )
        val builder = ManagedChannelBuilder.forAddress(host, port)
        if (config.tls) builder.useTransportSecurity() else builder.usePlaintext()
        val ch = builder.build()
        channel = ch
        val stub = TunnelServiceGrpc.newStub(ch)
        val obs = InboundObserver()
        // outbound must be assigned before the opening frame below is sent. Replies arrive on gRPC
        // threads through obs.
        outbound = stub.connect(obs)
        // 首帧：flag + target
        val payload = byteArrayOf(flag) + target.toByteArray(Charsets.US_ASCII)
        // Outbound frames are sealed with DIR_CLIENT_TO_SERVER and inbound opened with
        // DIR_SERVER_TO_CLIENT, so each direction uses a separate value.
        val sealed = TunnelCrypto.seal(sessionKey, TunnelCrypto.DIR_CLIENT_TO_SERVER, payload)
        // Only this first frame carries salt, auth and pkg; frames from send() set just data.
        outbound?.onNext(
            TunnelFrame.newBuilder()
                .setSalt(ByteString.copyFrom(salt))
                .setAuth(ByteString.copyFrom(TunnelCrypto.computeAuth(psk, salt)))
                .setPkg(pkg)
                .setData(ByteString.copyFrom(sealed))
                .build()
        )
    }

    /** 阻塞等服务端握手回帧（最多 timeoutMs），返回是否确立成功。 */
    fun awaitEstablished(timeoutMs: Long): Boolean {
        // The wait ends early on success or on fail(). A server onCompleted before the
        // acknowledgement does not release the latch, so in that case this waits the full timeout.
        establishedLatch.await(timeoutMs, TimeUnit.MILLISECONDS)
        // A failure that was already recorded is kept. A decryption error, which records none, is
        // reported here as a handshake timeout.
        if (!established && lastFailure == null) {
            lastFailure = TunnelFailure(
                code = "TUN-2201",
                stage = "grpc_timeout",
                endpoint = config.addr,
                target = target,
                detail = "handshake timeout"
            )
        }
        AppLog.hotUpdateI(TAG) {
            "grpc awaitEstablished established=$established target=$target timeoutMs=$timeoutMs"
        }
        return established
    }

    /** 最近一次失败原因，无失败时为 null。 */
    fun failure(): TunnelFailure? = lastFailure

    fun send(data: ByteArray) {
        // Data passed in after close or failure is dropped silently.
        if (closed) return
        val sealed = TunnelCrypto.seal(sessionKey, TunnelCrypto.DIR_CLIENT_TO_SERVER, data)
        // If onNext throws, the tunnel is torn down through fail() without recording a failure.
        try {
            outbound?.onNext(TunnelFrame.newBuilder().setData(ByteString.copyFrom(sealed)).build())
        } catch (_: Throwable) { fail() }
    }

    fun close() {
        if (closed) return
        // Because close() sets closed first, triggerClosed returns early afterwards and onClosed
        // is not called for a caller-initiated close.
        closed = true
        try { outbound?.onCompleted() } catch (_: Throwable) {}
        try { channel?.shutdownNow() } catch (_: Throwable) {}
    }

    private fun fail() {
        // Releases any thread waiting in awaitEstablished before closing and notifying.
        establishedLatch.countDown()
        triggerClosed()
    }

    /** 解析 host:port，host 两侧的方括号会被去掉。 */
    private fun parseHostPort(addr: String): Pair<String, Int>? {
        // For "[::1]:443" the last colon is at index 5, which gives host "::1" after the brackets
        // are trimmed and port 443. With no colon, or a colon at index 0, idx <= 0 and null is
        // returned.
        val idx = addr.lastIndexOf(':')
        if (idx <= 0 || idx == addr.lastIndex - 1) return null
        val host = addr.substring(0, idx).trim().trim('[', ']')
        // A trailing colon leaves an empty port string, which toIntOrNull turns into null.
        val port = addr.substring(idx + 1).toIntOrNull() ?: return null
        if (host.isBlank() || port <= 0) return null
        return host to port
    }

    private fun triggerClosed() {
        if (closed) return
        closed = true
        // Listener exceptions are swallowed so that the channel shutdown below still runs.
        try { onClosed() } catch (_: Throwable) {}
        try { channel?.shutdownNow() } catch (_: Throwable) {}
    }

    private inner class InboundObserver : StreamObserver<TunnelFrame> {
        override fun onNext(value: TunnelFrame) {
            // If open throws, the tunnel ends through fail() and no failure reason is recorded.
            val plain = try {
                TunnelCrypto.open(sessionKey, TunnelCrypto.DIR_SERVER_TO_CLIENT, value.data.toByteArray())
            } catch (_: Throwable) { fail(); return }
            // Before establishment the first inbound frame is the status reply and is never passed
            // to onData. For example, plaintext [0x00] establishes the tunnel, while [] logs
            // ack=-1 and is treated as a rejection.
            if (!established) {
                if (plain.isNotEmpty() && plain[0] == ACK_OK) {
                    established = true
                    establishedLatch.countDown()
                    AppLog.hotUpdateI(TAG) { "grpc established target=$target" }
                    RuntimeStatus.update(
                        RuntimeStatusLevel.OK,
                        "加速通道已连接"
                    )
                } else {
                    AppLog.hotUpdateW(TAG) {
                        "grpc server rejected target=$target ack=${if (plain.isEmpty()) -1 else plain[0].toInt()}"
                    }
                    RuntimeStatus.update(
                        RuntimeStatusLevel.ERROR,
                        "加速通道目标失败"
                    )
                    lastFailure = TunnelFailure(
                        code = "TUN-2203",
                        stage = "target_dial",
                        endpoint = config.addr,
                        target = target,
                        detail = "server rejected target"
                    )
                    fail()
                }
                return
            }
            // After establishment, empty plaintexts are dropped instead of forwarded.
            if (plain.isNotEmpty()) onData(plain)
        }
        override fun onError(t: Throwable) {
            AppLog.hotUpdateW(TAG, t) {
                "grpc onError target=$target err=${t.javaClass.simpleName}: ${t.message}"
            }
            // Unconditionally overwrites any failure recorded earlier, and is set even after the
            // tunnel was established.
            lastFailure = TunnelFailure(
                code = "TUN-2201",
                stage = "grpc_connect",
                endpoint = config.addr,
                target = target,
                detail = "${t.javaClass.simpleName}: ${t.message.orEmpty()}"
            )
            fail()
        }
        override fun onCompleted() {
            AppLog.hotUpdateI(TAG) { "grpc onCompleted target=$target" }
            // A normal end of stream closes the tunnel without recording a failure or releasing
            // establishedLatch.
            triggerClosed()
        }
    }

    companion object {
        /**
         * The server's status reply must have this value as its first plaintext byte to count as
         * acceptance. Any other value, or an empty reply, counts as a rejection.
         */
        const val ACK_OK: Byte = 0x00
    }
}
