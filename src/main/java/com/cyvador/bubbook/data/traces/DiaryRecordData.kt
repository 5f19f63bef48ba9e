/*
 * Validates a diary entry: normalized checks the day through DiaryRules, strips edge whitespace
 * from the text fields and returns a trimmed copy, throwing IllegalArgumentException when any
 * limit is broken.
 */
package com.cyvador.bubbook.data.traces

import kotlinx.serialization.Serializable

@Serializable
data class DiaryRecordData(
    val day: String,
    val content: String,
    val mood: String = "",
    val time: Long,
    val weather: String = "",
) : RecordData {
    fun normalized(): DiaryRecordData {
        DiaryRules.requireDay(day)
        val body = content.replace(diaryEdgeWhitespace, "")
        val status = mood.replace(diaryEdgeWhitespace, "")
        // Length counts code points, so an emoji counts as one character; a body of only
        // whitespace trims to empty and fails.
        require(body.codePointCount(0, body.length) in 1..2000) { "日记正文须为 1 到 2000 字" }
        require(status.codePointCount(0, status.length) <= 12) { "日记状态最多 12 字" }
        val customWeather = weather.replace(diaryEdgeWhitespace, "")
        require(customWeather.codePointCount(0, customWeather.length) <= DIARY_WEATHER_MAX) { "自定义天气最多 $DIARY_WEATHER_MAX 字" }
        return copy(content = body, mood = status, weather = customWeather)
    }
}
