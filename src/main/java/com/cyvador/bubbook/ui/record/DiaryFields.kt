/*
 * Helpers for the diary record screen: pick the instant a diary entry is saved at, append a
 * captured draft to the body under a code-point cap, and pass mood and weather history to
 * DiaryRules for candidate lists. The functions share no state.
 */
package com.cyvador.bubbook.ui.record

import com.cyvador.bubbook.data.traces.DiaryRules
import com.cyvador.bubbook.ui.takeCodePoints
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/**
 * Body cap, counted in code points by diaryMergeDraft.
 */
const val DIARY_BODY_MAX = 2000
const val DIARY_MOOD_MAX = 12

/** Minimum number of lines shown for the diary body. */
private const val DIARY_MIN_LINES = 8

/** Time of day stamped on a diary written for a past day. */
private val DIARY_PAST_TIME: LocalTime = LocalTime.of(21, 0)

/**
 * 日记的落库时刻。今天记的就取当前时刻；补过去某天取当天 21 点。
 * 重选同一天时保留当天已有的时刻。
 */
internal fun diaryWriteTime(
    day: LocalDate,
    today: LocalDate,
    nowMillis: Long,
    zone: ZoneId,
    keepMillis: Long?,
): Long {
    // Throws IllegalStateException for a future day, so no timestamp is produced for it.
    check(!day.isAfter(today)) { "日记日期不能晚于今天" }
    return when {
        day == today -> nowMillis
        // A kept time is reused only if it falls on the chosen day in this zone; switching to
        // another past day gives 21:00 instead.
        keepMillis != null &&
            Instant.ofEpochMilli(keepMillis).atZone(zone).toLocalDate() == day -> keepMillis
        else -> day.atTime(DIARY_PAST_TIME).atZone(zone).toInstant().toEpochMilli()
    }
}

/** 心情历史与隐藏过滤后的候选，见 [DiaryRules.moodChoices]。 */
internal fun diaryMoodOptions(
    history: List<String>,
    current: String,
    hidden: Set<String> = emptySet(),
): List<String> = DiaryRules.moodChoices(history, current, hidden)

/**
 * 把采集到的草稿拼进正文末尾。同句不重拼。
 * 截断用码点计：字符计会把 emoji 腰斩。
 */
internal fun diaryMergeDraft(existing: String, draft: String): String {
    val text = draft.trim()
    if (text.isEmpty()) return existing
    if (existing.contains(text)) return existing
    val combined = "$existing\n\n$text"
    // Truncation keeps the start, so near the cap it is the appended draft that gets cut.
    return combined.takeCodePoints(DIARY_BODY_MAX)
}

/** 天气历史与隐藏过滤后的候选，见 [DiaryRules.weatherChoices]。 */
internal fun diaryWeatherOptions(
    history: List<String>,
    current: String,
    hidden: Set<String> = emptySet(),
): List<String> = DiaryRules.weatherChoices(history, current, hidden)
