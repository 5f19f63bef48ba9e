/*
 * Day words for record dates: today, yesterday, or a month-day (with the year when it differs),
 * and the same label followed by the weekday.
 */
package com.cyvador.bubbook.ui.record

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.i18n.UiCopy
import java.time.DayOfWeek
import java.time.LocalDate

/** 今天 / 昨天 / 几月几日（跨年带年份）。 */
fun dayLabel(day: LocalDate, today: LocalDate, copy: UiCopy): String = when {
    day == today -> copy(R.string.common_today)
    day == today.minusDays(1) -> copy(R.string.form_day_yesterday)
    day.year == today.year -> copy(R.string.date_month_day, day.monthValue, day.dayOfMonth)
    else -> copy(R.string.date_year_month_day, day.year, day.monthValue, day.dayOfMonth)
}

/** 日期标签后接星期。 */
fun dayWithWeekday(label: String, day: LocalDate, copy: UiCopy): String =
    copy(R.string.date_with_weekday, label, copy(weekdayText(day.dayOfWeek)))

private fun weekdayText(d: DayOfWeek): Int = when (d) {
    DayOfWeek.MONDAY -> R.string.weekday_mon
    DayOfWeek.TUESDAY -> R.string.weekday_tue
    DayOfWeek.WEDNESDAY -> R.string.weekday_wed
    DayOfWeek.THURSDAY -> R.string.weekday_thu
    DayOfWeek.FRIDAY -> R.string.weekday_fri
    DayOfWeek.SATURDAY -> R.string.weekday_sat
    DayOfWeek.SUNDAY -> R.string.weekday_sun
}
