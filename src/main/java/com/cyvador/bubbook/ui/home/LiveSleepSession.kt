package com.cyvador.bubbook.ui.home

import java.util.UUID

/** 睡眠计时会话。 */
data class LiveSleepSession(val startMs: Long, val durationSec: Int, val running: Boolean, val sourceTraceId: UUID? = null)
