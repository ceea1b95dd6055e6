/*
 * Starts and stops one process-wide local proxy that WebView traffic is routed through, and keeps
 * the last tunnel settings for status reporting. start() hashes the PSK, builds a settings key and
 * picks an endpoint. It then launches a LocalProxyServer and points the WebView proxy override at
 * its port. start() and stop() are synchronized and share the volatile fields. Those fields are
 * written only after each step has passed, so active means a running proxy with the override
 * applied.
 */
package com.ellavex.shell.network.tunnel

import com.ellavex.shell.log.AppLog
import com.ellavex.shell.status.RuntimeStatus
import com.ellavex.shell.status.RuntimeStatusLevel
import java.security.MessageDigest

object TunnelManager {
    private val TAG = AppLog.tag("TunnelManager")

    /**
     * Becomes true only at the end of a fully successful start(), and false again only in stop().
     */
    @Volatile
    var active: Boolean = false
        private set

    @Volatile
    private var proxy: LocalProxyServer? = null

    @Volatile
    private var lastWsUrl: String = ""

    @Volatile
    private var lastEndpointLabel: String = ""

    @Volatile
    private var lastEndpointIp: String = ""

    @Volatile
    private var lastPskHash: String = ""

    @Volatile
    private var lastPkg: String = ""

    @Volatile
    private var lastRuntimeKey: String = ""

    /**
     * -1 means no proxy is running; statusText() then shows "-" for the port.
     */
    @Volatile
    private var lastProxyPort: Int = -1

    private fun buildRuntimeKey(
        wsUrl: String,
        fallbackWsUrl: String,
        cloudflare: CloudflareEndpointConfig,
        grpc: GrpcEndpointConfig
    ): String {
        // Joins every setting with "|", so a change in any one of them, such as a new candidate IP
        // list, yields a different key and forces a restart.
        return listOf(
            wsUrl,
            fallbackWsUrl,
            cloudflare.enabled.toString(),
            cloudflare.wsUrl,
            cloudflare.candidateIps.joinToString(","),
            cloudflare.selectedIp,
            cloudflare.probeTimeoutMs.toString(),
            cloudflare.maxLatencyMs.toString(),
            cloudflare.minSpeedKBps.toString(),
            cloudflare.probeAttempts.toString(),
            grpc.enabled.toString(),
            grpc.addr,
            grpc.tls.toString()
        ).joinToString("|")
    }

    /** Hex-encoded SHA-256 digest, used to detect PSK changes without keeping the key itself. */
    private fun sha256(data: ByteArray): String {
        return MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
    }

