/*
 * Adapts the client to the TunnelConnection interface: each of its four methods forwards straight
 * to the same-named client call.
 */
package com.ellavex.shell.network.tunnel

/**
 * gRPC 隧道实现，包装 [TunnelGrpcClient]。
 */
internal class GrpcConnection(private val client: TunnelGrpcClient) : TunnelConnection {
    override fun send(data: ByteArray) = client.send(data)
    override fun awaitEstablished(timeoutMs: Long) = client.awaitEstablished(timeoutMs)
    override fun failure(): TunnelFailure? = client.failure()
    override fun close() = client.close()
}
