/*
 * Keeps a per-baby set of hidden weather names in the diary_weather_hides DataStore, stored as one
 * JSON string list under each baby's UUID key. names streams the decoded set on every store
 * change; hide first calls DiaryRules.weatherAfterHide, then reads, adds to and rewrites the list
 * inside one edit transaction.
 */
package com.cyvador.bubbook.data.datastore

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import com.cyvador.bubbook.data.traces.DiaryRules
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** 天气隐藏名的存储。 */
internal val Context.diaryWeatherHideStore by preferencesDataStore(name = "diary_weather_hides")

private val json = Json

/**
 * 按宝宝记录被隐藏的天气名。
 *
 * 存储格式：JSON `List<String>`，键为宝宝的 UUID 字符串。
 */
object DiaryWeatherHides {
    /**
     * The baby ID string is used directly as the key name, so each baby has its own independent
     * entry.
     */
    private fun key(babyId: UUID): Preferences.Key<String> =
        stringPreferencesKey(babyId.toString())

    fun names(context: Context, babyId: UUID): Flow<Set<String>> =
        context.diaryWeatherHideStore.data.map { prefs ->
            decode(prefs[key(babyId)])
        }

    /** 隐藏某个天气名。 */
    suspend fun hide(context: Context, babyId: UUID, name: String) {
        // Runs before the edit, so if it throws, nothing is written.
        DiaryRules.weatherAfterHide("", null, name)
        context.diaryWeatherHideStore.edit { prefs ->
            val consumed = decode(prefs[key(babyId)]) + name
            // Sorting gives the same JSON for the same set, whatever order the names were hidden
            // in.
            prefs[key(babyId)] =
                json.encodeToString(ListSerializer(String.serializer()), consumed.sorted())
        }
    }

    private fun decode(raw: String?): Set<String> {
        // A missing key or an empty string gives an empty set, while malformed JSON makes
        // decodeFromString throw.
        if (raw.isNullOrEmpty()) return emptySet()
        return json.decodeFromString(ListSerializer(String.serializer()), raw).toSet()
    }
}
