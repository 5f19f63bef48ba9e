/*
 * Keeps, per user and baby, the ordered list of enabled record types and the list of hidden custom
 * type ids in one preferences DataStore. enabledFlow first runs one-time seeding steps for walk,
 * bath and marks inside a single edit, each guarded by its own boolean flag, then streams the
 * decoded enabled list. hiddenFlow streams the hidden ids. mergedEnabledFlow combines both with a
 * caller-supplied flow of active custom ids, and setOrder writes both lists together.
 */
package com.cyvador.bubbook.data.datastore

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/**
 * All users and babies share this single DataStore; they are kept apart only by the key names that
 * the key helper functions build.
 *
 * 记录类型偏好本地 DataStore。
 */
internal val Context.recordTypePrefs by preferencesDataStore("record_type_list_config")

object RecordTypePrefs {

    fun enabledFlow(context: Context, userId: String, babyId: String): Flow<List<String>> {
        val key = stringPreferencesKey(recordTypeEnabledKey(userId, babyId))
        val walkSeededKey = booleanPreferencesKey(recordTypeWalkSeededKey(userId, babyId))
        val bathSeededKey = booleanPreferencesKey(recordTypeBathSeededKey(userId, babyId))
        val marksSeededKey = booleanPreferencesKey(recordTypeMarksSeededKey(userId, babyId))
        // The seeding edit runs each time the returned flow is collected, before anything is
        // emitted; once all three flags are set, later runs leave the stored list unchanged.
        return flow {
            // Apply each one-time seeding step before emitting the stored order.
            context.recordTypePrefs.edit { prefs ->
                val current = prefs[key]
                val withWalk = seedWalkEnabled(current, prefs[walkSeededKey] == true)
                if (prefs[walkSeededKey] != true) {
                    // The list is rewritten only when one is already stored and seeding changed
                    // it; with no stored list the flag is still set, so this step never runs for a
                    // list saved later.
                    if (current != null && withWalk != decodeEnabledTypes(current)) {
                        prefs[key] = encodeEnabledTypes(withWalk)
                    }
                    prefs[walkSeededKey] = true
                }
                // The key is read again so the bath step starts from the walk step's result.
                val afterWalk = prefs[key]
                val withBath = seedBathEnabled(afterWalk, prefs[bathSeededKey] == true)
                if (prefs[bathSeededKey] != true) {
                    if (afterWalk != null && withBath != decodeEnabledTypes(afterWalk)) {
                        prefs[key] = encodeEnabledTypes(withBath)
                    }
                    prefs[bathSeededKey] = true
                }
                val afterBath = prefs[key]
                val withMarks = seedMarksEnabled(afterBath, prefs[marksSeededKey] == true)
                if (prefs[marksSeededKey] != true) {
                    if (afterBath != null && withMarks != decodeEnabledTypes(afterBath)) {
                        prefs[key] = encodeEnabledTypes(withMarks)
                    }
                    prefs[marksSeededKey] = true
                }
            }
            // emitAll keeps following DataStore updates, so later setOrder writes are emitted
            // again.
            emitAll(
                context.recordTypePrefs.data.map { prefs ->
                    decodeEnabledTypes(prefs[key])
                },
            )
        }
    }

    fun hiddenFlow(context: Context, userId: String, babyId: String): Flow<List<String>> {
        val key = stringPreferencesKey(recordTypeCustomHiddenKey(userId, babyId))
        return context.recordTypePrefs.data.map { prefs ->
            decodeHiddenCustomIds(prefs[key])
        }
    }

    // combine emits only after all three flows have emitted once, then merges again whenever any
    // of them changes.
    fun mergedEnabledFlow(
        context: Context,
        userId: String,
        babyId: String,
        activeCustomIds: Flow<List<String>>,
    ): Flow<List<String>> =
        combine(
            enabledFlow(context, userId, babyId),
            hiddenFlow(context, userId, babyId),
            activeCustomIds,
        ) { enabled, hiddenIds, customIds ->
            mergeEnabledWithCustomTypes(enabled, hiddenIds, customIds)
        }

    suspend fun setOrder(
        context: Context,
        userId: String,
        babyId: String,
        keys: List<String>,
        hiddenCustomIds: List<String>,
    ) {
        val enabledKey = stringPreferencesKey(recordTypeEnabledKey(userId, babyId))
        val hiddenKey = stringPreferencesKey(recordTypeCustomHiddenKey(userId, babyId))
        val encodedEnabled = encodeEnabledTypes(keys)
        val encodedHidden = encodeHiddenCustomIds(hiddenCustomIds)
        // Both lists are written in one edit, so collectors never see a new order paired with the
        // old hidden set.
        context.recordTypePrefs.edit { prefs ->
            prefs[enabledKey] = encodedEnabled
            prefs[hiddenKey] = encodedHidden
        }
    }

    /** Test-only reset of all record type preferences. */
    internal suspend fun clearForTest(context: Context) {
        context.recordTypePrefs.edit { it.clear() }
    }
}
