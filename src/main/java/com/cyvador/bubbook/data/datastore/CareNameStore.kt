/*
 * Reads per-user, per-baby care-name data from the shared care_names preferences DataStore. Each
 * getter builds a string key from the ids and takes one snapshot with first(). It then decodes the
 * stored string, or returns an empty result when the key is absent.
 */
package com.cyvador.bubbook.data.datastore

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

object CareNameStore {

    /** 读取某 kind 的自定义名。 */
    suspend fun getCustomNames(context: Context, kind: String, userId: String, babyId: String): List<String> {
        val key = stringPreferencesKey(careNameKey(kind, userId, babyId))
        val prefs = context.careNamesDataStore.data.first()
        val raw = prefs[key] ?: return emptyList()
        return decodeCareNames(raw)
    }

    /** 读取药品单位表（name → unit）。 */
    suspend fun getMedicineUnits(context: Context, userId: String, babyId: String): Map<String, String> {
        val key = stringPreferencesKey(medicineUnitKey(userId, babyId))
        val prefs = context.careNamesDataStore.data.first()
        val raw = prefs[key] ?: return emptyMap()
        return decodeMedicineUnits(raw)
    }

    /**
     * Tonic units use the same decoding as medicine units; only the key differs.
     */
    suspend fun getTonicUnits(context: Context, userId: String, babyId: String): Map<String, String> {
        val key = stringPreferencesKey(tonicUnitKey(userId, babyId))
        val prefs = context.careNamesDataStore.data.first()
        val raw = prefs[key] ?: return emptyMap()
        return decodeMedicineUnits(raw)
    }

    /** 药品预置目录是否已 seed 过。 */
    suspend fun isMedicineCatalogSeeded(context: Context, userId: String, babyId: String): Boolean {
        val key = stringPreferencesKey(medicineCatalogSeededKey(userId, babyId))
        val prefs = context.careNamesDataStore.data.first()
        // Any stored value other than the string "1", including a missing key, counts as not
        // seeded.
        return prefs[key] == "1"
    }

    /** 仅测试：清空 care_names DataStore。 */
    internal suspend fun clearForTest(context: Context) {
        // Removes every key in the store, across all users and babies.
        context.careNamesDataStore.edit { it.clear() }
    }
}
