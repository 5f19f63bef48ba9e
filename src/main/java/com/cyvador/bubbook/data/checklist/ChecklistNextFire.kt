/*
 * Works out, for one checklist item, whether it is finished for its current cycle, the key and due
 * time of that cycle, and the single next alarm time, using epoch millis and a caller-supplied
 * zone. Every public entry point first validates the item through ChecklistKinds.requireSchedule
 * and then branches on scheduleKind: daily, weekly, monthly, interval_days or interval. decide
 * turns this into exactly one ChecklistFireDecision (Schedule at a time, or Cancel). shouldFire
 * rechecks a stored alarm against the same cycleKey and dueAt, so the scheduler must store both
 * values from the same item state it scheduled with. No state is kept between calls.
 */
package com.cyvador.bubbook.data.checklist

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/**
 * 调度策略的核心纯逻辑：只产出一次性闹钟的**下一次到点时间**，绝不循环提醒。
 * 时区由调用方传入。
 */
object ChecklistNextFire {

    /** 错过提醒窗口后的补投递延迟：5 秒后补 1 次 */
    const val CATCH_UP_DELAY_MS: Long = 5_000L

    /** 本轮是否已完成：每日 / 按天间隔按同一本地日，每周 / 每月按同一周期，间隔事项按「距上次完成 < 间隔小时」判定 */
    fun isCompletedThisCycle(item: ChecklistItemEntity, nowMillis: Long, zone: ZoneId): Boolean {
        // A deleted item never counts as completed, so callers such as shouldFire fall through to
        // their own deleted check.
        if (item.deleted) return false
        ChecklistKinds.requireSchedule(item)
        // An item that has never been completed is never complete for any cycle.
        val last = item.lastCompletedAt ?: return false
        return when (item.scheduleKind) {
            "daily",
            "interval_days" -> localEpochDay(last, zone) == localEpochDay(nowMillis, zone)
            "weekly",
            "monthly" -> {
                val scheduleKind = item.scheduleKind
                // Both instants are snapped to the Monday of their week or the 1st of their month,
                // so completing on a Monday still counts when checked on the following Sunday of
                // that week.
                periodStart(scheduleKind, localDate(last, zone)) == periodStart(
                    scheduleKind,
                    localDate(nowMillis, zone),
                )
            }
            "interval" -> {
                val hours = item.intervalHours
                    ?: error("间隔事项必须有间隔小时")
                // The window is rolling, not calendar-based: with 6 hours and a completion at time
                // t, the item stays complete until t + 21,600,000 ms, whatever the zone.
                nowMillis < last + hours * 3_600_000L
            }
            else -> error("未知清单调度: ${item.scheduleKind}")
        }
    }

    /** 每日 cycle key（本地日 epoch day），防同日重复通知 */
    fun dailyCycleKey(nowMillis: Long, zone: ZoneId): String = localEpochDay(nowMillis, zone).toString()

    /** 间隔事项的**下次提醒发生时刻**（毫秒）：未做过 → 创建时刻 + 间隔；做过 → 上次完成 + 间隔 */
    fun intervalDueAt(item: ChecklistItemEntity): Long {
        ChecklistKinds.requireSchedule(item)
        check(item.scheduleKind == "interval") { "intervalDueAt 只能用于间隔事项" }
        val hours = item.intervalHours
            ?: error("间隔事项必须有间隔小时")
        // Until the first completion, the interval counts from the creation time.
        val base = item.lastCompletedAt ?: item.createdAt
        return base + hours * 3_600_000L
    }

    /** 间隔事项的 cycle key：用到期的毫秒时刻，保证每轮不同 */
    fun intervalCycleKey(item: ChecklistItemEntity): String = intervalDueAt(item).toString()

    /**
     * 统一 cycle key：
     * daily 为 <epochDay>、weekly/monthly 为 <类型>:<本周期提醒日 epochDay>、
     * interval_days 为 interval_days:<到期日 epochDay>、interval 为 <下次到期毫秒时刻>。
     */
    fun cycleKey(item: ChecklistItemEntity, nowMillis: Long, zone: ZoneId): String {
        ChecklistKinds.requireSchedule(item)
        return when (item.scheduleKind) {
            "daily" -> dailyCycleKey(nowMillis, zone)
            "weekly",
            "monthly" ->
                "${item.scheduleKind}:${calendarDueDate(item, nowMillis, zone).toEpochDay()}"
            "interval_days" ->
                "interval_days:${intervalDaysDueDate(item, zone).toEpochDay()}"
            "interval" -> intervalCycleKey(item)
            else -> error("未知清单调度: ${item.scheduleKind}")
        }
    }

