/*
 * Holds per-user sync client state in one Preferences DataStore: a last pulled revision per user,
 * a set of user ids that have local cache, and per-user, per-stage sets of ids whose bootstrap is
 * done. Each key ends with the user id, so users never share entries. Reads take one snapshot via
 * first(), writes go through edit, and clearAll wipes everything at once.
 */
package com.cyvador.bubbook.data.sync

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/**
 * The delegate yields a single DataStore named sync_prefs that every accessor below shares.
 */
private val Context.syncDataStore: DataStore<Preferences> by preferencesDataStore(name = "sync_prefs")

/**
 * 同步相关客户端状态（DataStore）。
 *
 * - 各用户最近一次拉取到的增量版本号（lastPulledRevision）
 * - 本机有同步缓存的用户标记
 */
object SyncPreferences {
    private const val CACHED_USERS_KEY = "cached_sync_users"

    /** 各首装引导阶段的幂等标记。 */
    enum class SyncFlag(val prefix: String) {
        Traces("traces_bootstrapped"),
        Diary("traces_diary_bootstrapped"),
        Avatar("avatar_resolved"),
        VaccinePlan("vaccine_plan_bootstrapped"),
        Lots("lots_bootstrapped"),
        Supplies("supplies_bootstrapped"),
        Reminders("reminders_bootstrapped"),
        Checklist("checklist_v3_bootstrapped"),
        Packs("packs_bootstrapped"),
        PackSections("pack_sections_bootstrapped"),
        PackItems("pack_items_sections_bootstrapped"),
        SootheRecordings("soothe_recordings_bootstrapped"),
        CustomTypes("custom_types_bootstrapped"),
        FoodMarks("food_marks_bootstrapped"),
        CareNames("care_names_bootstrapped"),
    }

    // For user "u1" the key is last_pulled_revision_u1, and a missing key reads back as 0.
    private fun lastRevisionKey(userId: String) = longPreferencesKey("last_pulled_revision_$userId")
    private val cachedUsersKey = stringSetPreferencesKey(CACHED_USERS_KEY)

    // The key is the prefix, an underscore and the user id, so Lots for "u1" gives
    // lots_bootstrapped_u1, whose value is the set of ids already handled for that stage.
    private fun flagKey(userId: String, flag: SyncFlag): Preferences.Key<Set<String>> =
        stringSetPreferencesKey("${flag.prefix}_$userId")

    /** 读取指定用户的增量版本号；未设置时返回 0。 */
    suspend fun getLastPulledRevision(context: Context, userId: String): Long =
        context.syncDataStore.data.first()[lastRevisionKey(userId)] ?: 0L

    /** 写入指定用户的增量版本号。 */
    suspend fun setLastPulledRevision(context: Context, userId: String, revision: Long) {
        // A negative revision throws IllegalArgumentException before anything is written.
        require(revision >= 0) { "同步版本无效" }
        context.syncDataStore.edit { it[lastRevisionKey(userId)] = revision }
    }

    /** 记录该用户在本机有同步缓存。 */
    suspend fun markCachedUser(context: Context, userId: String) =
        addToSet(context, cachedUsersKey, userId)

    /** 本机有同步缓存的用户 uid，包含旧版 last_pulled_at_ 键对应的用户。 */
    suspend fun cachedUserIds(context: Context): Set<String> {
        val preferences = context.syncDataStore.data.first()
        // Keys of the older form last_pulled_at_<uid> still count as cached users, so
        // last_pulled_at_u7 yields "u7".
        val legacyUsers = preferences
            .asMap()
            .keys
            .mapNotNull { key ->
                key.name.takeIf { it.startsWith("last_pulled_at_") }?.removePrefix("last_pulled_at_")
            }
        val cached = preferences[cachedUsersKey] ?: emptySet()
        // The union drops duplicates when a user appears in both sources.
        return cached + legacyUsers
    }

    suspend fun isFlag(context: Context, userId: String, flag: SyncFlag, id: String): Boolean =
        inSet(context, flagKey(userId, flag), id)

    suspend fun markFlag(context: Context, userId: String, flag: SyncFlag, id: String) =
        addToSet(context, flagKey(userId, flag), id)

    suspend fun clearFlag(context: Context, userId: String, flag: SyncFlag, id: String) =
        removeFromSet(context, flagKey(userId, flag), id)

    // A missing set behaves like an empty one, so an unmarked flag reads false.
    private suspend fun inSet(context: Context, key: Preferences.Key<Set<String>>, value: String): Boolean =
        (context.syncDataStore.data.first()[key] ?: emptySet()).contains(value)

    private suspend fun addToSet(context: Context, key: Preferences.Key<Set<String>>, value: String) {
        // Read and write happen in one edit transaction, so marks made on the same key at the same
        // time are not lost, and adding an id already present leaves the set unchanged.
        context.syncDataStore.edit { it[key] = (it[key] ?: emptySet()) + value }
    }

    private suspend fun removeFromSet(context: Context, key: Preferences.Key<Set<String>>, value: String) {
        // Removing the last id stores an empty set instead of deleting the key.
        context.syncDataStore.edit { it[key] = (it[key] ?: emptySet()) - value }
    }

    /** 清空全部同步状态。 */
    internal suspend fun clearAll(context: Context) {
        // Removes every key: revisions, cached users and flags for all users.
        context.syncDataStore.edit { it.clear() }
    }

    /** 测试用清理入口，等同于 clearAll。 */
    internal suspend fun clearForTest(context: Context) = clearAll(context)
}