    @Synchronized
    fun start(
        wsUrl: String,
        fallbackWsUrl: String,
        cloudflare: CloudflareEndpointConfig,
        grpc: GrpcEndpointConfig,
        psk: ByteArray,
        pkg: String,
        onFailure: (TunnelFailure) -> Unit = {}
    ): Boolean {
        val pskHash = sha256(psk)
        val runtimeKey = buildRuntimeKey(wsUrl, fallbackWsUrl, cloudflare, grpc)
        // A repeat call with the same settings, PSK hash and pkg while active returns true without
        // touching the running proxy.
        if (active && runtimeKey == lastRuntimeKey && pskHash == lastPskHash && pkg == lastPkg) return true

        if (active) {
            AppLog.hotUpdateI(TAG) { "tunnel config changed, restart proxy" }
            // The old proxy and WebView override are torn down first, because stop() only acts
            // while active is still true.
            stop()
        }

        // Fails when no source is usable. cloudflare.wsUrl counts even if cloudflare.enabled is
        // false, and gRPC counts only when enabled and given an address.
        if (wsUrl.isBlank() &&
            fallbackWsUrl.isBlank() &&
            cloudflare.wsUrl.isBlank() &&
            !(grpc.enabled && grpc.addr.isNotBlank())
        ) return false
        if (psk.isEmpty()) return false

        // These are recorded before the proxy starts. On a later failure active stays false, so
        // the next call retries instead of short-circuiting.
        lastRuntimeKey = runtimeKey
        lastPskHash = pskHash
        lastPkg = pkg
        RuntimeStatus.update(RuntimeStatusLevel.WORKING, "加速通道启动中")

        if (!ProxyConfigurator.isSupported()) {
            AppLog.w(TAG, "proxy override unsupported; tunnel disabled")
            RuntimeStatus.update(RuntimeStatusLevel.ERROR, "系统 WebView 不支持代理")
            onFailure(
                TunnelFailure(
                    code = "TUN-2002",
                    stage = "proxy_unsupported",
                    detail = "WebView proxy override unsupported"
                )
            )
            return false
        }

        // Selects an endpoint and records it for statusText(); also reused by the proxy for reconnects.
        val selector = {
            val endpoint = TunnelEndpointSelector.select(cloudflare, wsUrl)
            lastWsUrl = endpoint.wsUrl
            lastEndpointLabel = endpoint.label
            lastEndpointIp = endpoint.selectedIp
            endpoint
        }
        // Called once here to check that there is a usable endpoint. The same lambda is handed to
        // the proxy, so later selections also update the status fields.
        val endpoint = selector.invoke()
        val canUseWs = endpoint.wsUrl.isNotBlank()
        val canUseGrpc = grpc.enabled && grpc.addr.isNotBlank()
        if (!canUseWs && !canUseGrpc) {
            RuntimeStatus.update(RuntimeStatusLevel.ERROR, "加速通道地址无效")
            onFailure(
                TunnelFailure(
                    code = "TUN-2001",
                    stage = "endpoint_config",
                    detail = "no valid tunnel endpoint"
                )
            )
            return false
        }

        val localProxy = LocalProxyServer(
            wsUrlSource = selector,
            fallbackWsUrls = listOf(wsUrl, fallbackWsUrl),
            grpc = grpc,
            psk = psk,
            pkg = pkg,
            onFailure = onFailure
        )
        // Any port of zero or below is treated as a failed start.
        val port = localProxy.start()
        if (port <= 0) {
            RuntimeStatus.update(RuntimeStatusLevel.ERROR, "加速通道启动失败")
            onFailure(
                TunnelFailure(
                    code = "TUN-2002",
                    stage = "proxy_start",
                    detail = "local proxy start failed"
                )
            )
            return false
        }
        // The new server is stopped here directly, since it is not yet stored in proxy and stop()
        // would return early while active is false.
        if (!ProxyConfigurator.apply(port)) {
            localProxy.stop()
            RuntimeStatus.update(RuntimeStatusLevel.ERROR, "WebView 代理设置失败")
            onFailure(
                TunnelFailure(
                    code = "TUN-2002",
                    stage = "proxy_apply",
                    detail = "WebView proxy apply failed"
                )
            )
            return false
        }

        // State is published only after the server is running and the WebView override is applied.
        proxy = localProxy
        lastProxyPort = port
        active = true
        AppLog.hotUpdateI(TAG) {
            "tunnel active via 127.0.0.1:$port -> ${endpoint.wsUrl} endpoint=${endpoint.label} ip=${endpoint.selectedIp}"
        }
        RuntimeStatus.update(RuntimeStatusLevel.OK, "加速通道已启用")
        return true
    }

    /**
     * This is not synchronized, and each volatile field is read separately. A start() or stop()
     * running at the same time can produce a mix of old and new values.
     */
    fun statusText(): String {
        val port = lastProxyPort.takeIf { it > 0 }?.toString() ?: "-"
        val ws = lastWsUrl.ifBlank { "-" }
        val endpoint = lastEndpointLabel.ifBlank { "-" }
        val ip = lastEndpointIp.ifBlank { "-" }
        return "active=$active, proxy=127.0.0.1:$port, ws=$ws, endpoint=$endpoint, ip=$ip"
    }

    @Synchronized
    fun stop() {
        if (!active) return
        ProxyConfigurator.clear()
        // runCatching lets the state reset below go ahead even if stopping the server throws.
        runCatching { proxy?.stop() }
        proxy = null
        lastProxyPort = -1
        active = false
        RuntimeStatus.update(RuntimeStatusLevel.IDLE, "加速通道已停止")
    }

}
