/*
 * Carries one parse result: recognition flag, optional baby name, parsed drafts and skip reasons,
 * with rangeLabel deriving the drafts' overall day span.
 */
package com.cyvador.bubbook.data.import_

data class PiyoParsed(
    val recognized: Boolean,
    val babyName: String?,
    val records: List<PiyoDraft>,
    val skipped: List<String>,   // 跳过原因
) {
    /**
     * 记录的日期范围标签：最早起点日在前，最晚终点日在后，以 en dash 相连；两者同一天时只给一个日期。
     * 无记录时为 null。
     */
    val rangeLabel: String?
        get() {
            if (records.isEmpty()) return null
            // Days use the first draft's zone, even if other drafts carry other zones.
            val zone = records.first().zone
            val minStart = records.minOf { it.start }
            val maxEnd = records.maxOf { it.time }
            val startDay = formatPiyoDay(minStart, zone)
            val endDay = formatPiyoDay(maxEnd, zone)
            return if (startDay == endDay) startDay else "$startDay–$endDay"
        }
}
