package com.cyvador.bubbook.ui.walk

import kotlinx.serialization.Serializable

/**
 * 散步计时器的可序列化状态，与共用 [com.cyvador.bubbook.ui.timer.SegmentTimer] 的字段互相转换。
 */
@Serializable
data class WalkTimerState(
    val elapsedSec: Int = 0,
    val running: Boolean = false,
    val runningSinceMs: Long = 0,
    val started: Boolean = false,
    val sessionBabyId: String? = null,
    val sessionStartedAtMs: Long = 0,
    val keepOnClose: Boolean = false,
    val sessionTraceId: String? = null,
    val note: String? = null,
    val manualEndAtMs: Long = 0,
) {
    /** 已开始且关闭时要求保留的会话。 */
    fun shouldKeepSession(): Boolean = started && keepOnClose
}
