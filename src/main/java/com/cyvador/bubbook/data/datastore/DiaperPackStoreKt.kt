@file:JvmName("DiaperPackStoreKt")

package com.cyvador.bubbook.data.datastore

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/** 尿布整包规格的偏好文件 "diaper_pack". */
internal val Context.diaperPackDataStore by preferencesDataStore(name = "diaper_pack")
