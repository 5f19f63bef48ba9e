/*
 * Declares the DataStore that backs KeepScreenOnStore and its key scheme: fixed keys for the
 * built-in types and a prefix plus type id for custom types. Small helpers turn a stored value and
 * page state into the keep-awake decision.
 */
@file:JvmName("KeepScreenOnStoreKt")

package com.cyvador.bubbook.data.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The preferencesDataStore delegate gives one shared instance for the "keep_screen_on" file, and
 * KeepScreenOnStore reaches it through this extension.
 */
internal val Context.keepScreenOnDataStore: DataStore<Preferences> by preferencesDataStore(name = "keep_screen_on")

/**
 * 内置类型记录期间屏幕常亮开关键常量。
 */
const val KEEP_SCREEN_ON_KEY_BREAST: String = "breast"
const val KEEP_SCREEN_ON_KEY_WALK: String = "walk"
const val KEEP_SCREEN_ON_KEY_SLEEP: String = "sleep"

/** 自定义类型 key 前缀。完整 key = `custom:` + typeId。 */
const val KEEP_SCREEN_ON_KEY_CUSTOM_PREFIX: String = "custom:"

/**
 * 构造自定义类型记录期间屏幕常亮的存储 key。
 *
 * 传入空白字符串视为编程错误，直接抛出。
 */
fun keepScreenOnKeyCustom(typeId: String): String {
    check(typeId.isNotBlank()) { "自定义屏幕常亮缺少类型" }
    // For example, typeId "42" yields "custom:42", which is stored as its own boolean preference.
    return KEEP_SCREEN_ON_KEY_CUSTOM_PREFIX + typeId
}

/**
 * 内置类型（哺乳 / 移动 / 睡眠）的屏幕常亮 key。
 *
 * 未识别的类型返回 null，调用方应视为关闭。
 */
fun keepScreenOnKeyForBuiltIn(type: String): String? = when (type) {
    "breast" -> KEEP_SCREEN_ON_KEY_BREAST
    "walk" -> KEEP_SCREEN_ON_KEY_WALK
    "sleep" -> KEEP_SCREEN_ON_KEY_SLEEP
    else -> null
}

/**
 * 是否保持屏幕常亮；未存储的值视为关闭（默认 `false`）。
 */
fun keepScreenOnEnabled(stored: Boolean?): Boolean = stored ?: false

/**
 * 当前页面是否需要保持屏幕常亮：处于该页面且开关已打开。
 */
fun shouldKeepScreenOn(onPage: Boolean, prefEnabled: Boolean): Boolean = onPage && prefEnabled

/**
 * App 级屏幕常亮控制器单例。
 */
val AppScreenKeepAwake: ScreenKeepAwakeCoordinator = ScreenKeepAwakeCoordinator()
