package com.cyvador.bubbook.ui.home

import java.util.UUID

/** 用户自定义类型的计时会话。 */
data class LiveCustomSession(
    val customTypeId: String,
    val name: String,
    val icon: String,
    val color: String,
    val startMs: Long,
    /** 已累积秒数 */
    val durationSec: Int,
    val running: Boolean,
    val sourceTraceId: UUID? = null,
)
