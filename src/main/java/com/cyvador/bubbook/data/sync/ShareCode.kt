/*
 * Generates, cleans and parses the short share codes used to join, and wraps them in the app's QR
 * URI. qrPayload builds the URI that parseQrOrCode reads back. An accepted code is exactly LENGTH
 * characters, all from CHARSET. Parsing ignores case, whitespace and dashes, but qrPayload only
 * trims and uppercases.
 */
package com.cyvador.bubbook.data.sync

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.util.Locale
import kotlin.random.Random
import kotlin.random.asKotlinRandom

/** 分享码：33 字符 charset、8 位、二维码 URI。 */
object ShareCode {
    const val CHARSET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZ"
    const val LENGTH = 8
    const val QR_URI_PREFIX = "bubbook://join?code="

    /**
     * This is the default source for generate; tests can pass a seeded Random instead.
     */
    private val secureRandom = SecureRandom().asKotlinRandom()

    fun generate(random: Random = secureRandom): String =
        buildString(LENGTH) {
            repeat(LENGTH) {
                // nextInt(33) returns 0..32, so every position is uniform over CHARSET.
                append(CHARSET[random.nextInt(CHARSET.length)])
            }
        }

    fun normalize(input: String): String =
        input.trim().uppercase(Locale.ROOT)

    fun qrPayload(code: String): String {
        val normalized = normalize(code)
        // This throws IllegalArgumentException on invalid input. For example, "abcd-2345" fails
        // here because normalize keeps inner dashes.
        require(isValidNormalized(normalized)) { "分享码格式无效" }
        return "$QR_URI_PREFIX$normalized"
    }

    /** 解析纯分享码，或 `bubbook://`、`babydaily://`、http(s) 链接中的 code 参数。 */
    fun parseQrOrCode(raw: String): String? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null
        if (trimmed.contains("://")) {
            val uri = runCatching { URI(trimmed) }.getOrNull() ?: return null
            val scheme = uri.scheme?.lowercase(Locale.ROOT).orEmpty()
            val isAppScheme = scheme == "bubbook" || scheme == "babydaily"
            // App schemes must have the host join, but http(s) links pass on any host. A URI with
            // no host makes equals false, so it is rejected.
            if (isAppScheme && !uri.host.equals("join", ignoreCase = true)) return null
            if (!isAppScheme && scheme != "http" && scheme != "https") return null
            val codeParam = extractQueryParam(uri.rawQuery.orEmpty(), "code") ?: return null
            return normalizeValidOrNull(codeParam)
        }
        return normalizeValidOrNull(trimmed)
    }

    private fun normalizeValidOrNull(raw: String): String? {
        // For example, "abcd-2345" becomes "ABCD2345". Spaces that URLDecoder made from '+' are
        // dropped as well.
        val normalized = raw.uppercase(Locale.ROOT).filter { !it.isWhitespace() && it != '-' }
        return normalized.takeIf { isValidNormalized(it) }
    }

    private fun isValidNormalized(code: String): Boolean =
        code.length == LENGTH && code.all { it in CHARSET }

    private fun extractQueryParam(rawQuery: String, key: String): String? {
        if (rawQuery.isEmpty()) return null
        rawQuery.split('&').forEach { pair ->
            if (pair.isEmpty()) return@forEach
            val name = URLDecoder.decode(pair.substringBefore('='), StandardCharsets.UTF_8.name())
            if (name != key) return@forEach
            // The first pair with a matching key wins. A pair with no '=' gives an empty value,
            // which then fails validation.
            return URLDecoder.decode(pair.substringAfter('=', ""), StandardCharsets.UTF_8.name())
        }
        return null
    }
}
