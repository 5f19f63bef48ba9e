/*
 * Keeps per-baby stats reference settings in one shared preferences DataStore, with every key
 * derived from the baby's UUID by StatsReferenceKeys, so settings for different babies live side
 * by side in the same store.
 */
package com.cyvador.bubbook.data.datastore

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import java.util.UUID
import kotlin.ranges.IntRange

/**
 * The delegate should stay the only declaration for this file name, because two DataStore
 * instances on the same file fail at runtime.
 */
internal val Context.statsReferenceDataStore by preferencesDataStore(name = "stats_reference")

object StatsReferenceStore {
    fun observe(context: Context, babyId: UUID): Flow<StatsReferencePreferences> {
        val keys = StatsReferenceKeys(babyId)
        // The store emits on every edit, including edits to other babies' keys, so
        // distinctUntilChanged drops re-emissions whose decoded value is equal.
        return context.statsReferenceDataStore.data
            .map { preferences -> keys.read(preferences) }
            .distinctUntilChanged()
    }

    suspend fun setEnabled(context: Context, babyId: UUID, enabled: Boolean) {
        context.statsReferenceDataStore.edit { preferences ->
            preferences[StatsReferenceKeys(babyId).enabled] = enabled
        }
    }

    suspend fun updateRange(
        context: Context,
        babyId: UUID,
        metric: StatsReferenceMetric,
        update: (IntRange?) -> IntRange?,
    ) {
        val keys = StatsReferenceKeys(babyId)
        // Reading and writing inside one edit block makes the update atomic, because DataStore
        // serializes edit transactions and concurrent updates cannot lose each other's changes.
        context.statsReferenceDataStore.edit { preferences ->
            val value = keys.readRange(preferences, metric)
            keys.writeRange(preferences, metric, update(value))
        }
    }
}
