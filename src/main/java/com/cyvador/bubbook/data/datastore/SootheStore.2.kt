package com.cyvador.bubbook.data.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** 哄睡模块的偏好存储。 */
internal val Context.sootheDataStore: DataStore<Preferences> by preferencesDataStore(name = "soothe")
