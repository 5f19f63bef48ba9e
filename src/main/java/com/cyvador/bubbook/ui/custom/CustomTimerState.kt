/*
 * Serializable snapshot of a custom-activity timer, holding elapsed seconds, whether it runs and
 * since when, the session's baby, start time and trace, and the chosen activity's display fields;
 * every field has a default.
 */
package com.cyvador.bubbook.ui.custom

import kotlinx.serialization.Serializable

/** 自定义行为计时器持久化结构。 */
@Serializable
data class CustomTimerState(
    val elapsedSec: Int = 0,
    val running: Boolean = false,
    val runningSinceMs: Long = 0L,
    /** 计时器是否开始过。 */
    val started: Boolean = false,
    /** 本次会话开始时所属宝宝。 */
    val sessionBabyId: String? = null,
    /** 本次计时第一次开始的毫秒时间。 */
    val sessionStartedAtMs: Long = 0L,
    /** 关页面时保留已开始的会话。 */
    val keepOnClose: Boolean = false,
    /** 本次会话的 traceId。 */
    val sessionTraceId: String? = null,
    val customTypeId: String = "",
    val name: String = "",
    val icon: String = "",
    val color: String = "",
    val tag: String? = null,
    val note: String = "",
    val photoPath: String = "",
    val lastPausedAtMs: Long = 0L,
) {
    /**
     * True only when the timer has been started and keepOnClose is set, so started=true with
     * keepOnClose=false gives false.
     */
    fun shouldKeepSession(): Boolean = started && keepOnClose
}
