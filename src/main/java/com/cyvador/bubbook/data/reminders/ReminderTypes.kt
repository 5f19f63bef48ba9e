/*
 * Central rules for reminders: which record types can have one, the allowed interval, the stable
 * rule id, display strings and the subtitle text for a rule. Invalid input fails fast with
 * IllegalStateException through check or error. subtitleDetail hands the timing decision to
 * NextFireCalculator.decide and isCatchUp and only maps their result to a label.
 */
package com.cyvador.bubbook.data.reminders

import androidx.annotation.StringRes
import com.cyvador.bubbook.R
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID

/** 提醒覆盖的全部类型及相关规则。 */
object ReminderTypes {

    /**
     * Any type added here also needs a branch in titleRes and notifyTitleRes, or those throw for a
     * type that requireCovered accepts.
     */
    val ALL: List<String> = listOf(
        "breast",
        "bottle",
        "diaper",
        "sleep",
        "food",
        "medicine",
        "walk",
    )

    /**
     * Both bounds are inclusive: 1 and 24 pass requireHours, while 0 and 25 fail.
     */
    const val MIN_HOURS = 1
    const val MAX_HOURS = 24
    const val DEFAULT_HOURS = 3

    /** 类型须被覆盖（非法类型 fail-fast）。 */
    fun requireCovered(type: String) {
        check(type in ALL) { "提醒不覆盖类型: $type" }
    }

    /** 间隔须在 1–24 小时。 */
    fun requireHours(hours: Int) {
        check(hours in MIN_HOURS..MAX_HOURS) { "间隔须在 $MIN_HOURS–$MAX_HOURS 小时: $hours" }
    }

    /**
     * 启用提醒时的间隔：已有间隔就沿用（须合法）；从未创建过才落默认 3 小时。
     * [existingHours] 为 null 表示从未创建。
     */
    fun hoursWhenEnabling(existingHours: Int?): Int {
        // Null means the rule was never created, so the default 3 applies; a stored 0 is not null
        // and fails requireHours below instead.
        if (existingHours == null) return DEFAULT_HOURS
        requireHours(existingHours)
        return existingHours
    }

    /** 稳定 id = 由 (babyId, type) 确定的 UUIDv3；同一孩子同一类型恒一个。 */
    fun ruleId(babyId: UUID, type: String): UUID {
        requireCovered(type)
        // Name-based (version 3) UUID of "babyId:type", so the same pair always maps to the same
        // primary key.
        return UUID.nameUUIDFromBytes("$babyId:$type".toByteArray(Charsets.UTF_8))
    }

    /** 短标签。 */
    @StringRes
    fun titleRes(type: String): Int = when (type) {
        "breast" -> R.string.record_short_breast
        "bottle" -> R.string.record_short_bottle
        "diaper" -> R.string.record_short_diaper
        "sleep" -> R.string.record_short_sleep
        "food" -> R.string.record_short_food
        "medicine" -> R.string.record_short_medicine
        "walk" -> R.string.record_short_walk
        else -> error("提醒不覆盖类型: $type")
    }

    /** 系统通知标题。 */
    @StringRes
    fun notifyTitleRes(type: String): Int = when (type) {
        "breast" -> R.string.reminder_title_breast
        "bottle" -> R.string.reminder_title_bottle
        "diaper" -> R.string.reminder_title_diaper
        "sleep" -> R.string.reminder_title_sleep
        "food" -> R.string.reminder_title_food
        "medicine" -> R.string.reminder_title_medicine
        "walk" -> R.string.reminder_title_walk
        else -> error("提醒不覆盖类型: $type")
    }

    /**
     * 副标题：关 → ""；开且从未记录 → [needFirstLabel]；下一次已被取消 → ""；
     * 补提醒在排队 → [catchUpLabel]；否则 → nextLabel(下次触发的 HH:mm，按 [zone])。
     */
    fun subtitleDetail(
        enabled: Boolean,
        hours: Int,
        lastTraceId: UUID?,
        lastTimeMillis: Long?,
        notifiedKey: String?,
        nowMillis: Long,
        zone: ZoneId,
        needFirstLabel: String,
        catchUpLabel: String,
        nextLabel: (String) -> String,
    ): String {
        if (!enabled) return ""
        // If either value is missing, there is no last record to count from, so no fire time can
        // be computed.
        if (lastTraceId == null || lastTimeMillis == null) return needFirstLabel
        // enabled is passed as true because the disabled case has already returned.
        return when (val decision = NextFireCalculator.decide(true, lastTraceId, lastTimeMillis, hours, nowMillis, notifiedKey)) {
            NextFireDecision.Cancel -> ""
            is NextFireDecision.Schedule ->
                if (NextFireCalculator.isCatchUp(decision.atMillis, nowMillis)) {
                    catchUpLabel
                } else {
                    // Example: atMillis 0 with zone UTC formats as "00:00", and nextLabel wraps
                    // that string into the final text.
                    nextLabel(formatHm(decision.atMillis, zone))
                }
        }
    }

    /**
     * DateTimeFormatter is immutable and thread-safe, so one shared instance serves every call.
     */
    private val HM: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

    /** 把触发时刻（epoch ms）按 [zone] 格成 HH:mm。 */
    private fun formatHm(epochMillis: Long, zone: ZoneId): String =
        Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalTime().format(HM)
}
