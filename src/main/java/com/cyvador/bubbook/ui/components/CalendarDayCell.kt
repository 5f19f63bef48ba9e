package com.cyvador.bubbook.ui.components

import java.time.LocalDate

/**
 * 月历单日单元格：日期、是否属当月、是否可交互（区间内）。
 */
data class CalendarDayCell(
    val date: LocalDate,
    val inMonth: Boolean,
    val enabled: Boolean,
)
