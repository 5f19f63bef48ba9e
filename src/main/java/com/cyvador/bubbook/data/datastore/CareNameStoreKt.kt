/*
 * Declares the care_names preferences DataStore that CareNameStore uses.
 */
@file:JvmName("CareNameStoreKt")

package com.cyvador.bubbook.data.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * The delegate returns the same store to every Context that uses it.
 */
internal val Context.careNamesDataStore: DataStore<Preferences> by preferencesDataStore(name = "care_names")
