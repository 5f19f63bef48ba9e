/*
 * SHA-256 helpers of the self-update: lower-case hex of a stream or a digest, the hex shape check,
 * and the served APK's version header check.
 */
package com.cyvador.bubbook.data.update

import java.io.InputStream
import java.security.MessageDigest

private val SHA256_HEX = Regex("^[0-9a-f]{64}$")

fun InputStream.sha256Hex(): String {
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(64 * 1024)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
    }
    return digest.digest().digestToHex()
}

fun ByteArray.digestToHex(): String = joinToString("") { "%02x".format(it) }

fun String.isSha256Hex(): Boolean = SHA256_HEX.matches(this)

/** The served APK's version header, when sent, must name the release being downloaded. */
fun checkServedVersion(header: String?, versionCode: Int) {
    if (header == null) return
    check(header.trim().toIntOrNull() == versionCode) { "安装包版本与发布信息不一致" }
}

@JvmName("sha256HexOf")
fun sha256Hex(input: InputStream): String = input.sha256Hex()
