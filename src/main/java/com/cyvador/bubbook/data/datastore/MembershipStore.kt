/*
 * Keeps, per user, a membership flag and a set of perk baby ids in membershipDataStore, keyed by
 * the user id. Each value has a Flow for observers, a one-shot suspend read of the first snapshot,
 * and a suspend writer. Every per-user call rejects a blank userId first.
 */
package com.cyvador.bubbook.data.datastore

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

object MembershipStore {
    /**
     * User id "u1" maps to "member_u1" here and to "perk_babies_u1" below.
     */
    private fun key(userId: String) = booleanPreferencesKey("member_$userId")
    private fun perkKey(userId: String) = stringSetPreferencesKey("perk_babies_$userId")

    fun perkBabyIdsFlow(context: Context, userId: String): Flow<Set<String>> {
        require(userId.isNotBlank()) { "userId 不能为空" }
        // A missing key emits an empty set, never null.
        return context.membershipDataStore.data.map { prefs -> prefs[perkKey(userId)] ?: emptySet() }
    }

    suspend fun perkBabyIds(context: Context, userId: String): Set<String> {
        require(userId.isNotBlank()) { "userId 不能为空" }
        return context.membershipDataStore.data.first()[perkKey(userId)] ?: emptySet()
    }

    suspend fun setPerkBabyIds(context: Context, userId: String, babyIds: Set<String>) {
        require(userId.isNotBlank()) { "userId 不能为空" }
        context.membershipDataStore.edit { prefs ->
            if (babyIds.isEmpty()) {
                // An empty set deletes the key rather than storing one; readers still get
                // emptySet.
                prefs.remove(perkKey(userId))
            } else {
                // 保存时统一转为小写
                prefs[perkKey(userId)] = babyIds.map { it.lowercase() }.toHashSet()
            }
        }
    }

    fun isMemberFlow(context: Context, userId: String): Flow<Boolean> {
        require(userId.isNotBlank()) { "userId 不能为空" }
        return context.membershipDataStore.data.map { prefs -> prefs[key(userId)] == true }
    }

    suspend fun isMember(context: Context, userId: String): Boolean {
        require(userId.isNotBlank()) { "userId 不能为空" }
        // A missing key reads as false.
        return context.membershipDataStore.data.first()[key(userId)] == true
    }

    suspend fun setMember(context: Context, userId: String, member: Boolean) {
        require(userId.isNotBlank()) { "userId 不能为空" }
        context.membershipDataStore.edit { prefs ->
            if (member) {
                prefs[key(userId)] = true
            } else {
                // Only members keep an entry, matching the false default on read.
                prefs.remove(key(userId))
            }
        }
    }

    suspend fun clearAll(context: Context) {
        // Removes every key in this store, for all users.
        context.membershipDataStore.edit { it.clear() }
    }

    // 仅用于单元/仪器化测试
    internal suspend fun clearForTest(context: Context) = clearAll(context)
}

private val Context.membershipDataStore by preferencesDataStore("membership")
