/*
 * Defines the pump_prefs DataStore and the rule that limits a location to fridge, freezer or room.
 */
@file:JvmName("PumpLocationStoreKt")

package com.cyvador.bubbook.data.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

internal val Context.pumpDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "pump_prefs",
)

// A missing value defaults to "fridge"; any unknown value is rejected.
fun parsePumpLocation(raw: String?): String = when (raw) {
    // For example, "freezer" is returned unchanged, while "garage" throws IllegalStateException
    // through error().
    null -> "fridge"
    "fridge", "freezer", "room" -> raw
    else -> error("未知吸奶存放位置: $raw")
}
