/*
 * Keeps one string per user, baby and checklist item in the checklist_notified preferences
 * DataStore, keyed as userId/babyId/itemId. get and set work on a single key, while clearBaby
 * removes every key that shares the user and baby prefix.
 */
package com.cyvador.bubbook.data.checklist

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import java.util.UUID

class ChecklistNotifiedStore(context: Context) {

    private val appContext = context.applicationContext

    suspend fun get(userId: String, babyId: UUID, itemId: UUID): String? {
        val prefKey = prefKey(userId, babyId, itemId)
        val key = stringPreferencesKey(prefKey)
        // first() reads one snapshot of the data and returns null if this key was never set.
        return appContext.checklistNotifiedDataStore.data.first()[key]
    }

    suspend fun set(userId: String, babyId: UUID, itemId: UUID, value: String) {
        val prefKey = prefKey(userId, babyId, itemId)
        val key = stringPreferencesKey(prefKey)
        appContext.checklistNotifiedDataStore.edit { it[key] = value }
    }

    suspend fun clearBaby(userId: String, babyId: UUID) {
        val prefix = "$userId/$babyId/"
        appContext.checklistNotifiedDataStore.edit { prefs ->
            val keys = prefs.asMap().keys.filter { it.name.startsWith(prefix) }
            keys.forEach { prefs.remove(it) }
        }
    }

    private fun prefKey(userId: String, babyId: UUID, itemId: UUID): String =
        "$userId/$babyId/$itemId"
}
