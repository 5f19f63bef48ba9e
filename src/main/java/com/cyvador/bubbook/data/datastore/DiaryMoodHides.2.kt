/*
 * Declares the Preferences DataStore file "diary_mood_hides" as a Context extension, plus a
 * private Json instance.
 */
package com.cyvador.bubbook.data.datastore

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.serialization.json.Json

/** 心情隐藏名的存储。 */
internal val Context.diaryMoodHideStore by preferencesDataStore(name = "diary_mood_hides")

private val json = Json
