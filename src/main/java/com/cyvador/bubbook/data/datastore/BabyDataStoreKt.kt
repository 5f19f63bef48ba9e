/*
 * Declares the "current_baby" preferences store and two string keys, current_user_id and
 * current_baby_id, for keeping user and baby ids.
 */
@file:JvmName("BabyDataStoreKt")

package com.cyvador.bubbook.data.datastore

import android.content.Context

import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

internal val Context.currentBabyDataStore by preferencesDataStore(name = "current_baby")

val CURRENT_USER_ID_KEY = stringPreferencesKey("current_user_id")

val CURRENT_BABY_ID_KEY = stringPreferencesKey("current_baby_id")
