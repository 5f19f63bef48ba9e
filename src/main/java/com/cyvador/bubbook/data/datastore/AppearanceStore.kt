/*
 * Keeps the app's appearance settings (mode, day and night switch minutes, reduce-motion flag,
 * font step and font id) in a DataStore and copies every known state into a SharedPreferences
 * mirror that can be read synchronously. Each setter edits the DataStore in one transaction,
 * rebuilds the full choice from the edited preferences, and then rewrites the whole mirror. The
 * choice flow rebuilds the same choice on every DataStore emission and refreshes both the mirror
 * and the in-memory reduce-motion flag as a side effect. peekChoice reads only the mirror, so it
 * reflects whatever the last write or collected emission left there.
 */
package com.cyvador.bubbook.data.datastore

import android.content.Context
import android.content.SharedPreferences

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

/** 外观真源：写入只走 DataStore；SharedPreferences 只保存首帧启动镜像。 */
object AppearanceStore {
    /**
     * Read by isReduceMotion from any thread without suspending; it stays false until
     * setReduceMotion runs or a choice flow emits.
     */
    @Volatile private var cachedReduceMotion = false

    // 首帧启动镜像：可在 DataStore 采集前同步读出外观。
    private const val BOOT_PREFS = "appearance_boot"
    /**
     * Mirror keys live in a separate SharedPreferences file, so reusing the DataStore key names
     * cannot collide with them.
     */
    private const val BOOT_MODE = "mode"
    private const val BOOT_DAY_MINUTE = "day_minute"
    private const val BOOT_NIGHT_MINUTE = "night_minute"
    private const val BOOT_REDUCE_MOTION = "reduce_motion"
    private const val BOOT_FONT_STEP = "font_step"
    private const val BOOT_FONT_ID = "font_id"
    /**
     * Mode and font step are kept as strings through their stored-value helpers, and the two
     * window minutes as ints.
     */
    private val KEY_MODE = stringPreferencesKey("mode")
    private val KEY_DAY_MINUTE = intPreferencesKey("day_minute")
    private val KEY_NIGHT_MINUTE = intPreferencesKey("night_minute")
    private val KEY_REDUCE_MOTION = booleanPreferencesKey("reduce_motion")
    private val KEY_FONT_STEP = stringPreferencesKey("font_step")
    private val KEY_FONT_ID = stringPreferencesKey("font_id")

    /**
     * Uses the application context so the mirror is the same file whichever context the caller
     * passes.
     */
    private fun bootPrefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(BOOT_PREFS, Context.MODE_PRIVATE)

    /** 把当前外观写入启动镜像。 */
    private fun writeBootMirror(context: Context, choice: AppearanceChoice) {
        // Every call writes all six fields from one choice, so the mirror is always a whole
        // snapshot; apply() writes to disk asynchronously.
        bootPrefs(context).edit()
            .putString(BOOT_MODE, appearanceStoredValue(choice.mode))
            .putInt(BOOT_DAY_MINUTE, choice.dayMinute)
            .putInt(BOOT_NIGHT_MINUTE, choice.nightMinute)
            .putBoolean(BOOT_REDUCE_MOTION, choice.reduceMotion)
            .putString(BOOT_FONT_STEP, fontStepStoredValue(choice.fontStep))
            .putString(BOOT_FONT_ID, choice.fontId.storedValue)
            .apply()
    }

    /** 从启动镜像同步读出外观；镜像不存在则退回默认外观（浅色，7:00 / 21:00）。 */
    fun peekChoice(context: Context): AppearanceChoice {
        val prefs = bootPrefs(context)
        // The default is used only when mode, day minute and font step are all absent; if any one
        // exists, the other missing fields go to appearanceChoice as null.
        if (!prefs.contains(BOOT_MODE) && !prefs.contains(BOOT_DAY_MINUTE) && !prefs.contains(BOOT_FONT_STEP)) return AppearanceChoice(AppearanceMode.Light, 420, 1260)
        return appearanceChoice(
            prefs.getString(BOOT_MODE, null),
            prefs.takeIf { it.contains(BOOT_DAY_MINUTE) }?.getInt(BOOT_DAY_MINUTE, 420),
            prefs.takeIf { it.contains(BOOT_NIGHT_MINUTE) }?.getInt(BOOT_NIGHT_MINUTE, 1260),
            prefs.getBoolean(BOOT_REDUCE_MOTION, false),
            prefs.getString(BOOT_FONT_STEP, null),
            prefs.getString(BOOT_FONT_ID, null)
        )
    }

    /**
     * Clears the cache, then the mirror with a blocking commit, then the DataStore.
     */
    internal suspend fun clearForTest(context: Context) {
        cachedReduceMotion = false
        bootPrefs(context).edit().clear().commit()
        context.appearanceDataStore.edit { it.clear() }
    }

    fun isReduceMotion(): Boolean = cachedReduceMotion

    /**
     * The side effects in onEach run only while the flow is being collected, so the cache and the
     * mirror follow DataStore changes only during collection.
     */
    fun choice(context: Context): Flow<AppearanceChoice> {
        return context.appearanceDataStore.data.map { preferences ->
            appearanceChoice(
                preferences[KEY_MODE],
                preferences[KEY_DAY_MINUTE],
                preferences[KEY_NIGHT_MINUTE],
                preferences[KEY_REDUCE_MOTION],
                preferences[KEY_FONT_STEP],
                preferences[KEY_FONT_ID]
            )
        }.onEach { choice ->
            cachedReduceMotion = choice.reduceMotion
            writeBootMirror(context, choice)
        }
    }

