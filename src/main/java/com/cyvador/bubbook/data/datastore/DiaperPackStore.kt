/*
 * Keeps each diaper item's pack size in a Preferences DataStore, one int key per item id, plus a
 * separate key holding the most recent value set. observeAll streams every valid entry as a map.
 * The two suspend readers each take a single snapshot through first(). setPiecesPerPack writes the
 * item key and the last-set key in one edit, so both change together.
 */
package com.cyvador.bubbook.data.datastore

import android.content.Context
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import java.util.UUID

/**
 * 尿布整包规格的本机存储.
 *
 *   - key=PreferencesKeys.intKey(itemId.toString()), 值为每包片数; 不存的视为散装.
 *   - 另有 lastPiecesPerPack 全局键记录最近一次设置的值, 与按 id 存的 piecesPerPack 解耦.
 */
object DiaperPackStore {

    /** 上次设置的 piecesPerPack 全局键. 与按 id 的 piecesPerPack 解耦. */
    private val lastKey = intPreferencesKey("lastPiecesPerPack")

    /** 全量: itemId → piecesPerPack (仅 1–999 的条目; 键名不是 UUID 的跳过). */
    fun observeAll(context: Context): Flow<Map<UUID, Int>> =
        context.diaperPackDataStore.data.map { prefs ->
            prefs.asMap().mapNotNull { (key, value) ->
                val id = runCatching { UUID.fromString(key.name) }.getOrNull() ?: return@mapNotNull null
                // The last-set key fails UUID parsing above, so it never reaches the map; a value
                // that is not an Int is dropped here.
                val pieces = value as? Int ?: return@mapNotNull null
                // A stored value outside 1–999, for example 0, yields no entry, so observers treat
                // that item as loose.
                if (pieces in 1..999) id to pieces else null
            }.toMap()
        }

    /**
     * Returns the stored value as is, without the range filter, or null when the item has no key.
     */
    suspend fun piecesPerPack(context: Context, itemId: UUID): Int? =
        context.diaperPackDataStore.data.first()[intPreferencesKey(itemId.toString())]

    /** 上次设置的 piecesPerPack, 没设过返 null. */
    suspend fun lastPiecesPerPack(context: Context): Int? =
        context.diaperPackDataStore.data.first()[lastKey]

    /**
     * 设置 / 清空整包规格. null → 删除该尿布的键 (散装);
     * 非 null 时同时更新"上次设置"记忆值.
     */
    suspend fun setPiecesPerPack(context: Context, itemId: UUID, piecesPerPack: Int?) {
        // The range check runs before the edit, so an out-of-range value throws
        // IllegalArgumentException and nothing is written.
        if (piecesPerPack != null) {
            require(piecesPerPack in 1..999) { "\u6bcf\u5305\u7247\u6570\u987b\u5728 1\u2013999 \u4e4b\u95f4" }
        }
        val key = intPreferencesKey(itemId.toString())
        // Clearing with null removes only the item key, so the remembered last-set value survives.
        context.diaperPackDataStore.edit { prefs ->
            if (piecesPerPack == null) prefs.remove(key)
            else {
                prefs[key] = piecesPerPack
                prefs[lastKey] = piecesPerPack  // 记忆全局"上次设置"值
            }
        }
    }
}
