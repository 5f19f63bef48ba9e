/*
 * Converts between stored day-boundary strings and StatsDayMode, and builds a checked
 * StatsDayStart from the raw values StatsDayStore reads.
 */
package com.cyvador.bubbook.data.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.statsDayDataStore: DataStore<Preferences> by preferencesDataStore(name = "stats_day")

/**
 * A missing value and "long_sleep" both yield Midnight; any other unknown string throws
 * IllegalStateException via error.
 */
internal fun parseStatsDayMode(raw: String?): StatsDayMode = when (raw) {
    null -> StatsDayMode.Midnight
    "midnight", "long_sleep" -> StatsDayMode.Midnight
    "clock" -> StatsDayMode.Clock
    else -> error("非法统计日界: $raw")
}

internal fun statsDayModeStored(mode: StatsDayMode): String = when (mode) {
    StatsDayMode.Midnight -> "midnight"
    StatsDayMode.Clock -> "clock"
}

data class StatsDayStart(
    val mode: StatsDayMode,
    val minuteOfDay: Int,
)

/**
 * A missing minute defaults to 0, so (null, null) gives Midnight at minute 0, while a minute of
 * 1440 fails the check.
 */
internal fun statsDayStart(modeRaw: String?, minuteRaw: Int?): StatsDayStart {
    val mode = parseStatsDayMode(modeRaw)
    val minute = minuteRaw ?: 0
    // 一天共 1440 分钟
    check(minute in 0..<1440) { "非法统计日界分钟: $minute" }
    return StatsDayStart(mode, minute)
}
