package com.ellavex.shell.network.tunnel

/**
 * Cloudflare CDN endpoint 配置。
 *
 * 当 [enabled] 为 true 时，本地 proxy 的上游经 [wsUrl] 连接，
 * 并在 [candidateIps] 中挑选可用的 Cloudflare 节点 IP。
 *
 * [selectedIp] 为空字符串表示未选定节点 → 走系统 DNS 兜底。
 */
data class CloudflareEndpointConfig(
    val enabled: Boolean,
    val wsUrl: String,
    val candidateIps: List<String>,
    val probeTimeoutMs: Long,
    val selectedIp: String = "",
    /** 候选有效最大延迟（ms）。 */
    val maxLatencyMs: Long = 300L,
    /** 候选有效最小下载速度（KB/s）。 */
    val minSpeedKBps: Long = 50L,
    /** 每个候选 IP 实际探测次数。次数越多越抗瞬时抖动。 */
    val probeAttempts: Int = 2
)
