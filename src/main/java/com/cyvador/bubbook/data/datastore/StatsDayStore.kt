/*
 * Exposes the stats day boundary as a flow of StatsDayStart and saves updates to the stats_day
 * DataStore; set writes the mode as its canonical string, so the values it writes parse back to
 * the same mode.
 */
package com.cyvador.bubbook.data.datastore

import android.content.Context
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * 统计日界偏好。
 */
internal object StatsDayStore {

    /**
     * Each emission re-parses the whole preferences snapshot, so a bad stored value throws inside
     * the flow.
     */
    fun start(context: Context): Flow<StatsDayStart> = context.statsDayDataStore.data.map { prefs ->
        statsDayStart(prefs[KEY_MODE], prefs[KEY_MINUTE])
    }

    suspend fun set(context: Context, start: StatsDayStart) {
        check(start.minuteOfDay in 0..<1440) { "非法统计日界分钟: ${start.minuteOfDay}" }
        context.statsDayDataStore.edit { prefs ->
            prefs[KEY_MODE] = statsDayModeStored(start.mode)
            prefs[KEY_MINUTE] = start.minuteOfDay
        }
    }

    internal suspend fun clearForTest(context: Context) {
        context.statsDayDataStore.edit { prefs -> prefs.clear() }
    }

    private val KEY_MODE = stringPreferencesKey("mode")
    private val KEY_MINUTE = intPreferencesKey("minute")
}
