/*
 * Keeps the last pump storage location in a preferences DataStore. Both reads and writes go
 * through parsePumpLocation, so only accepted values are stored or returned.
 */
package com.cyvador.bubbook.data.datastore

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

object PumpLocationStore {
    private val KEY_LAST_LOCATION = stringPreferencesKey("last_location")

    suspend fun load(context: Context): String {
        // first() reads a single current snapshot instead of observing changes.
        val prefs = context.pumpDataStore.data.first()
        return parsePumpLocation(prefs[KEY_LAST_LOCATION])
    }

    suspend fun save(context: Context, location: String) {
        // An unknown location throws here, before any write happens.
        val validated = parsePumpLocation(location)
        context.pumpDataStore.edit { prefs ->
            prefs[KEY_LAST_LOCATION] = validated
        }
    }

    internal suspend fun clearForTest(context: Context) {
        context.pumpDataStore.edit { prefs -> prefs.clear() }
    }
}
