/*
 * Classifies sync failures by joining the messages of an exception and its causes into one
 * lowercased string and matching known substrings. humanizeSyncError turns that text into a string
 * resource, while isTransientAuthError and isNetworkSyncFailure give yes/no answers from the same
 * text and the same network matcher.
 */
package com.cyvador.bubbook.data.sync

import androidx.annotation.StringRes
import com.cyvador.bubbook.R
import io.github.jan.supabase.exceptions.RestException
import java.util.Locale

@StringRes
fun humanizeSyncError(e: Exception): Int {
    val lower = failureText(e).lowercase(Locale.ROOT)
    // Order settles overlaps: a 401 RestException whose message contains "timeout" gets the
    // network string, not the auth one.
    return when {
        isNetworkSyncError(lower) -> R.string.sync_error_network
        isAuthExpiredSyncError(e, lower) -> R.string.sync_error_auth
        lower.contains("row-level security") || lower.contains("violates row-level security") ->
            R.string.sync_error_rls
        else -> R.string.sync_error_failed
    }
}

fun isTransientAuthError(e: Exception): Boolean {
    // A 401 status returns true before any text is read, so it wins even when the messages look
    // like a network failure.
    if (e is RestException && e.statusCode == 401) return true
    val lower = failureText(e).lowercase(Locale.ROOT)
    // Network wording vetoes the text-based auth matches: "unauthorized: connection reset" returns
    // false.
    if (isNetworkSyncError(lower)) return false
    return lower.contains("jwt expired") ||
        lower.contains("invalid jwt") ||
        lower.contains("unauthorized")
}

fun isNetworkSyncFailure(e: Exception): Boolean {
    val lower = failureText(e).lowercase(Locale.ROOT)
    return isNetworkSyncError(lower)
}

/**
 * Walks at most 8 throwables (the exception and up to seven causes) and skips null or blank
 * messages; the result is empty when none has text.
 */
internal fun failureText(e: Throwable): String =
    generateSequence(e) { it.cause }
        .take(8)
        .mapNotNull { it.message?.takeIf(String::isNotBlank) }
        .joinToString("\n")

/**
 * Input must already be lowercased; plain substring tests, so "ssl" or "network" anywhere in the
 * text counts.
 */
internal fun isNetworkSyncError(lower: String): Boolean =
    lower.contains("network") ||
        lower.contains("unable to resolve") ||
        lower.contains("failed to connect") ||
        lower.contains("timeout") ||
        lower.contains("unknownhost") ||
        lower.contains("end of stream") ||
        lower.contains("connection reset") ||
        lower.contains("connection closed") ||
        lower.contains("connection abort") ||
        lower.contains("broken pipe") ||
        lower.contains("stream was reset") ||
        lower.contains("ssl") ||
        lower.contains("certificate") ||
        lower.contains("handshake")

private fun isAuthExpiredSyncError(e: Exception, lower: String): Boolean =
    (e is RestException && e.statusCode == 401) ||
        lower.contains("jwt expired") ||
        lower.contains("invalid jwt") ||
        lower.contains("not authenticated") ||
        lower.contains("unauthorized") ||
        lower.contains("invalid_grant")
