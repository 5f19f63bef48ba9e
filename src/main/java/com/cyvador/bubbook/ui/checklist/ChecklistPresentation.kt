/*
 * Turns stored checklist items into display rows and the home-page card state, writing nothing
 * back. rowsOf sends each item through rowOf, which asks ChecklistNextFire whether the item is
 * complete and when it is due. From that it works out the overdue flag, home visibility, schedule
 * text and subtitle, then the rows are sorted with rowOrder. homeCard and homeSubtitle then work
 * from those rows. Text comes from string resources through UiCopy, and clock minutes are
 * formatted by ChecklistKinds. A missing schedule field, an unknown kind or an out-of-range
 * weekday throws instead of rendering.
 */
package com.cyvador.bubbook.ui.checklist

import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.checklist.ChecklistItemEntity
import com.cyvador.bubbook.data.checklist.ChecklistKinds
import com.cyvador.bubbook.data.checklist.ChecklistNextFire
import com.cyvador.bubbook.ui.i18n.UiCopy
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.ranges.coerceAtLeast

/**
 * 清单在首页与清单页共用的展示换算。
 *
 * 本对象只做**纯展示换算**，不写库、无副作用。时间口径走 [ChecklistNextFire]，
 * 文案走 [UiCopy] 解析。
 */
object ChecklistPresentation {

    /** 首页清单卡最多铺开几行待办，其余只计数。 */
    const val HOME_PENDING_LIMIT = 2

    /**
     * Formats the due instant's local time for the "today at" subtitle of daily items and of
     * calendar items due today.
     */
    private val HM: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

    /**
     * 展示行的排序：未完成在已完成之前；过点未响在正常待办之前；
     * 再按 sortAt（越早越靠前）；最后按标题稳定兜底。
     */
    internal val rowOrder: Comparator<ChecklistRowUi> =
        compareBy<ChecklistRowUi>(
            { it.completed },
            { !it.overdue },
            { it.sortAt },
            { it.title },
        )

    /**
     * Every row is computed against the same nowMillis and zone. In rowOrder, false sorts before
     * true, so incomplete rows come first, and overdue rows come first among those.
     */
    fun rowsOf(items: List<ChecklistItemEntity>, nowMillis: Long, zone: ZoneId, copy: UiCopy): List<ChecklistRowUi> =
        items.map { rowOf(it, nowMillis, zone, copy) }.sortedWith(rowOrder)

    /**
     * 首页清单卡的可见态：无行为 Empty；没有首页可见行为 AllDone；
     * 否则为 Pending，并记下超出 [HOME_PENDING_LIMIT] 的行数。
     */
    fun homeCard(rows: List<ChecklistRowUi>): HomeChecklistCardUi {
        if (rows.isEmpty()) return HomeChecklistCardUi(HomeChecklistKind.Empty)
        // When rows come from rowsOf, pending keeps rowOrder, so the rows that are overdue or due
        // soonest come first.
        val pending = rows.filter { it.homeVisible }
        if (pending.isEmpty()) return HomeChecklistCardUi(HomeChecklistKind.AllDone)
        // The last argument counts rows beyond the limit. For example, 5 visible rows with a limit
        // of 2 give 3, while 1 row gives -1, which is raised to 0.
        return HomeChecklistCardUi(
            HomeChecklistKind.Pending,
            pending.size,
            pending,
            (pending.size - HOME_PENDING_LIMIT).coerceAtLeast(0),
        )
    }

