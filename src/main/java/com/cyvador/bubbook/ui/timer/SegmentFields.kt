/*
 * Immutable snapshot of one timed session that SegmentTimer reads and rewrites through copy;
 * elapsedSec excludes the stretch that is still running.
 */
package com.cyvador.bubbook.ui.timer

internal data class SegmentFields(
    val elapsedSec: Int = 0,
    val running: Boolean = false,
    val runningSinceMs: Long = 0L,
    val started: Boolean = false,
    val sessionBabyId: String? = null,
    val sessionStartedAtMs: Long = 0L,
    val keepOnClose: Boolean = false,
    val sessionTraceId: String? = null,
    val position: String? = null,
    val note: String? = null,
    val manualEndAtMs: Long = 0L,
) {
    /**
     * Both must hold, so a timer that never started is not kept even when keepOnClose is set.
     */
    fun shouldKeepSession(): Boolean = started && keepOnClose
}
