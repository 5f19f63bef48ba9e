package com.cyvador.bubbook.ui.home

import java.util.UUID

/**
 * 哺乳会话：左右两侧分别累积的秒数。
 */
data class LiveBreastSession(
    val startMs: Long,
    val leftSeconds: Int,
    val rightSeconds: Int,
    val running: Boolean,
    val lastSide: String? = null,
    val sourceTraceId: UUID? = null,
    val note: String? = null,
)
