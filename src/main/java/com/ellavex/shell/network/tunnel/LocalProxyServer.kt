package com.ellavex.shell.network.tunnel
// SKELETON: replaced by the tunnel helper
class LocalProxyServer(
    private val wsUrlSource: () -> TunnelEndpoint,
    private val fallbackWsUrls: List<String>,
    private val grpc: GrpcEndpointConfig,
    private val psk: ByteArray,
    private val pkg: String,
    private val onFailure: (TunnelFailure) -> Unit,
) {
    fun start(): Int = TODO()
    fun stop() { TODO() }
}
