/*
 * Turns exceptions into short text for the user. safeErrorMessage redacts bearer tokens and cuts a
 * raw or RestException message to its first line of at most 180 characters. parentError logs
 * through AppLog and keeps the message only if isParentWritten accepts it; otherwise it returns
 * the fallback, which the Context overload reads from a string resource.
 */
package com.cyvador.bubbook.data

import android.content.Context
import androidx.annotation.StringRes
import com.cyvador.bubbook.data.diagnostics.AppLog
import io.github.jan.supabase.exceptions.RestException

/**
 * Matches "Bearer" in any letter case plus the token's URL-safe and base64 characters, so the
 * whole token is replaced.
 */
private val BEARER = Regex("""\bBearer\s+[A-Za-z0-9._~+/=\-]+""", RegexOption.IGNORE_CASE)

fun redactSecrets(raw: String): String = raw.replace(BEARER, "Bearer ***")

/** Extracts the human-readable part of a (possibly RestException) error for UI display.
 *  Only the leading non-blank line is taken, with bearer tokens redacted and URL/header detail cut off. */
fun safeErrorMessage(error: Exception): String {
    // A blank RestException error falls back to the exception message, and a null message becomes
    // empty.
    val raw = if (error is RestException) error.error.ifBlank { error.message.orEmpty() }
    else error.message.orEmpty()
    val diagnostic = redactSecrets(raw).lineSequence()
        .firstOrNull { it.isNotBlank() }
        ?.substringBefore(" URL:")
        ?.substringBefore(" Headers:")
        ?.trim()
        .orEmpty()
    // Example: a 200-character line becomes its first 180 characters plus an ellipsis.
    return diagnostic.take(180).let { if (diagnostic.length > 180) "$it…" else it }
}

/**
 * 写一行本地日志，并把可以直接给家长看的文案还给调用方：异常消息合格就用它，否则用 [fallback]。
 */
internal fun parentError(tag: String, what: String, e: Throwable, fallback: String): String {
    AppLog.e(tag, what, e)
    return textForParent(e.message, fallback)
}

/**
 * 判定一段错误文案能不能直接给家长看。
 *
 * 去掉首尾空白后须非空、短于 49 个字符，不含换行、URL、"Exception" 和 Bearer，
 * 并且至少带一个汉字；不合格一律回退到 [fallback]。
 */
internal fun textForParent(message: String?, fallback: String): String {
    val raw = message?.trim().orEmpty()
    return if (isParentWritten(raw)) raw else fallback
}

private fun isParentWritten(raw: String): Boolean {
    // Example: a 48-character message passes this check, but one of 49 characters fails.
    if (raw.isEmpty() || raw.length >= 49) return false
    if ('\n' in raw || '\r' in raw ||
        "://" in raw || raw.contains("http", ignoreCase = true) ||
        "Exception" in raw || raw.contains("Bearer", ignoreCase = true)
    ) return false
    // At least one CJK Unified Ideograph (U+4E00 to U+9FFF) is required, so an English-only
    // message always falls back.
    return raw.any { it.code in 0x4E00..0x9FFF }
}

fun Context.parentError(tag: String, what: String, e: Throwable, @StringRes fallbackRes: Int): String =
    parentError(tag, what, e, getString(fallbackRes))
