/*
 * Declares the live_timer DataStore on Context and maps a missing enabled value to false.
 */
@file:JvmName("LiveTimerStoreKt")

package com.cyvador.bubbook.data.datastore

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.liveTimerDataStore by preferencesDataStore(name = "live_timer")

fun liveTimerSettingEnabled(stored: Boolean?): Boolean = stored ?: false