    /** 给定周期内事项的到点时刻（毫秒） */
    fun dueAt(item: ChecklistItemEntity, cycleMillis: Long, zone: ZoneId): Long {
        ChecklistKinds.requireSchedule(item)
        return when (item.scheduleKind) {
            "daily" -> {
                val day = localEpochDay(cycleMillis, zone)
                val minutes = item.dailyMinutes
                    ?: error("每日事项必须有钟点")
                atLocalMinutes(day, minutes, zone)
            }
            "weekly",
            "monthly" -> {
                val date = calendarDueDate(item, cycleMillis, zone)
                val minutes = item.dailyMinutes
                    ?: error("每周 / 每月事项必须有钟点")
                atLocalMinutes(date.toEpochDay(), minutes, zone)
            }
            "interval_days" -> {
                val day = intervalDaysDueDate(item, zone).toEpochDay()
                val minutes = checkNotNull(item.dailyMinutes)
                atLocalMinutes(day, minutes, zone)
            }
            "interval" -> intervalDueAt(item)
            else -> error("未知清单调度: ${item.scheduleKind}")
        }
    }

    /** 按天间隔：未完成过 → 开始日期；完成过 → 上次完成日 + N 天 */
    fun intervalDaysDueDate(item: ChecklistItemEntity, zone: ZoneId): LocalDate {
        check(item.scheduleKind == "interval_days") { "仅按天间隔事项有固定到期日" }
        ChecklistKinds.requireSchedule(item)
        // Before any completion, the due date comes from the ISO yyyy-MM-dd startDate;
        // LocalDate.parse throws if it is malformed.
        val last = item.lastCompletedAt ?: return LocalDate.parse(checkNotNull(item.startDate))
        val completed = localDate(last, zone)
        val scheduleDay = item.scheduleDay ?: error("Required value was null.")
        // The due date comes from the local completion day, not from the due date it replaced:
        // with scheduleDay 3, completing on day 10 gives day 13 even if it had been due on day 8.
        return completed.plusDays(scheduleDay.toLong())
    }

    /** 周 / 月：本周期内对应的提醒日；若早于创建日，则取下一周期内对应的提醒日 */
    fun calendarDueDate(item: ChecklistItemEntity, nowMillis: Long, zone: ZoneId): LocalDate {
        ChecklistKinds.requireSchedule(item)
        val kind = item.scheduleKind
        check(ChecklistKinds.isCalendar(kind)) { "calendarDueDate 只能用于每周 / 每月事项" }
        val day = item.scheduleDay
            ?: error("每周 / 每月事项必须有周几或几号")
        // This is the reminder date inside the period that contains now, even if it is already
        // past.
        val current = reminderDate(kind, periodStart(kind, localDate(nowMillis, zone)), day)
        // A reminder date earlier than the local creation day is moved forward one period, so a
        // newly created item never starts with a missed reminder from before it existed.
        return if (current >= localDate(item.createdAt, zone)) {
            current
        } else {
            // Example: an item created on a Thursday with weekly day 2 gets this week's Tuesday,
            // which is too early, so next week's Tuesday is used.
            reminderDate(kind, nextPeriod(kind, periodStart(kind, current)), day)
        }
    }

    /**
     * For weekly, the date moves back to that week's Monday: a Wednesday (value 3) loses 2 days.
     */
    private fun periodStart(kind: String, date: LocalDate): LocalDate = when (kind) {
        "weekly" -> date.minusDays((date.dayOfWeek.value - DayOfWeek.MONDAY.value).toLong())
        "monthly" -> date.withDayOfMonth(1)
        else -> error("不是每周 / 每月: $kind")
    }

    private fun nextPeriod(kind: String, start: LocalDate): LocalDate = when (kind) {
        "weekly" -> start.plusWeeks(1)
        "monthly" -> start.plusMonths(1)
        else -> error("不是每周 / 每月: $kind")
    }

    /**
     * Weekly scheduleDay is an ISO day of week, with 1 meaning Monday. Monthly day is capped at
     * the month's length, so day 31 becomes the 30th in a 30-day month.
     */
    private fun reminderDate(kind: String, start: LocalDate, day: Int): LocalDate = when (kind) {
        "weekly" -> start.plusDays((day - 1).toLong())
        "monthly" -> start.withDayOfMonth(minOf(day, start.lengthOfMonth()))
        else -> error("不是每周 / 每月: $kind")
    }

