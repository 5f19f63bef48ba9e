/*
 * Stores the live-timer on/off setting and a capped leave-hint counter in a preferences DataStore.
 * A volatile in-memory copy backs isEnabled, so it returns false until enabledFlow emits or
 * setEnabled runs.
 */
package com.cyvador.bubbook.data.datastore

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

object LiveTimerStore {

    private val KEY_ENABLED = booleanPreferencesKey("enabled")
    private val KEY_LEAVE_HINT_COUNT = intPreferencesKey("leave_hint_count")

    // Last known setting, refreshed by enabledFlow and setEnabled
    @Volatile
    private var cachedEnabled: Boolean = false

    fun isEnabled(): Boolean = cachedEnabled

    fun enabledFlow(context: Context): Flow<Boolean> =
        context.liveTimerDataStore.data
            .map { liveTimerSettingEnabled(it[KEY_ENABLED]) }
            .onEach { cachedEnabled = it }

    suspend fun setEnabled(context: Context, enabled: Boolean) {
        // Set before the edit so isEnabled shows the new value at once, even if the write fails.
        cachedEnabled = enabled
        context.liveTimerDataStore.edit { it[KEY_ENABLED] = enabled }
    }

    suspend fun consumeLeaveHintIfAllowed(context: Context, limit: Int): Boolean {
        var allowed = false
        // Check and increment run in one edit transaction. With limit 3 and a stored 2, the count
        // becomes 3 and true is returned, and later calls return false.
        context.liveTimerDataStore.edit { preferences ->
            val count = (preferences[KEY_LEAVE_HINT_COUNT] ?: 0).coerceAtLeast(0)
            if (count < limit) {
                preferences[KEY_LEAVE_HINT_COUNT] = count + 1
                allowed = true
            }
        }
        return allowed
    }

    internal suspend fun clearForTest(context: Context) {
        cachedEnabled = false
        context.liveTimerDataStore.edit { it.clear() }
    }
}
