/*
 * Keeps the signed-in user ID and the selected baby ID in the preferences DataStore
 * `currentBabyDataStore`, exposing them as one-shot reads and as flows that emit only on change.
 * Every write except `clearForTest` does nothing unless `JourneyTestHooks.accepts(context)`
 * returns true, while reads are never gated. Switching to a different user drops the stored baby
 * ID, so a baby ID is only kept together with the user it was chosen under.
 */
package com.cyvador.bubbook.data.datastore

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.cyvador.bubbook.JourneyTestHooks
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * 宝宝数据存储
 * 使用 DataStore 存储当前选中的宝宝ID和所属用户ID
 */
object BabyDataStore {

    suspend fun setCurrentUserId(context: Context, userId: String) {
        if (!JourneyTestHooks.accepts(context)) {
            return
        }
        // Inside one edit transaction, writing the same user again keeps the selected baby. For
        // example, with "u1" stored, setting "u2" removes the baby ID, but setting "u1" again
        // leaves it in place.
        context.currentBabyDataStore.edit { preferences ->
            // 切换到其他用户时，清除之前选中的宝宝
            if (preferences[CURRENT_USER_ID_KEY] != userId) {
                preferences.remove(CURRENT_BABY_ID_KEY)
            }
            preferences[CURRENT_USER_ID_KEY] = userId
        }
    }

    suspend fun getCurrentUserId(context: Context): String? {
        return context.currentBabyDataStore.data.first()[CURRENT_USER_ID_KEY]
    }

    suspend fun setCurrentBabyId(context: Context, userId: String, babyId: String) {
        if (!JourneyTestHooks.accepts(context)) {
            return
        }
        // Writes the user directly, without the user-change check, so the baby ID always lands
        // with its owning user in one atomic edit.
        context.currentBabyDataStore.edit { preferences ->
            preferences[CURRENT_USER_ID_KEY] = userId
            preferences[CURRENT_BABY_ID_KEY] = babyId
        }
    }

    suspend fun getCurrentBabyId(context: Context): String? {
        return context.currentBabyDataStore.data.first()[CURRENT_BABY_ID_KEY]
    }

    fun currentBabyIdFlow(context: Context): Flow<String?> {
        // DataStore emits whole preference snapshots, so `distinctUntilChanged` keeps this flow
        // from re-emitting when only the user key changes.
        return context.currentBabyDataStore.data.map { it[CURRENT_BABY_ID_KEY] }.distinctUntilChanged()
    }

    fun currentUserIdFlow(context: Context): Flow<String?> {
        return context.currentBabyDataStore.data.map { it[CURRENT_USER_ID_KEY] }.distinctUntilChanged()
    }

    suspend fun clearCurrentBabyId(context: Context) {
        if (!JourneyTestHooks.accepts(context)) {
            return
        }
        context.currentBabyDataStore.edit { preferences ->
            preferences.remove(CURRENT_BABY_ID_KEY)
        }
    }

    suspend fun clearSessionLocalState(context: Context) {
        if (!JourneyTestHooks.accepts(context)) {
            return
        }
        // Removes just these two keys and leaves other preferences, unlike `clearForTest`, which
        // empties the store and skips the hook check.
        context.currentBabyDataStore.edit { preferences ->
            preferences.remove(CURRENT_USER_ID_KEY)
            preferences.remove(CURRENT_BABY_ID_KEY)
        }
    }

    internal suspend fun clearForTest(context: Context) {
        context.currentBabyDataStore.edit { it.clear() }
    }
}
