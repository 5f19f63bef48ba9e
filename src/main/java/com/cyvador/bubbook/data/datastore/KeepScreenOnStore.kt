/*
 * Keeps a per-key keep-screen-on switch in a Preferences DataStore and mirrors it in a volatile
 * in-memory map. Writes update the map first and then persist. Collecting enabledFlow replaces the
 * map with whatever DataStore holds, so reads through isEnabled and snapshot stay synchronous and
 * never suspend.
 */
package com.cyvador.bubbook.data.datastore

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

/**
 * 屏幕常亮开关持久化：按 key 分别记录「进入对应记录页时是否保持屏幕常亮」。
 *
 * - 内置类型 key：`breast` / `walk` / `sleep`。
 * - 自定义类型 key：`custom:{typeId}`。
 *
 * 未记录过的 key，[isEnabled] 返回 `false`（默认不常亮）。
 */
object KeepScreenOnStore {

    /**
     * The cache is updated before the suspending edit, so isEnabled returns the new value at once,
     * even while the edit is still running or if it fails.
     */
    suspend fun setEnabled(context: Context, key: String, enabled: Boolean) {
        check(key.isNotBlank()) { "屏幕常亮开关缺少键" }
        cached = cached + (key to enabled)
        context.keepScreenOnDataStore.edit { prefs ->
            prefs[booleanPreferencesKey(key)] = enabled
        }
    }

    /**
     * 同步快照：[setEnabled] 后立即可见，收集 [enabledFlow] 时随 DataStore 刷新。
     * 不保证与 DataStore 一致；要严格一致请用 [enabledFlow]。
     */
    @Volatile
    private var cached: Map<String, Boolean> = emptyMap()

    fun snapshot(): Map<String, Boolean> = cached

    fun isEnabled(key: String): Boolean {
        check(key.isNotBlank()) { "屏幕常亮开关缺少键" }
        // A key that was never written, or was not loaded because enabledFlow has not been
        // collected, reads as false.
        return keepScreenOnEnabled(cached[key])
    }

    fun enabledFlow(context: Context): Flow<Map<String, Boolean>> = context.keepScreenOnDataStore.data
        .map { prefs ->
            buildMap {
                // Non-Boolean entries are skipped, so the map holds only switch values under their
                // raw preference names, such as "walk" or "custom:42".
                prefs.asMap().forEach { (k, v) ->
                    if (v is Boolean) put(k.name, v)
                }
            }
        }
        .onEach { cached = it }

    @androidx.annotation.VisibleForTesting
    internal suspend fun clearForTest(context: Context) {
        cached = emptyMap()
        context.keepScreenOnDataStore.edit { it.clear() }
    }
}
