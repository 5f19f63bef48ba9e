/*
 * Stores, per baby, the hidden diary mood names as a sorted JSON string array in a Preferences
 * DataStore. names streams the decoded set. hide reads, adds and rewrites within one edit. decode
 * is shared by both paths, so a missing or empty value reads as an empty set.
 */
package com.cyvador.bubbook.data.datastore

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import com.cyvador.bubbook.data.traces.DiaryRules
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.util.UUID

/**
 * 日记心情名的本机隐藏列表. 每宝宝一个键 (宝宝 id), 值为排序后的名字 JSON 字符串数组.
 */
object DiaryMoodHides {

    private fun key(babyId: UUID) = stringPreferencesKey(babyId.toString())

    fun names(context: Context, babyId: UUID): Flow<Set<String>> =
        context.diaryMoodHideStore.data.map { prefs -> decode(prefs[key(babyId)]) }

    suspend fun hide(context: Context, babyId: UUID, name: String) {
        DiaryRules.moodAfterHide("", null, name)
        context.diaryMoodHideStore.edit { prefs ->
            val next = decode(prefs[key(babyId)]) + name
            prefs[key(babyId)] = json.encodeToString(ListSerializer(String.serializer()), next.sorted())
        }
    }

    private fun decode(raw: String?): Set<String> =
        if (raw.isNullOrEmpty()) emptySet()
        else json.decodeFromString(ListSerializer(String.serializer()), raw).toSet()
}

/** 心情隐藏名的存储。 */
internal val Context.diaryMoodHideStore by preferencesDataStore(name = "diary_mood_hides")

private val json = Json
