package com.ellavex.shell.network.tunnel

import com.ellavex.shell.log.AppLog
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 隧道端点选择：Cloudflare 关闭 → 直连 wsUrl；已选定 IP → 锁定该 IP；
 * 否则逐个探测候选 IP（TCP 连接延迟 + 经该 IP 的 HTTP(S) GET 下载速度），
 * 取满足阈值且延迟最低者；都不满足 → Cloudflare URL 走系统 DNS。
 */
object TunnelEndpointSelector {
    private val TAG = AppLog.tag("EndpointSelector")
    private val probeClient = OkHttpClient()

    private class Probe(val ip: String, val latencyMs: Long, val speedKBps: Double)

    fun select(cloudflare: CloudflareEndpointConfig, wsUrl: String): TunnelEndpoint {
        if (!cloudflare.enabled || cloudflare.wsUrl.isBlank()) return TunnelEndpoint(wsUrl)
        val url = cloudflare.wsUrl.replaceFirst(Regex("^ws", RegexOption.IGNORE_CASE), "http").toHttpUrlOrNull()
        if (url != null && cloudflare.selectedIp.isNotBlank()) {
            return TunnelEndpoint(cloudflare.wsUrl, StaticHostDns(url.host, cloudflare.selectedIp), "cloudflare-pinned", cloudflare.selectedIp)
        }
        val probes = if (url == null) emptyList() else cloudflare.candidateIps.filter { it.isNotBlank() }.mapNotNull { probe(it, url, cloudflare) }
        val best = probes
            .filter { it.latencyMs <= cloudflare.maxLatencyMs && it.speedKBps >= cloudflare.minSpeedKBps }
            .minByOrNull { it.latencyMs }
        AppLog.hotUpdateI(TAG) {
            "cloudflare probes=" + probes.joinToString { "${it.ip}:${it.latencyMs}ms/${it.speedKBps.toLong()}KBps" } +
                " selected=${best?.ip ?: "-"}"
        }
        if (best == null || url == null) return TunnelEndpoint(cloudflare.wsUrl, label = "cloudflare-dns")
        return TunnelEndpoint(cloudflare.wsUrl, StaticHostDns(url.host, best.ip), "cloudflare-probe", best.ip)
    }

    /** Best latency and best speed over [CloudflareEndpointConfig.probeAttempts] attempts; null when none succeeded. */
    private fun probe(ip: String, url: HttpUrl, cf: CloudflareEndpointConfig): Probe? {
        var latency = Long.MAX_VALUE
        var speed = -1.0
        repeat(cf.probeAttempts.coerceAtLeast(1)) {
            runCatching {
                val t0 = System.nanoTime()
                Socket().use { it.connect(InetSocketAddress(ip, url.port), cf.probeTimeoutMs.toInt()) }
                latency = minOf(latency, (System.nanoTime() - t0) / 1_000_000)
            }
            runCatching {
                val client = probeClient.newBuilder()
                    .dns(StaticHostDns(url.host, ip))
                    .callTimeout(cf.probeTimeoutMs, TimeUnit.MILLISECONDS)
                    .build()
                val t0 = System.nanoTime()
                val bytes = client.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes().size }
                val seconds = (System.nanoTime() - t0).coerceAtLeast(1) / 1e9
                speed = maxOf(speed, bytes / 1024.0 / seconds)
            }
        }
        return if (latency == Long.MAX_VALUE || speed < 0) null else Probe(ip, latency, speed)
    }
}