    /**
     * 判定「此刻是否该发」：
     * - 未删除；未完成本轮；且 scheduledKey 为当前 cycleKey；且该 key 未通知过（notifiedKey）；
     *   且 scheduledDueAt == 当前到点时刻；且已到时
     */
    fun shouldFire(
        item: ChecklistItemEntity,
        scheduledKey: String,
        scheduledDueAt: Long,
        nowMillis: Long,
        zone: ZoneId,
        notifiedKey: String?,
    ): Boolean {
        if (item.deleted) return false
        // Once the item is completed for the cycle containing now, any pending alarm for it is
        // dropped.
        if (isCompletedThisCycle(item, nowMillis, zone)) return false
        // An alarm scheduled for an earlier cycle does not match the key now, so it stays silent.
        if (scheduledKey != cycleKey(item, nowMillis, zone)) return false
        // notifiedKey holds the last key already notified, so one cycle produces at most one
        // notification.
        if (notifiedKey == scheduledKey) return false
        // A stored time that no longer matches the current dueAt means the alarm is stale, for
        // example after the reminder time was edited.
        if (scheduledDueAt != dueAt(item, nowMillis, zone)) return false
        return scheduledDueAt <= nowMillis
    }

    /**
     * 重挂载时**只决定下次一枚闹钟的时间**，绝不循环。
     *
     * - 已删除 → 取消
     * - 每日 / 每周 / 每月：本轮已完成或已通知 → 下轮到点时间
     * - 间隔 / 按天间隔：本轮已通知 → 取消
     * - 未到期 → 同轮到期时间；已过期（错过）→ 过几秒补 1 次
     * - 通知关闭时，补投递改为取消
     */
    fun decide(
        item: ChecklistItemEntity,
        nowMillis: Long,
        zone: ZoneId,
        notifiedKey: String?,
        notificationsEnabled: Boolean = true,
    ): ChecklistFireDecision {
        // A deleted item is cancelled before requireSchedule runs, so deleted items with bad
        // schedule data do not throw.
        if (item.deleted) return ChecklistFireDecision.Cancel
        ChecklistKinds.requireSchedule(item)
        return when (item.scheduleKind) {
            "daily" -> decideDaily(
                item,
                nowMillis,
                zone,
                notifiedKey,
            )
            "weekly",
            "monthly" -> decideCalendar(item, nowMillis, zone, notifiedKey)
            "interval_days" -> return decideIntervalDays(
                item,
                nowMillis,
                zone,
                notifiedKey,
                notificationsEnabled,
            )
            "interval" -> decideInterval(item, nowMillis, notifiedKey)
            else -> error("未知清单调度: ${item.scheduleKind}")
        }.let { decision ->
            if (!notificationsEnabled && decision is ChecklistFireDecision.Schedule && isCatchUp(decision.atMillis, nowMillis)) {
                // When notifications are off, only catch-up times within now + 5 s are cancelled,
                // while on-time alarms for future cycles are kept. The interval_days branch
                // returns directly and skips this filter because it handles notificationsEnabled
                // itself.
                ChecklistFireDecision.Cancel
            } else {
                decision
            }
        }
    }

    /** 每日：本轮已完成或已通知 → 次日同一钟点；否则未到时 → 当日钟点，已过期 → 补投递 */
    private fun decideDaily(
        item: ChecklistItemEntity,
        nowMillis: Long,
        zone: ZoneId,
        notifiedKey: String?,
    ): ChecklistFireDecision {
        val minutes = item.dailyMinutes
            ?: error("每日事项必须有钟点")
        val k = dailyCycleKey(nowMillis, zone)
        // The daily key is the local epoch day, so a notification sent earlier on the same local
        // day counts as settled.
        val settled = isCompletedThisCycle(item, nowMillis, zone) || notifiedKey == k
        if (settled) {
            // A settled daily item goes to the same clock time on the next local day.
            return ChecklistFireDecision.Schedule(atLocalMinutes(localEpochDay(nowMillis, zone) + 1, minutes, zone))
        }
        // 未完成未通知：当日钟点未到则准点发，已过则补投递
        val dueToday = atLocalMinutes(localEpochDay(nowMillis, zone), minutes, zone)
        if (dueToday >= nowMillis) return ChecklistFireDecision.Schedule(dueToday) // 不到时，同日闹钟准点发
        // If the clock time has passed with no completion and no notification, one catch-up fires
        // CATCH_UP_DELAY_MS later. Once that notifies, the notifiedKey match sends the next call
        // to tomorrow.
        return ChecklistFireDecision.Schedule(nowMillis + CATCH_UP_DELAY_MS) // 补投递：5s 后 1 次
    }

