/*
 * Runs token refreshes through one mutex, so concurrent callers holding the same stale session
 * cause only one refresh. refreshIfStale refreshes when expiry falls within skewMs or a refresh is
 * forced. refreshOnUnauthorized refreshes after a request is rejected.
 */
package com.cyvador.bubbook.data.auth

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SessionRefreshGate(
    private val skewMs: Long = 90_000L,
) {
    private val mutex = Mutex()

    suspend fun <S> refreshIfStale(
        initial: S,
        readCurrent: () -> S?,
        expiresAtMs: (S) -> Long,
        nowMs: () -> Long = System::currentTimeMillis,
        forceRefresh: () -> Boolean = { false },
        onRefreshing: (remainingMs: Long) -> Unit = {},
        doRefresh: suspend () -> Unit,
    ): S {
        // This fast path takes no lock. For example, with expiry 200,000 ms away and the default
        // 90,000 ms skew, initial is returned unchanged.
        if (!forceRefresh() && expiresAtMs(initial) - nowMs() > skewMs) return initial
        return mutex.withLock {
            // Re-check under the lock: another caller may already have refreshed.
            val current = readCurrent() ?: initial
            val remaining = expiresAtMs(current) - nowMs()
            if (forceRefresh() || remaining <= skewMs) {
                onRefreshing(remaining)
                doRefresh()
                // Throws IllegalStateException if the refresh left no session.
                readCurrent() ?: error("刷新后没有会话")
            } else {
                current
            }
        }
    }

    suspend fun <S> refreshOnUnauthorized(
        staleToken: String?,
        readCurrent: () -> S?,
        accessTokenOf: (S) -> String,
        doRefresh: suspend () -> Unit,
    ) {
        mutex.withLock {
            // Refresh only if the rejected token is still the current one.
            val current = readCurrent()
            // A null token or a missing session always refreshes. A different current token means
            // another caller already refreshed.
            if (staleToken == null || current == null || accessTokenOf(current) == staleToken) {
                doRefresh()
            }
        }
    }
}
