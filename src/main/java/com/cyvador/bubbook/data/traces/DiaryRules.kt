/*
 * Diary rules applied to a plain list of stored traces. active keeps one baby's live diary traces,
 * newest first, and decodes them; byDay, targetForSave and the custom mood and weather lists all
 * rely on that order. Choice lists put presets first and then custom values, and the hide helpers
 * decide whether the current selection must be cleared.
 */
package com.cyvador.bubbook.data.traces

import java.time.LocalDate
import java.time.format.DateTimeParseException
import java.util.UUID

const val DIARY_WEATHER_MAX = 8

// Leading/trailing separators plus the control range tab..carriage return and NEL.
internal val diaryEdgeWhitespace = "^[\\p{Z}\t-\r\u0085]+|[\\p{Z}\t-\r\u0085]+$".toRegex()

object DiaryRules {
    val presetMoods = listOf("咯咯笑", "睡得香", "黏人", "小进步", "累但值得")
    val presetWeathers = listOf("晴", "多云", "阴", "雨", "大风", "雪")
    /** 心情选项末尾的自定义位：表单把等于它的一项画成自定义 chip。 */
    const val CUSTOM_MOOD = "自定义"
    private val dayFormat = "[0-9]{4}-[0-9]{2}-[0-9]{2}".toRegex()

    fun requireDay(day: String) {
        // The regex checks only the shape and rejects year 0000; LocalDate.parse then rejects
        // impossible dates such as 2023-02-30, rethrown as IllegalArgumentException like the
        // require.
        require(day.matches(dayFormat) && !day.startsWith("0000")) { "日记日期无效" }
        try {
            LocalDate.parse(day)
        } catch (error: DateTimeParseException) {
            throw IllegalArgumentException("日记日期无效", error)
        }
    }

    private fun active(babyId: UUID, traces: List<TraceEntity>): List<Pair<TraceEntity, DiaryRecordData>> =
        traces.asSequence()
            .filter { it.babyId == babyId && it.type == "diary" && !it.deleted && it.trashedAt == null }
            .sortedWith(compareByDescending<TraceEntity> { it.time }.thenByDescending { it.id.toString() })
            .mapNotNull { entity -> (RecordDataCodec.decodeExternal(entity) as? DiaryRecordData)?.let { entity to it } }
            .toList()

    fun byDay(babyId: UUID, traces: List<TraceEntity>): Map<String, List<TraceEntity>> =
        active(babyId, traces).groupBy({ it.second.day }, { it.first }).toSortedMap(reverseOrder())

    internal fun targetForSave(babyId: UUID, day: String, existing: TraceEntity?, traces: List<TraceEntity>): TraceEntity? {
        // A new save reuses the day's latest diary, so a day holds one diary; an existing entry
        // may move to another day only if that day has none.
        val daily = byDay(babyId, traces)[day]?.first()
        if (existing == null) return daily
        check(existing.type == "diary" && existing.babyId == babyId) { "日记归属不一致" }
        val data = RecordDataCodec.decode(existing.type, existing.recordData) as DiaryRecordData
        check(data.day == day || daily == null) { "这一天已有日记" }
        return existing
    }

    fun moodChoices(history: List<String>, current: String, hidden: Set<String> = emptySet()): List<String> {
        val recent = history.filter { it.isNotEmpty() && it !in presetMoods && it !in hidden }
        val served = presetMoods + recent
        return when {
            current.isEmpty() -> served
            // A current value that is not offered is appended so the selection stays visible,
            // unless it is hidden.
            current in hidden || current in served -> served
            else -> served + current
        }
    }

    fun customMoods(babyId: UUID, traces: List<TraceEntity>, hidden: Set<String> = emptySet()): List<String> =
        active(babyId, traces).asSequence()
            .map { it.second.mood }
            .filter { it.isNotEmpty() && it !in presetMoods && it !in hidden }
            .distinct()
            .take(12)
            .toList()

    fun moodAfterHide(current: String, saved: String?, name: String): String {
        require(name.isNotEmpty()) { "日记状态是空的" }
        require(name !in presetMoods) { "预设状态不能删" }
        // The selection is cleared only when it is the hidden name and differs from the value
        // already saved on the entry.
        return if (current == name && saved != name) "" else current
    }

    fun weatherChoices(history: List<String>, current: String, hidden: Set<String> = emptySet()): List<String> {
        val recent = history.filter { it.isNotEmpty() && it !in presetWeathers && it !in hidden }
        val served = presetWeathers + recent
        return when {
            current.isEmpty() -> served
            current in hidden || current in served -> served
            else -> served + current
        }
    }

    fun customWeathers(babyId: UUID, traces: List<TraceEntity>, hidden: Set<String> = emptySet()): List<String> =
        active(babyId, traces).asSequence()
            .map { it.second.weather }
            .filter { it.isNotEmpty() && it !in presetWeathers && it !in hidden }
            .distinct()
            .take(12)
            .toList()

    fun weatherAfterHide(current: String, saved: String?, name: String): String {
        require(name.isNotEmpty() && name !in presetWeathers) { "只能隐藏自定义天气" }
        return if (current == name && saved != name) "" else current
    }
}
