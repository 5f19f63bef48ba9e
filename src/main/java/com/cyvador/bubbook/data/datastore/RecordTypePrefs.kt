package com.cyvador.bubbook.data.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** 记录类型偏好本地 DataStore。 */
val Context.recordTypePrefs: DataStore<Preferences> by preferencesDataStore(name = "record_type_prefs")
