/*
 * Keeps the live-timer foreground service and the overlay service in step with the feed, sleep,
 * walk and custom timer states. Each call reads those global states and the lock-screen and
 * overlay settings as they are right then. resolveLiveTimerServiceMode turns them into Stop,
 * LockScreen or OverlayKeepAlive. ensure acts on that mode. syncOverlay starts or stops only the
 * overlay service, based on currentOverlayKeys and the overlay permission, and ignores the
 * lock-screen setting.
 */
package com.cyvador.bubbook.ui.timer

import android.content.Context
import android.content.Intent
import android.provider.Settings

import androidx.core.content.ContextCompat

import com.cyvador.bubbook.data.datastore.LiveTimerStore
import com.cyvador.bubbook.data.datastore.OverlayWindowStore
import com.cyvador.bubbook.data.datastore.overlayKeyCustom
import com.cyvador.bubbook.data.datastore.overlayKeysToShow
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.ui.custom.CustomTimer
import com.cyvador.bubbook.ui.custom.CustomTimerState
import com.cyvador.bubbook.ui.feed.FeedOverlayLauncher
import com.cyvador.bubbook.ui.feed.FeedTimer
import com.cyvador.bubbook.ui.feed.FeedTimerState
import com.cyvador.bubbook.ui.sleep.sleepTimer
import com.cyvador.bubbook.ui.sleep.SleepTimerState
import com.cyvador.bubbook.ui.walk.walkTimer
import com.cyvador.bubbook.ui.walk.WalkTimerState

object LiveTimerLauncher {

    /** 任一计时（快捷按钮粘性或自定义计时）需要保留 → 返回 true */
    fun anyStickySession(): Boolean =
        FeedTimer.state.value.shouldKeepSession() ||
                sleepTimer.state.value.shouldKeepSession() ||
                walkTimer.state.value.shouldKeepSession() ||
                CustomTimer.state.value.shouldKeepSession()

    /**
     * 此刻应该让计时常驻服务处于什么模式。
     * 锁屏计时设置决定走哪一路：开着就走锁屏，关着才看浮窗。
     */
    internal fun currentMode(context: Context): LiveTimerServiceMode {
        val appContext = context.applicationContext
        return resolveLiveTimerServiceMode(
            anySticky = anyStickySession(),
            lockTimerEnabled = LiveTimerStore.isEnabled(),
            hasActiveOverlays = currentOverlayKeys().isNotEmpty(),
            // 从 app 上下文现查悬浮窗权限
            canDrawOverlays = Settings.canDrawOverlays(appContext),
        )
    }

    /**
     * 按当前模式拉起或停掉计时常驻服务。
     * 从后台启动前台服务可能被系统拒绝，这时只记一条日志。
     */
    fun ensure(context: Context) {
        val appContext = context.applicationContext
        // Computed from the current timer states, so a call made after a timer changes sees the
        // change.
        val mode = currentMode(appContext)
        if (mode == LiveTimerServiceMode.Stop) {
            // Stop mode never calls stopService on LiveTimerService; it asks requestSync instead
            // and stops the overlay service directly.
            LiveTimerService.requestSync()
            FeedOverlayLauncher.stopService(appContext)
            return
        }
        try {
            // LockScreen and OverlayKeepAlive start the same service with a bare Intent; the mode
            // is not passed along.
            ContextCompat.startForegroundService(
                appContext,
                Intent(appContext, LiveTimerService::class.java),
            )
        } catch (e: IllegalStateException) {
            AppLog.w("LiveTimer", "后台不允许启动计时前台服务，等回到前台再挂", e)
        }
    }

    /** 没有任何需要保留的计时 → 直接停服务。 */
    fun stopIfIdle(context: Context) {
        // Unlike ensure, this ignores the settings: any kept session, even one whose mode resolves
        // to Stop, leaves both services untouched.
        if (anyStickySession()) return
        val appContext = context.applicationContext
        LiveTimerService.requestSync()
        FeedOverlayLauncher.stopService(appContext)
    }

    /** 按当前状态启停浮窗服务。 */
    fun syncOverlay(context: Context) {
        val appContext = context.applicationContext
        val keys = currentOverlayKeys()
        // The overlay service runs only when at least one key is shown and the overlay permission
        // is granted.
        if (keys.isNotEmpty() && Settings.canDrawOverlays(appContext)) {
            FeedOverlayLauncher.startService(appContext)
        } else {
            // 没有要显示的浮窗或没有悬浮窗权限
            FeedOverlayLauncher.stopService(appContext)
        }
    }

    /** 此刻浮窗该显示哪些计时入口；每类受它自己的浮窗开关管。 */
    fun currentOverlayKeys(): List<String> {
        val customState = CustomTimer.state.value
        // Read once and reused, so the custom overlay switch is looked up only while a custom
        // session is kept.
        val customPersistent = customState.shouldKeepSession()
        return overlayKeysToShow(
            FeedTimer.state.value.shouldKeepSession(),
            sleepTimer.state.value.shouldKeepSession(),
            walkTimer.state.value.shouldKeepSession(),
            customPersistent,
            customState.customTypeId,
            OverlayWindowStore.isEnabled("breast"),
            OverlayWindowStore.isEnabled("sleep"),
            OverlayWindowStore.isEnabled("walk"),
            customPersistent &&
                OverlayWindowStore.isEnabled(overlayKeyCustom(customState.customTypeId)),
        )
    }
}

/**
 * 裁决计时常驻服务的模式：没有粘性计时就停；锁屏计时开着走锁屏；
 * 否则有要显示的浮窗且有悬浮窗权限才保活，不然也停。
 */
internal fun resolveLiveTimerServiceMode(
    anySticky: Boolean,
    lockTimerEnabled: Boolean,
    hasActiveOverlays: Boolean,
    canDrawOverlays: Boolean,
): LiveTimerServiceMode {
    // Checks run in order of precedence; e.g. sticky true, lock timer off, overlays present but no
    // permission ends in Stop.
    if (!anySticky) return LiveTimerServiceMode.Stop
    if (lockTimerEnabled) return LiveTimerServiceMode.LockScreen
    return if (hasActiveOverlays && canDrawOverlays) {
        LiveTimerServiceMode.OverlayKeepAlive
    } else {
        LiveTimerServiceMode.Stop
    }
}
