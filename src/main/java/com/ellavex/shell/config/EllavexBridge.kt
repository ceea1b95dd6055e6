/*
 * Declares the host calls a WebView page can make: identity, HTTP requests, AES-GCM decryption,
 * logging, tunnel and runtime-policy setters, WebSocket operations keyed by a string id, and file
 * access. Most arguments and results are strings, many of them JSON text.
 */
package com.ellavex.shell.config

/**
 * 宿主向 WebView 暴露的桥接接口。
 */
interface EllavexBridge {
    fun packageName(): String
    fun sourceUrl(): String

    fun fetch(url: String): String

    fun http(requestJson: String): String

    fun aesGcmDecrypt(requestJson: String): String
    fun log(message: String)

    fun tunnelConfig(): String
    fun setTunnelConfig(json: String)
    fun setDiscoveryUrls(json: String)
    fun setAddressPlan(json: String)
    fun setRuntimePolicy(json: String)

    fun wsOpen(url: String, headersJson: String): String
    fun wsSend(id: String, text: String): Boolean
    fun wsPoll(id: String, timeoutMs: Int): String
    fun wsClose(id: String, code: Int, reason: String): Boolean

    fun writeFile(path: String, content: String): Boolean
    fun readFile(path: String): String
    fun deleteFile(path: String): Boolean
    fun listFiles(path: String): String
}
