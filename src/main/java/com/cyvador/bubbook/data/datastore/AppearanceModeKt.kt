/*
 * Turns raw stored appearance values into an AppearanceChoice and answers time-of-day questions
 * for the Schedule mode. The mode string and the nullable minutes go through parseAppearanceMode
 * and appearanceMinute. Both fall back to defaults on null and throw IllegalStateException on
 * unknown text or minutes outside 0..1439. scheduledIsDay is the core test that nextSwitchMinute
 * and resolveDark build on. nextAppearanceBoundaryMillis turns the two minutes, counted from local
 * midnight, into an absolute instant for an alarm.
 */
@file:JvmName("AppearanceModeKt")

package com.cyvador.bubbook.data.datastore

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Minute-of-day values: formatAppearanceMinute renders 420 as 420/60=7 and 420%60=0, giving
 * "07:00", and renders 1260 as "21:00".
 */
internal const val DEFAULT_DAY_MINUTE = 420

internal const val DEFAULT_NIGHT_MINUTE = 1260

/**
 * Null maps to Light, so a store with no saved mode still yields a choice; any other unrecognised
 * string throws.
 */
internal fun parseAppearanceMode(raw: String?): AppearanceMode =
    when (raw) {
        "light", null -> AppearanceMode.Light
        "dark" -> AppearanceMode.Dark
        "system" -> AppearanceMode.System
        "schedule" -> AppearanceMode.Schedule
        else -> error("非法外观值: $raw")
    }

/**
 * Inverse of parseAppearanceMode; the strings here must match those parsed there, or saved values
 * will not read back.
 */
internal fun appearanceStoredValue(mode: AppearanceMode): String =
    when (mode) {
        AppearanceMode.Light -> "light"
        AppearanceMode.Dark -> "dark"
        AppearanceMode.System -> "system"
        AppearanceMode.Schedule -> "schedule"
    }

internal fun appearanceMinute(
    raw: Int?,
    default: Int,
): Int {
    if (raw == null) return default
    check(raw in 0..1439) { "非法外观时刻: $raw" }
    return raw
}

internal fun appearanceChoice(
    modeRaw: String?,
    dayRaw: Int?,
    nightRaw: Int?,
    reduceMotionRaw: Boolean? = null,
    fontStepRaw: String? = null,
    fontIdRaw: String? = null,
): AppearanceChoice {
    val day = appearanceMinute(dayRaw, DEFAULT_DAY_MINUTE)
    val night = appearanceMinute(nightRaw, DEFAULT_NIGHT_MINUTE)
    val mode = parseAppearanceMode(modeRaw)
    // Equal minutes are rejected only in Schedule mode, where scheduledIsDay would otherwise throw
    // later; other modes keep whatever minutes are stored.
    check(mode != AppearanceMode.Schedule || day != night) { "白天和夜里不能是同一时刻" }
    return AppearanceChoice(
        mode = mode,
        dayMinute = day,
        nightMinute = night,
        reduceMotion = reduceMotionRaw == true,
        fontStep = parseFontStep(fontStepRaw),
        fontId = AppFontId.parse(fontIdRaw),
    )
}

internal fun formatAppearanceMinute(minute: Int): String {
    check(minute in 0..1439) { "非法外观时刻: $minute" }
    return "%02d:%02d".format(minute / 60, minute % 60)
}

/**
 * 某分钟是否处于“白天”窗口（无副作用；对 [nowMinute] 已校验）。
 *
 * 约定：
 * - **非跨夜**：`dayMinute < nightMinute` 时，[dayMinute, [nightMinute]) 为白天，其余为夜间；
 * - **跨夜**：`dayMinute > nightMinute` 时，
 *   白天为 `[dayMinute, 1440)` 与 `[0, nightMinute)` 并集，即
 *   `now >= dayMinute || now < nightMinute`；
 * - `dayMinute == nightMinute` 非法（应已在 [appearanceChoice] 拦截）。
 */
fun scheduledIsDay(
    nowMinute: Int,
    dayMinute: Int,
    nightMinute: Int,
): Boolean {
    check(nowMinute in 0..1439) { "非法当前分钟: $nowMinute" }
    check(dayMinute in 0..1439) { "非法外观时刻: $dayMinute / $nightMinute" }
    check(nightMinute in 0..1439) { "非法外观时刻: $dayMinute / $nightMinute" }
    check(dayMinute != nightMinute) { "白天和夜里不能是同一时刻" }
    return if (dayMinute < nightMinute) {
        nowMinute in dayMinute until nightMinute
    } else {
        // Cross-night example: with day=1320, night=360 and now=100, the first test fails but
        // 100<360 holds, so it is day.
        nowMinute >= dayMinute || nowMinute < nightMinute
    }
}

/** 下一个切换时刻（分钟）：白天 -> 夜，夜 -> 白天。 */
fun nextSwitchMinute(
    nowMinute: Int,
    dayMinute: Int,
    nightMinute: Int,
): Int =
    if (scheduledIsDay(nowMinute, dayMinute, nightMinute)) {
        // Returns a minute of day, not a delay; it can be smaller than nowMinute when the switch
        // falls after midnight.
        nightMinute
    } else {
        dayMinute
    }

/**
 * 下一边界的绝对毫秒时刻，供 AlarmManager 一次性 exact alarm 使用。
 *
 * 取今天两个边界中晚于 [nowMillis] 的最早者；若都已过，则取次日两个边界中的最早者。
 */
fun nextAppearanceBoundaryMillis(
    nowMillis: Long,
    dayMinute: Int,
    nightMinute: Int,
    zone: ZoneId,
): Long {
    check(dayMinute in 0..1439 && nightMinute in 0..1439) {
        "非法外观时刻: $dayMinute / $nightMinute"
    }
    check(dayMinute != nightMinute) { "白天和夜里不能是同一时刻" }
    val localDate = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()
    // Midnight in the given zone; each boundary is found by adding its minute count to this
    // moment.
    val today = localDate.atStartOfDay(zone)

    fun boundaryAt(
        base: ZonedDateTime,
        minute: Int,
    ): Long = base.toLocalDate().atTime(minute / 60, minute % 60).atZone(zone).toInstant().toEpochMilli()

    val todayCandidates =
        listOf(
            boundaryAt(today, dayMinute),
            boundaryAt(today, nightMinute),
        ).filter { it > nowMillis }

    // Example: with day 420, night 1260 and now at 22:00, both of today's boundaries are already
    // past, so tomorrow's 07:00 is returned.
    return todayCandidates.minOrNull() ?: run {
        val tomorrow = today.plusDays(1)
        minOf(
            boundaryAt(tomorrow, dayMinute),
            boundaryAt(tomorrow, nightMinute),
        )
    }
}

/** 结合系统深色设置，得到最终是否夜间 */
fun resolveDark(
    mode: AppearanceMode,
    systemDark: Boolean,
    nowMinute: Int = 0,
    dayMinute: Int = DEFAULT_DAY_MINUTE,
    nightMinute: Int = DEFAULT_NIGHT_MINUTE,
): Boolean =
    when (mode) {
        AppearanceMode.Light -> false
        AppearanceMode.Dark -> true
        AppearanceMode.System -> systemDark
        // Schedule ignores systemDark and is dark exactly when scheduledIsDay is false, so
        // out-of-range or equal minutes throw here too.
        AppearanceMode.Schedule -> !scheduledIsDay(nowMinute, dayMinute, nightMinute)
    }
