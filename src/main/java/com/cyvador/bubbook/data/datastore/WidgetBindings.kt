/*
 * Keeps which baby each home-screen widget instance shows, in one preferences DataStore. Every
 * method builds its key through key(), so a bad widget id throws before storage is touched; get
 * reads one snapshot, while observe follows later changes.
 */
package com.cyvador.bubbook.data.datastore

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate gives one shared DataStore for this file, which every method reads and edits.
 */
private val Context.widgetBindingsDataStore by preferencesDataStore(name = "widget_bindings")

/**
 * 桌面小组件的 (appWidgetId → babyId) 绑定。
 * Key 统一规则："baby_$appWidgetId"。
 *
 * 实例级：同一 widgetId 重新选宝宝会覆盖；无时间隔离。
 */
object WidgetBindings {

    fun key(appWidgetId: Int): String {
        // Zero or negative ids throw IllegalStateException; key(7) gives "baby_7".
        if (appWidgetId <= 0) error("无效 appWidgetId: $appWidgetId")
        return "baby_$appWidgetId"
    }

    suspend fun get(context: Context, appWidgetId: Int): String? {
        val prefs = context.widgetBindingsDataStore.data.first()
        return prefs[stringPreferencesKey(key(appWidgetId))]
    }

    fun observe(context: Context, appWidgetId: Int): Flow<String?> {
        val k = stringPreferencesKey(key(appWidgetId))
        // Emits null while unbound, and emits again on any store change, including other widgets'
        // keys.
        return context.widgetBindingsDataStore.data.map { it[k] }
    }

    suspend fun set(context: Context, appWidgetId: Int, babyId: String) {
        // Blank ids throw rather than being stored; unbinding goes through remove.
        if (babyId.isBlank()) error("babyId 为空")
        context.widgetBindingsDataStore.edit { it[stringPreferencesKey(key(appWidgetId))] = babyId }
    }

    suspend fun remove(context: Context, appWidgetId: Int) {
        context.widgetBindingsDataStore.edit { it.remove(stringPreferencesKey(key(appWidgetId))) }
    }

    /**
     * 【仅测试用】清空所有绑定。仅用于单测重置，禁入生产路径。删错无 undo。
     */
    internal suspend fun clearForTest(context: Context) {
        // Drops every widget's binding, not just one.
        context.widgetBindingsDataStore.edit { it.clear() }
    }
}