    /**
     * 首页待办一行的副标题。
     *
     * 间隔类事项只留「 · 」之前的前段，不露后面的调度规则。
     */
    fun homeSubtitle(row: ChecklistRowUi): String {
        // Callers should pass only homeVisible rows, which are never completed. A completed row
        // throws IllegalStateException here.
        check(!row.completed) { "首页待办卡不应出现已完成行" }
        // 过点未响行直接用整句副标题
        if (row.overdue) return row.subtitle
        // Interval subtitles read "remaining · rule" and interval_days subtitles read "due day ·
        // rule", so cutting at the first separator keeps only the left part.
        if (row.scheduleKind == "interval" || row.scheduleKind == "interval_days") {
            val cut = row.subtitle.indexOf(" · ")
            // cut > 0 skips the trim when the separator is missing (-1) or when it starts the
            // string.
            if (cut > 0) return row.subtitle.substring(0, cut)
        }
        return row.subtitle
    }

    fun rowOf(item: ChecklistItemEntity, nowMillis: Long, zone: ZoneId, copy: UiCopy): ChecklistRowUi {
        ChecklistKinds.requireSchedule(item)
        val completed = ChecklistNextFire.isCompletedThisCycle(item, nowMillis, zone)
        // dueAt feeds the overdue test (dueAt <= now), home visibility by local date, sortAt and
        // the subtitle. For example, an interval_days item due tomorrow stays off the home card
        // today, while an interval item due tomorrow still shows.
        val dueAt = ChecklistNextFire.dueAt(item, nowMillis, zone)
        // 过点未响 = 本次已到点可还没完成。
        val overdue = !completed && dueAt <= nowMillis
        // 未完成时：非日历类且非按天间隔的总露在首页；其余要到了到期日当天才露。
        val homeVisible = !completed && (
            (!ChecklistKinds.isCalendar(item.scheduleKind) && item.scheduleKind != "interval_days") ||
                ChecklistNextFire.localDate(nowMillis, zone) >= ChecklistNextFire.localDate(dueAt, zone)
            )
        // Computed once and used both as the row's scheduleText and inside the subtitle, so the
        // two always match.
        val scheduleText = scheduleText(item, copy)
        return ChecklistRowUi(
            id = item.id,
            title = item.title,
            completed = completed,
            overdue = overdue,
            homeVisible = homeVisible,
            sortAt = dueAt,
            scheduleKind = item.scheduleKind,
            scheduleText = scheduleText,
            subtitle = subtitle(item, completed, overdue, dueAt, nowMillis, zone, scheduleText, copy),
            note = item.note.trim(),
        )
    }

    /**
     * 调度规则的常规文案（与状态无关）——「每周三 · 09:00」「隔 5 小时」。
     */
    private fun scheduleText(item: ChecklistItemEntity, copy: UiCopy): String {
        // Each branch requires that kind's own fields through checkNotNull, which throws
        // IllegalStateException with the given message when a field is null.
        return when (item.scheduleKind) {
            "daily" -> {
                val dailyRef = checkNotNull(item.dailyMinutes) { "每日事项必须有钟点" }
                copy.invoke(R.string.checklist_schedule_daily, ChecklistKinds.formatDailyMinutes(dailyRef))
            }
            "weekly" -> {
                val weekRef = checkNotNull(item.scheduleDay) { "每周事项必须有周几" }
                val dayRef = checkNotNull(item.dailyMinutes) { "每周事项必须有钟点" }
                // The weekday number is turned into a resource id, then into text, before it is
                // put into the weekly template.
                copy.invoke(R.string.checklist_schedule_weekly, copy.invoke(weekdayLabel(weekRef)), ChecklistKinds.formatDailyMinutes(dayRef))
            }
            "monthly" -> {
                val monthlyDay = checkNotNull(item.scheduleDay) { "每月事项必须有几号" }
                val monthlyMinutes = checkNotNull(item.dailyMinutes) { "每月事项必须有钟点" }
                // The day of the month goes into the template as a raw number, with no label
                // lookup.
                copy.invoke(R.string.checklist_schedule_monthly, monthlyDay, ChecklistKinds.formatDailyMinutes(monthlyMinutes))
            }
            "interval_days" -> {
                val dayRef = checkNotNull(item.scheduleDay) { "按天间隔事项必须有天数" }
                val dailyMinutesVal = checkNotNull(item.dailyMinutes) { "按天间隔事项必须有钟点" }
                everyDaysText(dayRef, dailyMinutesVal, copy)
            }
            "interval" -> {
                val hRef = checkNotNull(item.intervalHours) { "间隔事项必须有间隔小时" }
                copy.invoke(R.string.checklist_schedule_interval, hRef)
            }
            else -> error("未知清单调度: ${item.scheduleKind}")
        }
    }

