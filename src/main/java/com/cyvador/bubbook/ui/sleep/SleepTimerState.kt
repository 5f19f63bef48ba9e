/*
 * Holds a sleep timer's state as a serializable immutable value whose defaults describe an idle,
 * unstarted timer.
 */
package com.cyvador.bubbook.ui.sleep

import kotlinx.serialization.Serializable

@Serializable
data class SleepTimerState(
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
    val manualEndAtMs: Long = 0L
) {
    /**
     * True only when a session has started and keepOnClose is set, so an unstarted timer is never
     * kept.
     */
    fun shouldKeepSession(): Boolean {
        return started && keepOnClose
    }
}
