package com.ellavex.shell.network.tunnel

/**
 * 统一隧道连接抽象。
 *
 * 底层实现例如 gRPC 双向流（[GrpcConnection]）。
 */
internal interface TunnelConnection {
    /** 发送一帧数据。 */
    fun send(data: ByteArray)

    /** 等待连接建立完成。 */
    fun awaitEstablished(timeoutMs: Long): Boolean

    /** 记录首次失败原因（若有）。 */
    fun failure(): TunnelFailure?

    /** 关闭底层连接。 */
    fun close()
}
