/*
 * Counts crashes that come soon after launch and reports when two fall within five minutes.
 * onAppStart must run first to store the context and the start time. recordCrashIfStartup then
 * adds the crash time to a comma-separated list in SharedPreferences, at most once per start.
 * shouldShowRecovery reads that list and clearRecovery deletes it.
 */
package com.cyvador.bubbook.data.diagnostics

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

object StartupCrashGuard {
    const val STARTUP_WINDOW_MS = 30_000L
    const val RECOVERY_WINDOW_MS = 300_000L
    const val RECOVERY_THRESHOLD = 2
    private const val PREFS_NAME = "startup_crash_guard"
    private const val KEY_CRASHES = "crashes"

    // 纯函数只统计启动后 30 秒内的崩溃，并裁剪超过 5 分钟的旧记录。
    fun recordStartupCrash(
        existing: List<Long>,
        appStartMs: Long,
        crashMs: Long
    ): List<Long> {
        // The window is inclusive: a crash 30,000 ms after start counts. A crash before start or
        // after the window returns the list unpruned.
        if (crashMs - appStartMs !in 0..STARTUP_WINDOW_MS) return existing
        // E.g. existing [100000], start 400000, crash 410000: the cutoff is 110000, so 100000 is
        // dropped and the result is [410000].
        return (existing.filter { it >= crashMs - RECOVERY_WINDOW_MS } + crashMs)
    }

    /**
     * True when at least 2 timestamps lie in [now-300000, now]; entries later than now are not
     * counted.
     */
    fun shouldTriggerRecovery(timestamps: List<Long>, nowMs: Long): Boolean =
        timestamps.count { it in (nowMs - RECOVERY_WINDOW_MS)..nowMs } >= RECOVERY_THRESHOLD

    private var appStartMs = 0L
    private var appContext: android.content.Context? = null
    /**
     * Set before the write, so even a failed attempt blocks a second record in the same start.
     */
    private var recordedCrash = false

    @Synchronized
    fun onAppStart(context: android.content.Context, nowMs: Long = System.currentTimeMillis()) {
        appContext = context.applicationContext
        appStartMs = nowMs
        recordedCrash = false
    }

    @Synchronized
    fun recordCrashIfStartup(nowMs: Long = System.currentTimeMillis()) {
        // Nothing is recorded before onAppStart.
        val context = appContext ?: return
        if (recordedCrash || nowMs - appStartMs !in 0..STARTUP_WINDOW_MS) return
        runCatching {
            val prefs = prefs(context)
            val updated = recordStartupCrash(readCrashes(prefs), appStartMs, nowMs)
            recordedCrash = true
            // 同步提交，写入失败时抛出异常。
            check(prefs.edit().putString(KEY_CRASHES, updated.joinToString(",")).commit()) { "启动崩溃计数写入失败" }
        }.onFailure { Log.w("StartupCrashGuard", "记录启动崩溃失败", it) }
    }

    fun shouldShowRecovery(context: Context, nowMs: Long = System.currentTimeMillis()): Boolean =
        shouldTriggerRecovery(readCrashes(prefs(context)), nowMs)

    @Synchronized
    fun clearRecovery(context: Context) {
        check(prefs(context).edit().remove(KEY_CRASHES).commit()) { "启动崩溃计数清除失败" }
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * A missing key yields an empty list; a non-numeric entry makes toLong throw.
     */
    private fun readCrashes(prefs: android.content.SharedPreferences): List<Long> =
        prefs.getString(KEY_CRASHES, null)
            ?.split(',')
            ?.map { it.toLong() }
            .orEmpty()
}
