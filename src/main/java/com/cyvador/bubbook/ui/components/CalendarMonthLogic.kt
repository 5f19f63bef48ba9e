/*
 * Provides pure calendar logic for a month picker. It builds a fixed Sunday-first 42-cell grid
 * with in-month and in-range flags, checks whether paging reaches the allowed range, clamps dates
 * into it, and drives a two-tap range pick. After opening or completing a pick, awaitingEnd is
 * false. The next tap starts a one-day range waiting for its end, and the tap after that orders
 * the two dates. The range checks that take minDate and maxDate require minDate not after maxDate.
 */
package com.cyvador.bubbook.ui.components

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.i18n.UiCopy
import java.time.LocalDate
import java.time.YearMonth

/**
 * 月历网格/区间/文案纯逻辑（与 Compose 解耦）。
 */
internal object CalendarMonthLogic {

    /** 网格固定 42 格（6 行 × 7 列）。 */
    const val CELL_COUNT = 42

    /** 周日起始列头 res ID（与 [monthCells] 列号一一对应）。 */
    val WEEKDAY_RES: List<Int> = listOf(
        R.string.weekday_sun,
        R.string.weekday_mon,
        R.string.weekday_tue,
        R.string.weekday_wed,
        R.string.weekday_thu,
        R.string.weekday_fri,
        R.string.weekday_sat,
    )

    /** 年月头文案（经 [UiCopy] 本地化）。 */
    fun yearMonthLabel(yearMonth: YearMonth, copy: UiCopy): String =
        copy(R.string.date_year_month, yearMonth.year, yearMonth.monthValue)

    // ---------- 区间交互 ----------

    /**
     * 打开区间选择器时的初始回合状态：以单日 [day] 作为起止，不等待终点。
     */
    fun calendarRangeOpened(day: LocalDate): CalendarRangePick =
        CalendarRangePick(day, day, awaitingEnd = false)

    /** 打开区间选择器时的初始回合状态。 */
    fun calendarRangeOpened(start: LocalDate, end: LocalDate): CalendarRangePick =
        CalendarRangePick(start, end, awaitingEnd = false)

    /** 区间点击下一步。 */
    fun calendarRangeAfterTap(current: CalendarRangePick, day: LocalDate): CalendarRangePick =
        if (!current.awaitingEnd) {
            // The first tap always starts a new one-day range and discards any wider range that
            // was selected before.
            CalendarRangePick(start = day, end = day, awaitingEnd = true)
        } else {
            // Tapping the 10th and then the 5th gives 5..10. Tapping the same day twice takes the
            // else branch and gives a one-day range.
            val a = day
            val b = current.start
            if (a.isBefore(b)) CalendarRangePick(a, b, false)
            else CalendarRangePick(b, a, false)
        }

    /**
     * 切月约束校验：目标月须与 [minDate]～[maxDate] 有交集。
     */
    fun canShiftMonth(from: YearMonth, deltaMonths: Long, minDate: LocalDate, maxDate: LocalDate): Boolean {
        require(!minDate.isAfter(maxDate)) { "minDate 不能晚于 maxDate" }
        require(deltaMonths != 0L) { "deltaMonths 不能为 0" }
        // For example, from March with delta -1 and minDate March 15, February ends before
        // minDate, so the shift is refused.
        val target = from.plusMonths(deltaMonths)
        // 月份 ≥ minDate 所在月
        if (target.atEndOfMonth().isBefore(minDate)) return false
        // 月份 ≤ maxDate 所在月
        if (target.atDay(1).isAfter(maxDate)) return false
        return true
    }

    /** 生成 [yearMonth] 的 42 格月历（周日起始），标记是否属当月及是否在区间内可选。 */
    fun monthCells(yearMonth: YearMonth, minDate: LocalDate, maxDate: LocalDate): List<CalendarDayCell> {
        require(!minDate.isAfter(maxDate)) { "minDate 不能晚于 maxDate" }
        val first = yearMonth.atDay(1)
        // A month that starts on Wednesday (value 3) gets 3 leading days from the previous month,
        // while a Sunday start (7 % 7 = 0) begins on the 1st. At most 6 leading days plus 31 days
        // fit in 42 cells.
        val firstDow = first.dayOfWeek.value % 7 // 1(Mon)..7(Sun) -> 1..6, Sun->0
        val gridStart = first.minusDays(firstDow.toLong())
        return List(CELL_COUNT) { i ->
            val d = gridStart.plusDays(i.toLong())
            val inMonth = YearMonth.from(d) == yearMonth
            // Leading and trailing days from other months are never enabled, even when they fall
            // inside the range.
            val enabled = inMonth && !d.isBefore(minDate) && !d.isAfter(maxDate)
            CalendarDayCell(date = d, inMonth = inMonth, enabled = enabled)
        }
    }

    /**
     * 把 [date] 钳位到 [minDate]～[maxDate]。
     */
    fun clampDate(date: LocalDate, minDate: LocalDate, maxDate: LocalDate): LocalDate {
        require(!minDate.isAfter(maxDate)) { "minDate 不能晚于 maxDate" }
        return when {
            // Because minDate is not after maxDate, at most one of these two branches can match.
            date.isBefore(minDate) -> minDate
            date.isAfter(maxDate) -> maxDate
            else -> date
        }
    }
}
