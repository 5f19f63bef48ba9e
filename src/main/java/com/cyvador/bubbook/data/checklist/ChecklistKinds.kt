/*
 * Defines the schedule kinds a checklist item can have and checks which fields each kind needs.
 * scheduleProblem returns the first rule broken as text, or null when the fields are valid.
 * requireSchedule turns that text into an exception, and its entity overload reads the fields from
 * a ChecklistItemEntity. The single-value checks for hours, minutes and title throw through check.
 * syncLevel groups the kinds so callers can tell whether a change of kind moves between groups.
 */
package com.cyvador.bubbook.data.checklist

import java.time.LocalDate
import java.time.format.DateTimeParseException

object ChecklistKinds {
    const val DAILY = "daily"
    const val INTERVAL = "interval"
    const val INTERVAL_DAYS = "interval_days"
    const val WEEKLY = "weekly"
    const val MONTHLY = "monthly"

    /**
     * Only weekly and monthly count here; interval_days is excluded even though it also uses
     * scheduleDay.
     */
    fun isCalendar(kind: String) = kind == WEEKLY || kind == MONTHLY

    /**
     * daily→interval stays at level 1 and gives false, while weekly→interval_days goes from 2 to 3
     * and gives true; an unknown kind throws.
     */
    fun crossesSyncLevel(oldKind: String, newKind: String) =
        syncLevel(oldKind) != syncLevel(newKind)

    /**
     * 清单语义等级：1=每日钟点或按小时间隔，2=日历（每周/每月），3=按天间隔。
     */
    private fun syncLevel(kind: String) =
        when (kind) {
            DAILY, INTERVAL -> 1
            WEEKLY, MONTHLY -> 2
            INTERVAL_DAYS -> 3
            else -> error("未知清单调度: $kind")
        }

    /** kind 必须是已知的调度种类，否则抛出异常。 */
    fun requireKind(kind: String) {
        // The result is discarded; the call matters only for the throw on an unknown kind.
        syncLevel(kind)
    }

    const val MIN_HOURS = 1
    const val MAX_HOURS = 24
    const val MIN_DAYS = 2
    const val MAX_DAYS = 30
    const val MIN_DAILY_MINUTES = 0
    const val MAX_DAILY_MINUTES = 1439

    val WEEKDAYS = 1..7
    val MONTH_DAYS = 1..31
    const val MONTH_END_HINT_FROM = 29

    /** 「按天间隔」的开始日格式：YYYY-MM-DD */
    private val datePattern = Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")

    private fun isValidStartDate(date: String): Boolean {
        // The regex demands a four-digit year and a two-digit month and day, so "2024-1-5" fails
        // before parsing; a year of "0000" is also rejected here.
        if (!datePattern.matches(date) || date.startsWith("0000")) return false
        return try {
            // Parsing checks real calendar dates, so a string of the right shape such as
            // "2023-02-30" still returns false.
            LocalDate.parse(date)
            true
        } catch (e: DateTimeParseException) {
            false
        }
    }

    fun requireHours(hours: Int) {
        // Because this uses check, a failure throws IllegalStateException; 0 and 25 fail, while 1
        // and 24 pass.
        check(hours in MIN_HOURS..MAX_HOURS) { "间隔须在 $MIN_HOURS–$MAX_HOURS 小时: $hours" }
    }

    fun requireDailyMinutes(minutes: Int) {
        check(minutes in MIN_DAILY_MINUTES..MAX_DAILY_MINUTES) { "每日钟点须在 0–1439 分钟: $minutes" }
    }

    fun scheduleProblem(
        kind: String,
        dailyMinutes: Int?,
        intervalHours: Int?,
        scheduleDay: Int?,
        startDate: String? = null,
    ): String? {
        // This runs before the kind switch, so a start date on any other kind is reported, even
        // for an unknown kind.
        if (kind != INTERVAL_DAYS && startDate != null) {
            return "只有按天间隔事项能有开始日期"
        }
        when (kind) {
            INTERVAL -> {
                if (intervalHours == null) return "间隔事项必须有间隔小时"
                if (dailyMinutes != null) return "间隔事项不能有每日钟点"
                if (scheduleDay != null) return "间隔事项不能有周几或几号"
                if (intervalHours !in MIN_HOURS..MAX_HOURS) {
                    return "间隔须在 $MIN_HOURS–$MAX_HOURS 小时: $intervalHours"
                }
            }
            INTERVAL_DAYS, WEEKLY, MONTHLY -> {
                // The same scheduleDay means a weekday from 1 to 7, a day of the month from 1 to
                // 31, or a gap of 2 to 30 days; monthly with 31 passes, while interval_days with 1
                // fails.
                val dayRange = when (kind) {
                    WEEKLY -> WEEKDAYS
                    MONTHLY -> MONTH_DAYS
                    else -> MIN_DAYS..MAX_DAYS
                }
                if (dailyMinutes == null) return "$kind 事项必须有钟点"
                if (intervalHours != null) return "$kind 事项不能有间隔小时"
                if (scheduleDay == null) return "$kind 事项必须有调度日参数"
                if (scheduleDay !in dayRange) {
                    return "$kind 事项的日子越界: $scheduleDay"
                }
                if (dailyMinutes !in MIN_DAILY_MINUTES..MAX_DAILY_MINUTES) {
                    return "每日钟点须在 0–1439 分钟: $dailyMinutes"
                }
                // The start date is checked last, only after the minutes and the day are in range.
                if (kind == INTERVAL_DAYS && (startDate == null || !isValidStartDate(startDate))) {
                    return "按天间隔事项必须有有效的开始日期"
                }
            }
            DAILY -> {
                if (dailyMinutes == null) return "每日事项必须有钟点"
                if (intervalHours != null) return "每日事项不能有间隔小时"
                if (scheduleDay != null) return "每日事项不能有周几或几号"
                if (dailyMinutes !in MIN_DAILY_MINUTES..MAX_DAILY_MINUTES) {
                    return "每日钟点须在 0–1439 分钟: $dailyMinutes"
                }
            }
            else -> return "未知清单调度: $kind"
        }
        return null
    }

    fun requireSchedule(
        kind: String,
        dailyMinutes: Int?,
        intervalHours: Int?,
        scheduleDay: Int?,
        startDate: String? = null,
    ) {
        scheduleProblem(kind, dailyMinutes, intervalHours, scheduleDay, startDate)?.let { error(it) }
    }

    fun requireSchedule(item: ChecklistItemEntity) {
        requireSchedule(
            item.scheduleKind,
            item.dailyMinutes,
            item.intervalHours,
            item.scheduleDay,
            item.startDate,
        )
    }

    fun requireTitle(title: String): String {
        val trimmed = title.trim()
        // Trimming comes first, so a title of only spaces fails; callers get back the trimmed
        // text.
        check(trimmed.isNotEmpty()) { "请填写事项标题" }
        return trimmed
    }

    fun formatDailyMinutes(minutes: Int): String {
        requireDailyMinutes(minutes)
        // 545 formats as "09:05"; out-of-range minutes throw before any formatting.
        return "%02d:%02d".format(minutes / 60, minutes % 60)
    }
}
