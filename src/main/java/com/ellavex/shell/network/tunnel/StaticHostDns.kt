/*
 * Pins one host name, matched case-insensitively, to a fixed IP address for OkHttp lookups; every
 * other name goes to the fallback resolver.
 */
package com.ellavex.shell.network.tunnel

import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns

/**
 * Dns 拦截器：对指定 [host] 强制解析到 [ip]，其他 host 走 [fallback]（默认系统 DNS）。
 */
class StaticHostDns(
    private val host: String,
    private val ip: String,
    private val fallback: Dns = Dns.SYSTEM,
) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        if (hostname.equals(host, ignoreCase = true)) {
            // 解析失败时抛 UnknownHostException 走标准错误路径。
            return try {
                listOf(InetAddress.getByName(ip))
            } catch (_: Throwable) {
                // Wraps any failure as UnknownHostException naming the IP, since callers expect
                // that type.
                throw UnknownHostException(ip)
            }
        }
        return fallback.lookup(hostname)
    }
}
