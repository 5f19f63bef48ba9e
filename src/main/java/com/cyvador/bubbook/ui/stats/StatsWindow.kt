/*
 * Describes which dates the stats cover and rejects inconsistent field combinations at
 * construction. Rolling ranges carry no dates, DAY carries only a past day, and CUSTOM carries
 * only a start and end.
 */
package com.cyvador.bubbook.ui.stats

import java.time.LocalDate

data class StatsWindow(
    val range: StatsRange = StatsRange.TODAY,
    val selectedDay: LocalDate? = null,
    val customStart: LocalDate? = null,
    val customEnd: LocalDate? = null,
) {
    init {
        when (range) {
            StatsRange.TODAY -> {
                check(selectedDay == null) { "滚动窗口不能带 selectedDay" }
                check(customStart == null && customEnd == null) { "滚动窗口不能带区间" }
            }

            StatsRange.DAY -> {
                val day = checkNotNull(selectedDay) { "DAY 必须有 selectedDay" }
                // Today fails this check, so a DAY window is always strictly in the past.
                check(day.isBefore(LocalDate.now())) {
                    "今天必须写成 TODAY，禁止 DAY(今天或未来)"
                }
                check(customStart == null && customEnd == null) { "选日不能带区间" }
            }

            StatsRange.CUSTOM -> {
                check(selectedDay == null) { "区间不能带 selectedDay" }
                val start = checkNotNull(customStart) { "区间必须有开始日" }
                val end = checkNotNull(customEnd) { "区间必须有结束日" }
                check(!end.isBefore(start)) { "结束日不能早于开始日" }
                // Equal ends would duplicate a single-day window, so CUSTOM spans at least two
                // days.
                check(start != end) { "单日请写成 TODAY 或 DAY" }
                // Unlike DAY, the end may be today.
                check(!end.isAfter(LocalDate.now())) { "不能选未来日期: $end" }
            }

            StatsRange.LAST_7,
            StatsRange.LAST_30,
            -> {
                check(selectedDay == null) { "滚动窗口不能带 selectedDay" }
                check(customStart == null && customEnd == null) { "滚动窗口不能带区间" }
            }
        }
    }
}
