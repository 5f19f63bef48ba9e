package com.cyvador.bubbook.ui.stats

/** 一天在时间轴上的 [startInclusive, endExclusive) 槽位。 */
data class StatsDaySpan(val epochDay: Long, val startInclusive: Long, val endExclusive: Long)