    /** 「每 N 天 HH:mm」一行；N 为 2 时用「隔天」文案。 */
    fun everyDaysText(days: Int, minutes: Int, copy: UiCopy): String {
        val tt = ChecklistKinds.formatDailyMinutes(minutes)
        // Only exactly 2 uses the every-other-day wording. Any other value, including 1 or 0, goes
        // into the generic every-N-days template.
        return if (days == 2) copy.invoke(R.string.checklist_schedule_every_other_day, tt)
        else copy.invoke(R.string.checklist_schedule_every_days, days, tt)
    }

    /** 只讲「每 N 天」的规则文案，不带钟点；N 为 2 时用「隔天」文案。 */
    fun everyDaysRule(days: Int, copy: UiCopy): String =
        if (days == 2) copy.invoke(R.string.checklist_rule_every_other_day)
        else copy.invoke(R.string.checklist_rule_every_days, days)

    /**
     * 「月日 + 相对日 + 钟点」文案；超出今天/明天/后天时只写月日与钟点。
     */
    fun dateRelAtText(date: LocalDate, today: LocalDate, minutes: Int, copy: UiCopy): String {
        val tt = ChecklistKinds.formatDailyMinutes(minutes)
        val md = copy.invoke(R.string.checklist_short_md, date.monthValue, date.dayOfMonth)
        // DAYS.between counts whole days from today to date. A negative result, or 3 and above,
        // reaches else, whose return skips the combined template. For example, 5 days ahead gives
        // just "md tt".
        val word = when (ChronoUnit.DAYS.between(today, date)) {
            0L -> copy.invoke(R.string.checklist_rel_today)
            1L -> copy.invoke(R.string.checklist_rel_tomorrow)
            2L -> copy.invoke(R.string.checklist_rel_day_after)
            else -> return "$md $tt"
        }
        return copy.invoke(R.string.checklist_date_rel, md, word, tt)
    }

    /** 「今天/明天/后天 + 钟点」，更远的日子写月日 + 钟点。 */
    fun dayAtText(date: LocalDate, today: LocalDate, minutes: Int, copy: UiCopy): String {
        val tt = ChecklistKinds.formatDailyMinutes(minutes)
        // Past dates and dates 3 or more days ahead both fall to the month-day form.
        return when (ChronoUnit.DAYS.between(today, date)) {
            0L -> copy.invoke(R.string.checklist_today_at, tt)
            1L -> copy.invoke(R.string.checklist_tomorrow_at, tt)
            2L -> copy.invoke(R.string.checklist_day_after_at, tt)
            else -> copy.invoke(R.string.checklist_md_at, date.monthValue, date.dayOfMonth, tt)
        }
    }

    /** 周几取值 1..7 对应的词典文案。 */
    fun weekdayLabel(day: Int): Int = when (day) {
        // Anything outside 1..7 reaches error and throws.
        1 -> R.string.checklist_weekday_1
        2 -> R.string.checklist_weekday_2
        3 -> R.string.checklist_weekday_3
        4 -> R.string.checklist_weekday_4
        5 -> R.string.checklist_weekday_5
        6 -> R.string.checklist_weekday_6
        7 -> R.string.checklist_weekday_7
        else -> error("周几越界: $day")
    }

