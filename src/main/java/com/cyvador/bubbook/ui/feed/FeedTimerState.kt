/*
 * Serializable snapshot of a two-sided feeding timer: seconds accumulated per side, which side is
 * running and since when, the session's identity, and whether the session should persist.
 */
package com.cyvador.bubbook.ui.feed

import com.cyvador.bubbook.ui.record.FeedSide
import kotlinx.serialization.Serializable

@Serializable
data class FeedTimerState(
    val leftSeconds: Int = 0,
    val rightSeconds: Int = 0,
    val runningSide: FeedSide? = null,
    val runningSinceMs: Long = 0L,
    val started: Boolean = false,
    val sessionBabyId: String? = null,
    val sessionStartedAtMs: Long = 0L,
    val lastSide: FeedSide? = null,
    val keepOnClose: Boolean = false,
    val sessionTraceId: String? = null,
    val note: String? = null,
) {
    /**
     * True only when a session has started and keepOnClose is also set.
     */
    fun shouldKeepSession(): Boolean = started && keepOnClose
}
