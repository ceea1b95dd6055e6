package com.ellavex.shell.network.tunnel

/**
 * gRPC 隧道端点配置。
 *
 * 当 [enabled] 为 true 时，本地 proxy 的流量走 gRPC 双向流。
 */
data class GrpcEndpointConfig(
    val enabled: Boolean,
    /** 端点地址：hostname:port 或 ip:port。 */
    val addr: String,
    /** 是否使用 TLS 通道。默认 false（明文）。 */
    val tls: Boolean = false,
)
