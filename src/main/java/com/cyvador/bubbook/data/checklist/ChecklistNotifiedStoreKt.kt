/*
 * Declares the one checklist_notified preferences DataStore, attached to Context, that
 * ChecklistNotifiedStore reads and writes. It also provides a helper that wipes every entry in
 * that store.
 */
@file:JvmName("ChecklistNotifiedStoreKt")

package com.cyvador.bubbook.data.checklist

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore

internal val Context.checklistNotifiedDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "checklist_notified",
)

internal suspend fun clearChecklistNotifiedForTest(context: Context) {
    val appContext = context.applicationContext
    appContext.checklistNotifiedDataStore.edit { it.clear() }
}
