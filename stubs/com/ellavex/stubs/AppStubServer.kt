// Stands in for the app's servers (discovery, config API, QuickJS scripts, update check and APK, diagnostic upload):
// one HTTP server on 127.0.0.1 serving the files of a folder.
package com.ellavex.stubs

import com.ellavex.shell.config.ConfigResolver
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * GET serves root/<path> (404 when missing) with its length; a file named `*.enc.json` is answered as
 * {"nonce","ciphertext"} (Base64, AES-256-GCM, key = ConfigResolver.keyFromUrl(the URL asked on)).
 * POST stores (path, body) in [posts] and answers 200.
 */
class AppStubServer(val root: File, private val fixedPort: Int = 0) {
    private lateinit var server: HttpServer
    private lateinit var executor: ExecutorService
    val posts = CopyOnWriteArrayList<Pair<String, String>>()
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun url(path: String): String = "$baseUrl/${path.removePrefix("/")}"

    fun start(): AppStubServer {
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), fixedPort), 0)
        executor = Executors.newCachedThreadPool { r -> Thread(r, "app-stub-server").apply { isDaemon = true } }
        server.executor = executor
        server.createContext("/") { ex -> ex.use { handle(it) } }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/")
        if (ex.requestMethod == "POST") {
            posts.add(path to ex.requestBody.readBytes().toString(Charsets.UTF_8))
            reply(ex, 200, "{\"ok\":true}".toByteArray(), "application/json")
            return
        }
        val file = File(root, path)
        if (path.isEmpty() || !file.isFile) {
            reply(ex, 404, "not found".toByteArray(), "text/plain")
            return
        }
        var body = file.readBytes()
        if (file.name.endsWith(".enc.json")) body = encrypt(body, baseUrl + ex.requestURI.toString())
        val type = when (file.extension) {
            "html", "htm" -> "text/html; charset=utf-8"
            "json" -> "application/json"
            "js" -> "application/javascript"
            "apk" -> "application/vnd.android.package-archive"
            else -> "application/octet-stream"
        }
        reply(ex, 200, body, type)
    }

    private fun encrypt(plain: ByteArray, askedUrl: String): ByteArray {
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(ConfigResolver.keyFromUrl(askedUrl), "AES"), GCMParameterSpec(128, nonce))
        val b64 = Base64.getEncoder()
        return "{\"nonce\":\"${b64.encodeToString(nonce)}\",\"ciphertext\":\"${b64.encodeToString(cipher.doFinal(plain))}\"}"
            .toByteArray()
    }

    private fun reply(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        if (ex.requestMethod == "HEAD") {
            ex.sendResponseHeaders(code, -1)
        } else {
            ex.sendResponseHeaders(code, body.size.toLong())
            ex.responseBody.write(body)
        }
    }
}
