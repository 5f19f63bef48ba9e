@file:JvmName("AppearanceStoreKt")

package com.cyvador.bubbook.data.datastore

import android.content.Context

import androidx.datastore.preferences.preferencesDataStore

/** 外观偏好使用独立的 store。 */
internal val Context.appearanceDataStore by preferencesDataStore(name = "appearance")
