/*
 * Keeps a foreground service in step with the running feed, sleep, walk and custom timers,
 * choosing between a lock-screen timer notification, an overlay keep-alive notification, or
 * stopping. LiveTimerLauncher.currentMode decides the mode; every timer or setting change, and
 * every requestSync signal, reruns publish on the main thread. For lock-screen mode, publish
 * gathers the active sessions and looks up each baby's name on IO until chooseLockScreenForeground
 * can decide. Sessions whose baby is not found are reset and persisted. The service must call
 * startForeground as soon as it is created or started, before any suspended work, and stopGone
 * undoes the foreground state and stops the service.
 */
package com.cyvador.bubbook.ui.timer

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.datastore.LiveTimerStore
import com.cyvador.bubbook.data.datastore.OverlayWindowStore
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.ui.custom.CustomTimer
import com.cyvador.bubbook.ui.feed.FeedOverlayLauncher
import com.cyvador.bubbook.ui.feed.FeedTimer
import com.cyvador.bubbook.ui.record.TimerSessions
import com.cyvador.bubbook.ui.sleep.sleepTimer
import com.cyvador.bubbook.ui.walk.walkTimer
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LiveTimerService : Service() {

    /**
     * SupervisorJob keeps one failed collector from cancelling the other, and Main.immediate runs
     * publish without a dispatch hop when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var stateJob: Job? = null
    private var syncJob: Job? = null
    /**
     * stopGone defaults to this ID, so a stop that publish triggers only takes effect if no newer
     * start command has arrived since.
     */
    private var lastStartId: Int? = null

    /**
     * Null means not in the foreground, either before the first startForeground or after stopGone.
     */
    private var foregroundNotificationId: Int? = null

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The service reaches the foreground here, before onStartCommand, with the notification ID
     * that fits the current mode.
     */
    override fun onCreate() {
        super.onCreate()
        ensureForegroundFor(LiveTimerLauncher.currentMode(this))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        val mode = LiveTimerLauncher.currentMode(this)
        // After stopGone clears the ID, a new start command must re-enter the foreground before it
        // can stop again or publish.
        if (foregroundNotificationId == null) {
            ensureForegroundFor(mode)
        }
        // Stop mode still enters the foreground first and only then removes it, and
        // START_NOT_STICKY keeps the system from recreating the service.
        if (mode == LiveTimerServiceMode.Stop) {
            stopGone(startId)
            return START_NOT_STICKY
        }
        ensureObserving()
        // 立刻同步一次
        scope.launch { publish() }
        return START_STICKY
    }

    /** 任意场景下确保已经 startForeground */
    private fun ensureForegroundFor(mode: LiveTimerServiceMode) {
        when (mode) {
            LiveTimerServiceMode.LockScreen ->
                startForegroundNow(LiveTimerNotifier.NOTIFICATION_ID, placeholderNotification())
            LiveTimerServiceMode.OverlayKeepAlive,
            LiveTimerServiceMode.Stop ->
                startForegroundNow(
                    LiveTimerNotifier.OVERLAY_NOTIFICATION_ID,
                    LiveTimerNotifier.buildOverlayKeepalive(this),
                )
        }
    }

    /**
     * The collectors are created once per service instance, and repeated start commands reuse
     * them.
     */
    private fun ensureObserving() {
        if (stateJob == null) {
            stateJob = scope.launch {
                // The combined values are ignored; each emission only triggers publish. By
                // combine's rules this starts only once all six flows have emitted at least once.
                combine(
                    listOf(
                        FeedTimer.state,
                        sleepTimer.state,
                        walkTimer.state,
                        CustomTimer.state,
                        LiveTimerStore.enabledFlow(this@LiveTimerService),
                        OverlayWindowStore.enabledFlow(this@LiveTimerService),
                    ),
                ) { _ -> Unit }.collect { publish() }
            }
        }
        if (syncJob == null) {
            syncJob = scope.launch {
                syncSignals.collect { publish() }
            }
        }
    }

    /**
     * The scope is cancelled before the overlay check, so a publish that is still suspended cannot
     * restart the foreground afterwards.
     */
    override fun onDestroy() {
        stateJob?.cancel()
        syncJob?.cancel()
        scope.cancel()
        // 当前没有悬浮窗 key 时，一并停止悬浮窗服务
        if (LiveTimerLauncher.currentOverlayKeys().isEmpty()) {
            FeedOverlayLauncher.stopService(this)
        }
        super.onDestroy()
    }

    /** 同步通知 + 悬浮 + 服务生命周期：根据当前模式把这三件事一起对齐到状态源。 */
    private suspend fun publish() {
        // 最多判定 4 轮，仍定不下来就报错
        repeat(4) {
            when (LiveTimerLauncher.currentMode(this)) {
                LiveTimerServiceMode.LockScreen -> Unit
                LiveTimerServiceMode.OverlayKeepAlive -> {
                    startForegroundNow(
                        LiveTimerNotifier.OVERLAY_NOTIFICATION_ID,
                        LiveTimerNotifier.buildOverlayKeepalive(this),
                    )
                    LiveTimerLauncher.syncOverlay(this)
                    return
                }
                LiveTimerServiceMode.Stop -> {
                    stopGone()
                    return
                }
            }

            // Slots are read again each round, so a timer that was reset by a drop in an earlier
            // round no longer appears.
            val foreground = resolveForeground(currentLockScreenSlots())
            val dropTypes = when (foreground) {
                is LockScreenForeground.Show -> foreground.dropTypes
                is LockScreenForeground.Stop -> foreground.dropTypes
                is LockScreenForeground.NeedBaby -> error("锁屏宝宝还没查询完")
            }
            // Dropped sessions are reset one by one, and then the whole set of timers is saved
            // once.
            if (dropTypes.isNotEmpty()) {
                AppLog.w("LiveTimerService", "锁屏计时的宝宝在本机不可见，丢掉: $dropTypes")
                dropTypes.forEach(::dropLockScreenSession)
                TimerSessions.persistCurrent()
            }
            if (foreground is LockScreenForeground.Stop || foreground is LockScreenForeground.NeedBaby) {
                stopGone(); return
            }
            // Stop and NeedBaby have already returned above, so this cast cannot fail.
            foreground as LockScreenForeground.Show
            // publish 是 suspend，期间模式可能被并发切换，状态变了按新状态走。
            when (LiveTimerLauncher.currentMode(this)) {
                LiveTimerServiceMode.LockScreen -> {
                    // 只有 sticky 计时占着的正是这个类型时才显示锁屏通知，否则重新判定
                    if (LiveTimerActions.occupyingStickyType() == foreground.type) {
                        startForegroundNow(
                            LiveTimerNotifier.NOTIFICATION_ID,
                            LiveTimerNotifier.build(this, foreground.babyName),
                        )
                        LiveTimerLauncher.syncOverlay(this)
                        return
                    }
                }
                LiveTimerServiceMode.OverlayKeepAlive -> {
                    startForegroundNow(
                        LiveTimerNotifier.OVERLAY_NOTIFICATION_ID,
                        LiveTimerNotifier.buildOverlayKeepalive(this),
                    )
                    LiveTimerLauncher.syncOverlay(this)
                    return
                }
                LiveTimerServiceMode.Stop -> {
                    stopGone()
                    return
                }
            }
        }
        error("锁屏计时的前台决定来回变")
    }

    /** 按需查询宝宝名字，直到能决定锁屏前台。 */
    private suspend fun resolveForeground(slots: List<LockScreenSlot>): LockScreenForeground {
        val babies = mutableMapOf<String, BabyVisibility>()
        while (true) {
            when (val result = chooseLockScreenForeground(slots, babies)) {
                is LockScreenForeground.NeedBaby -> {
                    check(result.babyId !in babies) { "锁屏宝宝重复查询: ${result.babyId}" }
                    val name = babyName(result.babyId)
                    babies[result.babyId] = name?.let { BabyVisibility.Visible(it) }
                        ?: BabyVisibility.Invisible
                }
                is LockScreenForeground.Show,
                is LockScreenForeground.Stop -> return result
            }
        }
    }

    /**
     * Slots are collected in a fixed order: breast, sleep, walk, then custom. A session that is
     * kept but has no baby ID throws instead of being skipped.
     */
    private fun currentLockScreenSlots(): List<LockScreenSlot> {
        val active = mutableListOf<LockScreenSlot>()
        FeedTimer.state.value.takeIf { it.shouldKeepSession() }?.let {
                active += LockScreenSlot(
                    type = "breast",
                    babyId = checkNotNull(it.sessionBabyId) { "母乳锁屏计时缺少 sessionBabyId" },
                    startedAtMs = it.sessionStartedAtMs,
                )
            }
        sleepTimer.state.value.takeIf { it.shouldKeepSession() }?.let {
                active += LockScreenSlot(
                    type = "sleep",
                    babyId = checkNotNull(it.sessionBabyId) { "睡眠锁屏计时缺少 sessionBabyId" },
                    startedAtMs = it.sessionStartedAtMs,
                )
            }
        walkTimer.state.value.takeIf { it.shouldKeepSession() }?.let {
                active += LockScreenSlot(
                    type = "walk",
                    babyId = checkNotNull(it.sessionBabyId) { "散步锁屏计时缺少 sessionBabyId" },
                    startedAtMs = it.sessionStartedAtMs,
                )
            }
        CustomTimer.state.value.takeIf { it.shouldKeepSession() }?.let {
                active += LockScreenSlot(
                    type = "custom",
                    babyId = checkNotNull(it.sessionBabyId) { "自定义锁屏计时缺少 sessionBabyId" },
                    startedAtMs = it.sessionStartedAtMs,
                )
            }
        return active
    }

    /** 宝宝在本机不可见时，重置对应类型的计时。 */
    private fun dropLockScreenSession(type: String) {
        when (type) {
            "breast" -> FeedTimer.reset()
            "sleep" -> sleepTimer.reset()
            "walk" -> walkTimer.reset()
            "custom" -> CustomTimer.reset()
            else -> error("未知粘性计时类型: $type")
        }
    }

    /**
     * Both known notification IDs are cancelled as well as the current one, so neither
     * notification lingers whichever mode was last shown.
     */
    private fun stopGone(startId: Int? = lastStartId) {
        val nm = getSystemService(NotificationManager::class.java)
        foregroundNotificationId?.let { nm?.cancel(it) }
        nm?.cancel(LiveTimerNotifier.NOTIFICATION_ID)
        nm?.cancel(LiveTimerNotifier.OVERLAY_NOTIFICATION_ID)
        stopForeground(STOP_FOREGROUND_REMOVE)
        foregroundNotificationId = null
        // stopSelf(startId) is ignored if a newer start command has been delivered, which lets a
        // later start keep the service alive.
        if (startId != null) stopSelf(startId) else stopSelf()
    }

    /**
     * Every publish looks the baby up, so a deleted, hidden or renamed baby is seen. A babyId that
     * is not a valid UUID makes UUID.fromString throw.
     */
    private suspend fun babyName(babyId: String): String? {
        val baby = withContext(Dispatchers.IO) {
            BabyRepository(this@LiveTimerService).getBabyById(UUID.fromString(babyId))
        }
        return baby?.nickName
    }

    /** 占位通知，在拿到宝宝名字之前使用。 */
    private fun placeholderNotification(): Notification {
        LiveTimerNotifier.ensureChannel(this)
        // The channel ID must match the channel that ensureChannel creates, which is why
        // ensureChannel is called first.
        return NotificationCompat.Builder(this, "live_timer")
            .setSmallIcon(R.drawable.ic_feed_timer)
            .setContentTitle(getString(R.string.home_live_running))
            .setContentText(getString(R.string.copy_preparing))
            .setOngoing(true)
            .setSilent(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
    }

    private fun startForegroundNow(notificationId: Int, notification: Notification) {
        // The previous ID is captured first so that a switch, for example from 1001 to 1002,
        // cancels the notification left behind.
        val oldId = foregroundNotificationId
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 14+ 显式传入前台服务类型
            startForeground(
                notificationId,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else {
            @Suppress("DEPRECATION")
            startForeground(notificationId, notification)
        }
        // 通知 ID 变了，取消旧通知
        if (oldId != null && oldId != notificationId) {
            getSystemService(NotificationManager::class.java)?.cancel(oldId)
        }
        foregroundNotificationId = notificationId
    }

    /**
     * The flow is shared by every instance through the companion, so requestSync works without a
     * reference to the running service.
     */
    companion object {
        /**
         * 主动触发同步的信号通道：调用 [requestSync] 让服务立即 publish 一次。
         */
        private val syncSignals = MutableSharedFlow<Unit>(
            extraBufferCapacity = 1,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )

        /**
         * Non-suspending, so it can be called from any thread. The request only takes effect once
         * ensureObserving has started the collector.
         */
        internal fun requestSync() {
            syncSignals.tryEmit(Unit)
        }
    }
}
