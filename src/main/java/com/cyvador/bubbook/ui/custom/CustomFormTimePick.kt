package com.cyvador.bubbook.ui.custom

/** 时间字段选完后的回写 */
data class CustomFormTimePick(
    val timeMillis: Long,
    val savedTimerStart: Long,
    val savedTimerEnd: Long,
    val savedTimerSec: Int,
    val endBeforeStart: Boolean = false,
    val liveStartMs: Long? = null,
    val liveWindow: Pair<Long, Long>? = null,
)
