/*
 * Stores per-window on/off switches for floating overlay windows in a preferences DataStore and
 * mirrors them in an in-memory map for synchronous reads. Collecting enabledFlow keeps that map
 * current, and setEnabled updates it before writing to disk. Pure helpers build keys, pick the
 * visible windows in a fixed order and compute stack offsets.
 */
package com.cyvador.bubbook.data.datastore

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

/** 三个预设悬浮窗用固定 key。 */
const val OVERLAY_KEY_BREAST = "breast"
const val OVERLAY_KEY_SLEEP = "sleep"
const val OVERLAY_KEY_WALK = "walk"
/** 自定义悬浮窗 key 前缀，后接 typeId。 */
const val OVERLAY_KEY_CUSTOM_PREFIX = "custom:"

private val Context.overlayWindowDataStore by preferencesDataStore("overlay_window")

fun overlayKeyCustom(typeId: String): String {
    check(typeId.isNotBlank()) { "自定义悬浮窗缺少类型" }
    return OVERLAY_KEY_CUSTOM_PREFIX + typeId
}

/** 默认开（无记录即开）。 */
fun overlayWindowEnabled(stored: Boolean?): Boolean = stored ?: true

/** 保持显示且开关已开的才显示，按固定顺序返回对应 key。 */
fun overlayKeysToShow(
    breastSticky: Boolean, sleepSticky: Boolean, walkSticky: Boolean, customSticky: Boolean,
    customTypeId: String,
    breastEnabled: Boolean, sleepEnabled: Boolean, walkEnabled: Boolean, customEnabled: Boolean,
): List<String> = buildList {
    if (breastSticky && breastEnabled) add(OVERLAY_KEY_BREAST)
    if (sleepSticky && sleepEnabled) add(OVERLAY_KEY_SLEEP)
    if (walkSticky && walkEnabled) add(OVERLAY_KEY_WALK)
    // The custom key is built only when this branch runs, so a blank customTypeId throws only if
    // the custom window is both sticky and enabled.
    if (customSticky && customEnabled) add(overlayKeyCustom(customTypeId))
}

/** 第 [index] 个悬浮球在竖向堆叠中的偏移像素。 */
fun overlayBallStackOffsetPx(index: Int, ballWindowPx: Int): Int =
    index.also { check(it >= 0) { "悬浮球序号不能为负" } } * ballWindowPx.also { check(it > 0) { "悬浮球窗口高度无效" } }

/**
 * 运行期内存缓存：同步读取开关，无需每次读 DataStore。
 * 由收集 [enabledFlow] 刷新。
 */
object OverlayWindowStore {
    /**
     * Volatile so that a map swapped in by the collector or by setEnabled is visible to readers on
     * other threads.
     */
    @Volatile
    internal var cached: Map<String, Boolean> = emptyMap()

    /**
     * Returns the current map reference, which stays stable because updates replace the map
     * instead of mutating it.
     */
    fun snapshot(): Map<String, Boolean> = cached

    /** 读取缓存中的开关，无记录默认开。 */
    fun isEnabled(key: String): Boolean { check(key.isNotBlank()) { "悬浮窗开关缺少键" }; return overlayWindowEnabled(cached[key]) }

    /**
     * Keeps only Boolean entries, keyed by preference name. Until this flow is collected, the
     * cache stays empty and every key reads as enabled.
     */
    fun enabledFlow(context: Context): Flow<Map<String, Boolean>> =
        context.overlayWindowDataStore.data
            .map { prefs -> buildMap { prefs.asMap().forEach { (k, v) -> if (v is Boolean) put(k.name, v) } } }
            .onEach { cached = it }

    /** 先改内存缓存再落盘，缓存立即生效。 */
    suspend fun setEnabled(context: Context, key: String, enabled: Boolean) {
        check(key.isNotBlank()) { "悬浮窗开关缺少键" }
        cached = cached + (key to enabled) // 不可变替换
        context.overlayWindowDataStore.edit { it[booleanPreferencesKey(key)] = enabled }
    }

    /** 仅测试：重置内存缓存与 DataStore。 */
    internal suspend fun clearForTest(context: Context) {
        cached = emptyMap()
        // A running enabledFlow collector then emits an empty map.
        context.overlayWindowDataStore.edit { it.clear() }
    }
}
