/*
 * Starts and stops the feed overlay service and decides when to guide the user toward the overlay
 * and notification permissions. Both guidance checks read flags from one private SharedPreferences
 * file, so each prompt shows once. Callers first check shouldPromptFor or
 * shouldAskNotificationPermission, then show the prompt, then call the matching mark method to
 * record it.
 */
package com.cyvador.bubbook.ui.feed

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.cyvador.bubbook.data.datastore.OverlayWindowStore
import com.cyvador.bubbook.data.diagnostics.AppLog

/**
 * [FeedOverlayService] 的启动入口，以及系统悬浮窗与通知权限的引导判定。
 */
object FeedOverlayLauncher {

    fun startService(context: Context) {
        // 后台不允许启动时失败吞掉，等回到前台再挂。
        try {
            // Only IllegalStateException is caught; any other exception from startService still
            // reaches the caller.
            context.startService(Intent(context, FeedOverlayService::class.java))
        } catch (e: IllegalStateException) {
            AppLog.w("FeedOverlay", "后台不允许启动悬浮窗，等回到前台再挂", e)
        }
    }

    /** 停止悬浮窗服务。 */
    fun stopService(context: Context) {
        context.stopService(Intent(context, FeedOverlayService::class.java))
    }

    // ── 系统悬浮窗授权引导：提示只弹一次 ──

    private const val PREFS = "feed_overlay"
    private const val KEY_OVERLAY_PROMPT_SHOWN = "overlay_prompt_shown"

    /** 授权提示是否尚未弹过。 */
    fun shouldShowOverlayPrompt(context: Context): Boolean =
        !prefs(context).getBoolean(KEY_OVERLAY_PROMPT_SHOWN, false)

    /** 判定是否该为 [overlayKey] 弹授权提示：该窗已启用、尚无系统悬浮窗权限且提示未弹过时为 true。 */
    fun shouldPromptFor(context: Context, overlayKey: String): Boolean {
        // A blank key fails here with IllegalStateException before any store or permission is
        // read.
        check(overlayKey.isNotBlank()) { "悬浮窗引导缺少类型" }
        // All three conditions must hold; because of the && order, canDrawOverlays and the prefs
        // read are skipped when the window is not enabled.
        return OverlayWindowStore.isEnabled(overlayKey) &&
            !Settings.canDrawOverlays(context) && shouldShowOverlayPrompt(context)
    }

    /** 记下授权提示已弹过。 */
    fun markOverlayPromptShown(context: Context) {
        // apply writes to disk in the background, but the next read in this process already sees
        // true.
        prefs(context).edit().putBoolean(KEY_OVERLAY_PROMPT_SHOWN, true).apply()
    }

    /** API 33+ 上未授予通知权限且尚未请求过时为 true。 */
    fun shouldAskNotificationPermission(context: Context): Boolean {
        // Below API 33, POST_NOTIFICATIONS is not a runtime permission, so no prompt is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        val granted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        return !granted && !prefs(context).getBoolean(KEY_NOTIF_ASKED, false)
    }

    /** 记下已请求过通知权限。 */
    fun markNotificationAsked(context: Context) {
        prefs(context).edit().putBoolean(KEY_NOTIF_ASKED, true).apply()
    }

    private const val KEY_NOTIF_ASKED = "notif_permission_asked"

    /** 跳系统「显示在其他应用上层」页所用 Intent。 */
    fun overlaySettingsIntent(context: Context): Intent =
        Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:${context.packageName}"),
        )

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
