package com.ellavex.shell.network.tunnel

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 加密原语集合：HKDF-SHA256（RFC 5869）、HMAC-SHA256 auth、AES-256-GCM 帧加密。
 *
 * 全部用 JDK 标准库（[Cipher]/[Mac]/[java.security.SecureRandom]）实现：
 *
 * - HKDF: RFC 5869 SHA-256, IKM=PSK, salt=handshakeSalt, info="ellavex-tunnel-v1",
 *   L=32。
 * - AES-GCM: nonce 12B + AAD = 1 字节方向 tag (0x01 client→server / 0x02 server→client)，
 *   TAG 16B 拼到密文尾。
 * - Frame: `[12B nonce][ciphertext+tag]`。
 */
internal object TunnelCrypto {
    private val rng = SecureRandom()

    /** RFC 5869 HKDF-SHA256 派生 32B session key。 */
    fun deriveSessionKey(psk: ByteArray, salt: ByteArray): ByteArray {
        val info = HKDF_INFO.toByteArray(Charsets.UTF_8)
        return hkdfSha256(psk, salt, info, SESSION_KEY_LEN)
    }

    /** auth = HMAC-SHA-256(PSK, salt)。32B。 */
    fun computeAuth(psk: ByteArray, salt: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(psk, "HmacSHA256"))
        }
        return mac.doFinal(salt)
    }

    /** 生成 [n] 字节密码学随机数。 */
    fun randomBytes(n: Int): ByteArray = ByteArray(n).also { rng.nextBytes(it) }

    /**
     * 用 [sessionKey] 把明文 [plaintext] 加密成 `[12B nonce][ciphertext+tag]`。
     * AAD 携 1 字节方向 tag [dir]。
     *
     * 每次调用生成新的 12B 随机 nonce。
     */
    fun seal(sessionKey: ByteArray, dir: Byte, plaintext: ByteArray): ByteArray {
        // A new random 12-byte nonce per frame; GCM loses both secrecy and integrity if a nonce
        // repeats under one key.
        val nonce = randomBytes(NONCE_LEN)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(
                Cipher.ENCRYPT_MODE,
                SecretKeySpec(sessionKey, "AES"),
                GCMParameterSpec(TAG_BITS, nonce),
            )
            // The direction byte is authenticated but never sent, so a frame sealed for one
            // direction fails to open as the other.
            updateAAD(byteArrayOf(dir))
        }
        val ct = cipher.doFinal(plaintext)
        // Frame size is plaintext plus 28 bytes, e.g. 100 bytes of plaintext gives a 128-byte
        // frame.
        return nonce + ct
    }

    /**
     * 用 [sessionKey] 解析 `[12B nonce][ciphertext+tag]`，校验 AAD [dir]。任何
     * GCM tag 校验失败都会抛 [javax.crypto.AEADBadTagException] —— 调用方应捕获
     * 视为帧损坏。
     */
    fun open(sessionKey: ByteArray, dir: Byte, frame: ByteArray): ByteArray {
        // 28 bytes is nonce plus tag, which is the size of a frame with an empty plaintext.
        require(frame.size >= NONCE_LEN + 16) { "frame too short" }
        val nonce = frame.copyOfRange(0, NONCE_LEN)
        val ct = frame.copyOfRange(NONCE_LEN, frame.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(sessionKey, "AES"),
                GCMParameterSpec(TAG_BITS, nonce),
            )
            updateAAD(byteArrayOf(dir))
        }
        return cipher.doFinal(ct)
    }

    /** HKDF-Extract + Expand（RFC 5869 SHA-256），输出 [length] 字节。
     *  32B 输出只需 1 个 Expand block。 */
    private fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        // Extract: PRK = HMAC-SHA-256(salt, IKM)
        mac.init(SecretKeySpec(salt, "HmacSHA256"))
        val prk = mac.doFinal(ikm)
        // Expand: 每个 Ti = HMAC-SHA-256(PRK, Ti-1 || info || i)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        val out = ByteArray(length)
        var t = ByteArray(0)
        var pos = 0
        var i = 1
        // For the 32-byte session key one HMAC-SHA256 block suffices, so the loop runs once with i
        // = 1.
        while (pos < length) {
            mac.update(t)
            mac.update(info)
            // The block counter is a single byte and starts at 1, not 0.
            mac.update(i.toByte())
            t = mac.doFinal()
            val take = minOf(t.size, length - pos)
            System.arraycopy(t, 0, out, pos, take)
            pos += take
            i++
        }
        return out
    }

    fun toHex(b: ByteArray): String {
        val sb = StringBuilder(b.size * 2)
        // Negative bytes still print as two digits, e.g. 0xFF becomes "ff".
        for (x in b) sb.append("%02x".format(x))
        return sb.toString()
    }

    // HKDF info / nonce / GCM tag 长度 / 方向 tag。
    const val HKDF_INFO = "ellavex-tunnel-v1"
    const val SESSION_KEY_LEN = 32
    const val NONCE_LEN = 12
    const val TAG_BITS = 128
    const val DIR_CLIENT_TO_SERVER: Byte = 0x01
    const val DIR_SERVER_TO_CLIENT: Byte = 0x02
    // 32 字节 salt 长。
    const val SALT_LEN = 32
}
