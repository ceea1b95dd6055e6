package com.ellavex.shell.network.tunnel
// SKELETON: replaced by the tunnel helper
object TunnelEndpointSelector {
    fun select(cloudflare: CloudflareEndpointConfig, wsUrl: String): TunnelEndpoint = TODO()
}
