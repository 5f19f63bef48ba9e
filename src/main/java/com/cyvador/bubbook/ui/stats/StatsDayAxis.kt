/*
 * Maps timestamps onto days via half-open spans; start and end read the first and last spans, so
 * spans must be non-empty.
 */
package com.cyvador.bubbook.ui.stats

/**
 * 把多日 [StatsDaySpan] 铺成一条跨天时间轴。
 *
 * [start] = 首日起，[end] = 末日止（不含）；
 * [epochDayAt] 把任一时刻落到它那一天，不在任何一天内时为 null。
 */
data class StatsDayAxis(val spans: List<StatsDaySpan>) {
    val start: Long get() = spans.first().startInclusive
    val end: Long get() = spans.last().endExclusive
    /**
     * The first matching span in list order wins.
     */
    fun epochDayAt(millis: Long): Long? =
        spans.firstOrNull { millis in it.startInclusive until it.endExclusive }?.epochDay
}
