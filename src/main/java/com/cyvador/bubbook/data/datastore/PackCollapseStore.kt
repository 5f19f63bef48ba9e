/*
 * Stores which sections are collapsed as a set of UUID strings in a preferences DataStore. Reads
 * give a flow of UUIDs, and each toggle call flips one section's membership.
 */
package com.cyvador.bubbook.data.datastore

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import java.util.LinkedHashSet
import java.util.UUID

class PackCollapseStore(
    context: Context,
) {
    private val store = context.applicationContext.packCollapseDataStore

    /**
     * Each stored string is parsed back into a UUID, so a malformed entry makes the flow throw.
     * LinkedHashSet keeps the iteration order of the stored set.
     */
    fun observeCollapsed(): Flow<Set<UUID>> = store.data.map { prefs ->
        prefs[COLLAPSED].orEmpty().mapTo(LinkedHashSet()) { UUID.fromString(it) }
    }

    suspend fun toggle(sectionId: UUID) {
        store.edit { prefs ->
            val current = prefs[COLLAPSED].orEmpty()
            val key = sectionId.toString()
            // Toggling the same id twice restores the original set.
            prefs[COLLAPSED] = if (key in current) current - key else current + key
        }
    }

    private companion object {
        val COLLAPSED = stringSetPreferencesKey("collapsed_sections")
    }
}
