package com.ellavex.shell.network.tunnel

import okhttp3.Dns

/**
 * 隧道端点。
 *
 * - [wsUrl] 隧道 WebSocket 地址。
 * - [dns] 决定 host lookup 行为：系统 DNS（兜底）/ 锁定 IP（CF 候选）。
 * - [label] 仅用于日志，方便区分走了哪条候选。
 * - [selectedIp] 选中的 Cloudflare 节点 IP；为空表示未选定。
 */
data class TunnelEndpoint(
    val wsUrl: String,
    val dns: Dns = Dns.SYSTEM,
    val label: String = "direct",
    val selectedIp: String = "",
)
