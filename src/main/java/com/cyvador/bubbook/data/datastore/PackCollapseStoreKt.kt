/*
 * Provides one preferences DataStore named pack_collapse as a Context extension, created once by
 * the delegate.
 */
@file:JvmName("PackCollapseStoreKt")

package com.cyvador.bubbook.data.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

internal val Context.packCollapseDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "pack_collapse",
)