    /**
     * 展示行副标题。
     *
     * - 本次已完成：完成文案 + 调度规则（按天间隔则用到期日 + 钟点）。
     * - 过点未响：过点前缀 + 调度规则。
     * - 按天间隔：到期日 + 钟点 · 调度规则。
     * - 每日：今天 HH:mm。
     * - 其余日历类：到期在今天时写今天 HH:mm，否则只写调度规则。
     * - 其余：剩余时间 · 调度规则。
     */
    private fun subtitle(
        item: ChecklistItemEntity,
        completed: Boolean,
        overdue: Boolean,
        dueAt: Long,
        nowMillis: Long,
        zone: ZoneId,
        scheduleText: String,
        copy: UiCopy,
    ): String {
        // This check must come before the general completed case, so that completed interval_days
        // items show their due day instead of the rule.
        if (completed && item.scheduleKind == "interval_days") {
            return copy.invoke(
                R.string.checklist_done_suffix,
                intervalDaysAt(item, dueAt, nowMillis, zone, copy),
            )
        }
        if (completed) return copy.invoke(R.string.checklist_done_suffix, scheduleText)
        // This return also guards remainingText: every incomplete row with dueAt <= now is
        // overdue, so later branches only see dueAt > now.
        if (overdue) return copy.invoke(R.string.checklist_overdue_prefix, scheduleText)
        if (item.scheduleKind == "interval_days") {
            return "${intervalDaysAt(item, dueAt, nowMillis, zone, copy)} · $scheduleText"
        }
        if (item.scheduleKind == "daily") {
            // Uses the "today" wording with the due instant's clock time and does not compare
            // dueAt's date with today.
            return copy.invoke(R.string.checklist_today_at, Instant.ofEpochMilli(dueAt).atZone(zone).toLocalTime().format(HM))
        }
        if (ChecklistKinds.isCalendar(item.scheduleKind)) {
            val cardDate = ChecklistNextFire.localDate(dueAt, zone)
            val today = ChecklistNextFire.localDate(nowMillis, zone)
            // Compares local dates in the given zone, so an item due later today shows its time,
            // even if that time has already passed for an earlier cycle.
            if (cardDate == today) return copy.invoke(R.string.checklist_today_at, Instant.ofEpochMilli(dueAt).atZone(zone).toLocalTime().format(HM))
            // 不在今天到期的日历类事项只展示调度规则
            return scheduleText
        }
        // Reached only by kinds that are neither completed, overdue, daily, interval_days nor
        // calendar kinds.
        val left = remainingText(dueAt, nowMillis, copy)
        return "$left · $scheduleText"
    }

    /** 按天间隔事项的到期日文案：今天/明天/后天/月日 + 钟点。 */
    private fun intervalDaysAt(item: ChecklistItemEntity, dueAt: Long, nowMillis: Long, zone: ZoneId, copy: UiCopy): String {
        val cardDate = ChecklistNextFire.localDate(dueAt, zone)
        val today = ChecklistNextFire.localDate(nowMillis, zone)
        // The clock shown comes from dailyMinutes, not from dueAt's time of day. Only the date is
        // taken from dueAt.
        val dayRef = checkNotNull(item.dailyMinutes) { "按天间隔事项必须有钟点" }
        return dayAtText(cardDate, today, dayRef, copy)
    }

    /**
     * 剩余时间文案；dueAt 必须严格大于 now，否则抛异常。
     */
    private fun remainingText(dueAt: Long, nowMillis: Long, copy: UiCopy): String {
        val ms = dueAt - nowMillis
        check(ms > 0) { "未过点事项的剩余必须为正" }
        // Division truncates. For example, 59 s gives the one-minute wording, 90_000 ms gives 1
        // minute, and 2 h 59 min gives 2 hours.
        if (ms < 60_000L) return copy.invoke(R.string.checklist_remaining_minute)
        if (ms < 3_600_000L) return copy.invoke(R.string.checklist_remaining_minutes, (ms / 60_000L).toInt())
        return copy.invoke(R.string.checklist_remaining_hours, (ms / 3_600_000L).toInt())
    }
}
