package com.cyvador.bubbook.ui.home

import java.util.UUID

/** 散步计时会话。 */
data class LiveWalkSession(val startMs: Long, val durationSec: Int, val running: Boolean, val sourceTraceId: UUID? = null)
