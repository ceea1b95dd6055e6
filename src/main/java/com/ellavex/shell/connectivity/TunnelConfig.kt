package com.ellavex.shell.connectivity

import com.ellavex.shell.network.tunnel.CloudflareEndpointConfig
import com.ellavex.shell.network.tunnel.GrpcEndpointConfig
import org.json.JSONArray

data class TunnelLogUploadConfig(
    val enabled: Boolean = false,
    val url: String = "",
    val fallbackUrl: String = "",
    val timeoutMs: Int = 3000,
    val dedupeWindowMs: Long = 60_000L,
    val recentLines: Int = 160
)

data class TunnelConfig(
    val enabled: Boolean,
    val wsUrl: String,
    val fallbackWsUrl: String,
    val psk: String,
    val cloudflare: CloudflareEndpointConfig,
    val grpc: GrpcEndpointConfig,
    val logUpload: TunnelLogUploadConfig,
    /** "config", "cache" or "none". */
    val source: String
) {
    /** Same tunnel runtime: every field but the log upload settings and the source agrees. */
    fun sameRuntimeAs(other: TunnelConfig): Boolean =
        enabled == other.enabled && wsUrl == other.wsUrl && fallbackWsUrl == other.fallbackWsUrl &&
            psk == other.psk && cloudflare == other.cloudflare && grpc == other.grpc

    companion object {
        val DISABLED = TunnelConfig(
            enabled = false,
            wsUrl = "",
            fallbackWsUrl = "",
            psk = "",
            cloudflare = CloudflareEndpointConfig(false, "", emptyList(), 1500L),
            grpc = GrpcEndpointConfig(false, ""),
            logUpload = TunnelLogUploadConfig(),
            source = "none"
        )
    }
}

/** The array's non-blank strings, trimmed; empty for a missing array. */
fun JSONArray?.toStringList(): List<String> {
    if (this == null) return emptyList()
    return (0 until length()).map { optString(it).trim() }.filter { it.isNotBlank() }
}
