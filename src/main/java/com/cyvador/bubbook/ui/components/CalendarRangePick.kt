/*
 * Holds the calendar's click-then-click range selection state as plain data.
 */
package com.cyvador.bubbook.ui.components

import java.time.LocalDate

/**
 * 单击-单击语义的选日器手势状态。
 *
 * [awaitingEnd] == true 为选完起点、等待点结束日的中间态：下一次点击视为结束日；
 * [awaitingEnd] == false 为完成态（含 start==end 的单日区间）。
 *
 * 纯状态，零 Compose 依赖。
 */
data class CalendarRangePick(
    val start: LocalDate,
    val end: LocalDate,
    val awaitingEnd: Boolean,
) {
    /**
     * Rejects any end date earlier than the start; a one-day range with equal dates is allowed.
     */
    init {
        check(!end.isBefore(start)) { "结束日不能早于开始日" }
    }
}