    suspend fun setMode(context: Context, mode: AppearanceMode) {
        lateinit var updated: AppearanceChoice
        // The Schedule check runs inside the edit block, so it reads the stored window in the same
        // transaction. If it throws, the exception leaves edit, nothing is saved, and the mirror
        // is not written.
        context.appearanceDataStore.edit { preferences ->
            check(
                mode != AppearanceMode.Schedule ||
                    appearanceMinute(preferences[KEY_DAY_MINUTE], 420) != appearanceMinute(preferences[KEY_NIGHT_MINUTE], 1260)
            ) { "白天和夜里不能是同一时刻" }
            preferences[KEY_MODE] = appearanceStoredValue(mode)
            updated = appearanceChoice(
                preferences[KEY_MODE],
                preferences[KEY_DAY_MINUTE],
                preferences[KEY_NIGHT_MINUTE],
                preferences[KEY_REDUCE_MOTION],
                preferences[KEY_FONT_STEP],
                preferences[KEY_FONT_ID]
            )
        }
        // The mirror is written only after the DataStore edit has returned, so a failed edit
        // leaves the mirror unchanged.
        writeBootMirror(context, updated)
    }

    suspend fun setFontId(context: Context, fontId: AppFontId) {
        // edit returns the preferences as they are after the transaction, and this snapshot feeds
        // the mirror.
        val preferences = context.appearanceDataStore.edit { current -> current[KEY_FONT_ID] = fontId.storedValue }
        mirrorFontUpdate(context, preferences)
    }

    /** 当前字体不是免费字体时退回 WenKai。 */
    internal suspend fun resetDownloadedFont(context: Context) {
        // A free font is left as it is, but the mirror is still rewritten from the returned
        // snapshot.
        val preferences = context.appearanceDataStore.edit { current ->
            if (!AppFontId.parse(current[KEY_FONT_ID]).isFree) {
                current[KEY_FONT_ID] = AppFontId.WenKai.storedValue
            }
        }
        mirrorFontUpdate(context, preferences)
    }

    private fun mirrorFontUpdate(context: Context, preferences: Preferences) {
        writeBootMirror(
            context,
            appearanceChoice(
                preferences[KEY_MODE],
                preferences[KEY_DAY_MINUTE],
                preferences[KEY_NIGHT_MINUTE],
                preferences[KEY_REDUCE_MOTION],
                preferences[KEY_FONT_STEP],
                preferences[KEY_FONT_ID]
            )
        )
    }

    suspend fun setFontStep(context: Context, step: FontStep) {
        lateinit var updated: AppearanceChoice
        context.appearanceDataStore.edit { preferences ->
            preferences[KEY_FONT_STEP] = fontStepStoredValue(step)
            updated = appearanceChoice(
                preferences[KEY_MODE],
                preferences[KEY_DAY_MINUTE],
                preferences[KEY_NIGHT_MINUTE],
                preferences[KEY_REDUCE_MOTION],
                preferences[KEY_FONT_STEP],
                preferences[KEY_FONT_ID]
            )
        }
        writeBootMirror(context, updated)
    }

    suspend fun setReduceMotion(context: Context, enabled: Boolean) {
        // The cache is set before the edit, so isReduceMotion shows the new value at once and
        // keeps it even if the edit throws.
        cachedReduceMotion = enabled
        lateinit var updated: AppearanceChoice
        context.appearanceDataStore.edit { preferences ->
            preferences[KEY_REDUCE_MOTION] = enabled
            updated = appearanceChoice(
                preferences[KEY_MODE],
                preferences[KEY_DAY_MINUTE],
                preferences[KEY_NIGHT_MINUTE],
                preferences[KEY_REDUCE_MOTION],
                preferences[KEY_FONT_STEP],
                preferences[KEY_FONT_ID]
            )
        }
        writeBootMirror(context, updated)
    }

    suspend fun setWindow(context: Context, dayMinute: Int, nightMinute: Int) {
        // Minutes must fall within one day, 0 to 1439; for example 1440 is rejected. Both checks
        // run before the edit, so bad input never reaches the store.
        check(dayMinute in 0 until 1440 && nightMinute in 0 until 1440) {
            "非法外观时刻: $dayMinute / $nightMinute"
        }
        // 白天与夜里的切换时刻必须不同。
        check(dayMinute != nightMinute) { "白天和夜里不能是同一时刻" }
        lateinit var updated: AppearanceChoice
        // Both minutes are written in one transaction, so no reader can see a half-updated window.
        context.appearanceDataStore.edit { preferences ->
            preferences[KEY_DAY_MINUTE] = dayMinute
            preferences[KEY_NIGHT_MINUTE] = nightMinute
            updated = appearanceChoice(
                preferences[KEY_MODE],
                preferences[KEY_DAY_MINUTE],
                preferences[KEY_NIGHT_MINUTE],
                preferences[KEY_REDUCE_MOTION],
                preferences[KEY_FONT_STEP],
                preferences[KEY_FONT_ID]
            )
        }
        writeBootMirror(context, updated)
    }
}