    /** 周 / 月：同轮补；仅完成或同轮已通知时跳到下一周期固定日。 */
    private fun decideCalendar(
        item: ChecklistItemEntity,
        nowMillis: Long,
        zone: ZoneId,
        notifiedKey: String?,
    ): ChecklistFireDecision {
        val kind = item.scheduleKind
        val minutes = item.dailyMinutes
            ?: error("每周 / 每月事项必须有钟点")
        val day = item.scheduleDay
            ?: error("每周 / 每月事项必须有周几或几号")
        // For a calendar item, settled means completed or notified in the period containing now.
        val settled = isCompletedThisCycle(item, nowMillis, zone) ||
            notifiedKey == cycleKey(item, nowMillis, zone)
        if (settled) {
            // The next date is one period after the period that contains now. It does not apply
            // the creation-date shift that calendarDueDate uses.
            val nextDate = reminderDate(
                kind,
                nextPeriod(kind, periodStart(kind, localDate(nowMillis, zone))),
                day,
            )
            return ChecklistFireDecision.Schedule(
                atLocalMinutes(nextDate.toEpochDay(), minutes, zone),
            )
        }
        // dueAt goes through calendarDueDate, so a reminder date before creation already points
        // into the next period here.
        val dueAt = dueAt(item, nowMillis, zone)
        return if (dueAt >= nowMillis) {
            ChecklistFireDecision.Schedule(dueAt)
        } else {
            ChecklistFireDecision.Schedule(nowMillis + CATCH_UP_DELAY_MS)
        }
    }

    /** 按天间隔：完成 → 下一固定到点；已通知 → 取消；否则到点或补投递（通知关闭时取消） */
    private fun decideIntervalDays(
        item: ChecklistItemEntity,
        nowMillis: Long,
        zone: ZoneId,
        notifiedKey: String?,
        notificationsEnabled: Boolean,
    ): ChecklistFireDecision {
        val dueAt = dueAt(item, nowMillis, zone)
        // Once completed, the due date is computed from the completion day, so this schedules the
        // next fixed time instead of skipping a cycle.
        if (isCompletedThisCycle(item, nowMillis, zone)) return ChecklistFireDecision.Schedule(dueAt)
        // If this due date was already notified, no further alarm is set until a completion moves
        // the due date and so the key.
        if (notifiedKey == cycleKey(item, nowMillis, zone)) return ChecklistFireDecision.Cancel
        if (dueAt >= nowMillis) return ChecklistFireDecision.Schedule(dueAt)
        // A missed due time gets one catch-up only while notifications are enabled.
        if (notificationsEnabled) return ChecklistFireDecision.Schedule(nowMillis + CATCH_UP_DELAY_MS)
        return ChecklistFireDecision.Cancel
    }

    /** 间隔：本轮已通知 → 取消；否则到期时刻，已过期则补投递 */
    private fun decideInterval(item: ChecklistItemEntity, nowMillis: Long, notifiedKey: String?): ChecklistFireDecision {
        val dueAt = intervalDueAt(item)
        if (notifiedKey == intervalCycleKey(item)) return ChecklistFireDecision.Cancel
        // The interval branch of isCompletedThisCycle uses millis only, so the zone passed here
        // has no effect.
        if (isCompletedThisCycle(item, nowMillis, ZoneId.of("UTC"))) {
            // After a completion, dueAt is last + interval and completion means now < last +
            // interval, so the check holds whenever this branch is reached.
            check(dueAt >= nowMillis) { "间隔已完成窗口未结束时到期点必须在未来" }
            return ChecklistFireDecision.Schedule(dueAt)
        }
        if (dueAt >= nowMillis) return ChecklistFireDecision.Schedule(dueAt)
        return ChecklistFireDecision.Schedule(nowMillis + CATCH_UP_DELAY_MS)
    }

    /** 毫秒时刻在给定时区下的本地日（epoch day） */
    fun localEpochDay(epochMillis: Long, zone: ZoneId): Long = localDate(epochMillis, zone).toEpochDay()

    fun localDate(epochMillis: Long, zone: ZoneId): LocalDate =
        Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalDate()

    /** 给定的「本地日」+ 钟点（分钟）对应的系统时刻（毫秒） */
    fun atLocalMinutes(epochDay: Long, dailyMinutes: Int, zone: ZoneId): Long {
        ChecklistKinds.requireDailyMinutes(dailyMinutes)
        val date = LocalDate.ofEpochDay(epochDay)
        // dailyMinutes is minutes after midnight: 570 gives 9:30.
        val localDateTime = date.atTime(LocalTime.of(dailyMinutes / 60, dailyMinutes % 60))
        // ZonedDateTime resolves local times that do not exist or occur twice: a time in a
        // spring-forward gap moves later by the gap length, and a time in a fall-back overlap uses
        // the earlier offset.
        return localDateTime.atZone(zone).toInstant().toEpochMilli()
    }

    /** 补投递窗口判定：时刻不晚于「现在 + catch-up 延迟」即视为补投递 */
    fun isCatchUp(atMillis: Long, nowMillis: Long): Boolean = atMillis <= nowMillis + CATCH_UP_DELAY_MS

}
