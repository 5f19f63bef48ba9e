/*
 * Sets up process-wide startup: crash diagnostics are installed first, and the full runtime starts
 * only when the startup crash guard does not ask for a recovery page. The full runtime runs at
 * most once. It launches long-lived coroutines on one supervisor scope, and these keep appearance,
 * the live timer, timer-session ownership, account session effects and widget clocks in step with
 * their stores and flows. TimerSessions is the shared state that the auth collector and the
 * fallback owner lookup both switch. Every root job is also recorded in the companion list, so
 * tests can cancel them all.
 */
package com.cyvador.bubbook

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import com.cyvador.bubbook.data.auth.AuthRepository
import com.cyvador.bubbook.data.auth.LocalAccount
import com.cyvador.bubbook.data.auth.LocalAccountAdoption
import com.cyvador.bubbook.data.auth.SessionExpiryNotice
import com.cyvador.bubbook.data.auth.SessionState
import com.cyvador.bubbook.data.auth.currentLocalUserId
import com.cyvador.bubbook.data.checklist.ChecklistScheduler
import com.cyvador.bubbook.data.datastore.AppearanceMode
import com.cyvador.bubbook.data.datastore.AppearanceScheduler
import com.cyvador.bubbook.data.datastore.AppearanceStore
import com.cyvador.bubbook.data.datastore.BabyDataStore
import com.cyvador.bubbook.data.datastore.LiveTimerStore
import com.cyvador.bubbook.data.datastore.MembershipStore
import com.cyvador.bubbook.data.datastore.OverlayWindowStore
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.diagnostics.AutoCrashReporter
import com.cyvador.bubbook.data.diagnostics.Breadcrumbs
import com.cyvador.bubbook.data.diagnostics.CrashStore
import com.cyvador.bubbook.data.diagnostics.StartupCrashGuard
import com.cyvador.bubbook.data.reminders.ReminderScheduler
import com.cyvador.bubbook.data.supabase.RemoteConfig
import com.cyvador.bubbook.data.supabase.SupabaseProvider
import com.cyvador.bubbook.data.sync.SyncEngine
import com.cyvador.bubbook.data.telemetry.InstallTelemetry
import com.cyvador.bubbook.ui.feed.FeedTimer
import com.cyvador.bubbook.ui.record.FeedSide
import com.cyvador.bubbook.ui.record.TimerSessions
import com.cyvador.bubbook.ui.sleep.sleepTimer
import com.cyvador.bubbook.ui.soothe.SoothePlayer
import com.cyvador.bubbook.ui.timer.LiveTimerLauncher
import com.cyvador.bubbook.ui.widgets.WidgetClockCursor
import com.cyvador.bubbook.ui.widgets.WidgetClockStep
import com.cyvador.bubbook.ui.widgets.WidgetRefresh
import com.cyvador.bubbook.ui.widgets.advance
import com.cyvador.bubbook.ui.widgets.msUntilNextWidgetMinute
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

open class MyBabysitterApp : Application() {
    /**
     * A SupervisorJob keeps one failing child coroutine from cancelling its siblings. This root
     * job is added to liveJobs in onCreate, which lets resetForTest cancel everything started
     * here.
     */
    private val appJob = SupervisorJob()
    private val appScope = CoroutineScope(appJob + Dispatchers.Default)

    /**
     * This flag is read and set only inside the synchronized block in ensureNormalRuntimeStarted,
     * so startNormalRuntime runs at most once per instance.
     */
    @Volatile
    private var normalRuntimeStarted = false

    override fun onCreate() {
        super.onCreate()
        // The test hook runs before any diagnostics are installed, so it sees the app in its
        // untouched state.
        JourneyTestHooks.beforeCreate?.invoke(this)
        liveJobs += appJob

        // 崩溃捕获最先安装：自身的初始化也可能崩，要能被拦下来。
        CrashStore.install(this)
        // onAppStart runs before shouldShowRecovery is queried below; the recovery decision
        // depends on this call having happened first.
        StartupCrashGuard.onAppStart(this)
        AppLog.init(this)
        Breadcrumbs.init(this)
        AppLog.i("Diagnostics", "诊断日志已启动")
        SupabaseProvider.init(this)

        AutoCrashReporter.trigger(this)
        // 需要显示恢复页时先不进入完整运行态。
        if (!StartupCrashGuard.shouldShowRecovery(this)) {
            ensureNormalRuntimeStarted()
        }
    }

    /** 进入完整运行态；只会启动一次。 */
    internal fun ensureNormalRuntimeStarted() {
        // Only the check-and-set is under the lock; startNormalRuntime runs outside it. A second
        // caller therefore returns at once, even if the first caller's setup is still in progress.
        synchronized(this) {
            if (normalRuntimeStarted) return
            normalRuntimeStarted = true
        }
        startNormalRuntime()
    }

    /**
     * This is open and protected so a subclass can replace the runtime. Callers go through
     * ensureNormalRuntimeStarted, which keeps it single-shot.
     */
    protected open fun startNormalRuntime() {
        // 远端配置：后台刷新，不阻塞启动。
        appScope.launch { RemoteConfig.refresh(this@MyBabysitterApp) }

        // 抚触：初始化单例播放器。
        SoothePlayer.init(this)

        // 提前保持外观选择的热订阅。
        appScope.launch(Dispatchers.Main.immediate) {
            // This collect never completes on its own, so the subscription lives as long as
            // appScope.
            AppearanceStore.choice(this@MyBabysitterApp).collect { /* 仅保持热订阅 */ }
        }

        // 外观调度器：先同步一次；处于定时模式时再刷新全部小组件。
        appScope.launch {
            AppearanceScheduler.syncNow(this@MyBabysitterApp)
            // first() takes a single snapshot of the choice after syncNow returns; widgets are
            // refreshed only when that snapshot is in Schedule mode.
            if (AppearanceStore.choice(this@MyBabysitterApp).first().mode == AppearanceMode.Schedule) {
                WidgetRefresh.all(this@MyBabysitterApp)
            }
        }

        appScope.launch(Dispatchers.Main.immediate) {
            // 实时计时开关变化时重新对齐悬浮计时。
            LiveTimerStore.enabledFlow(this@MyBabysitterApp).collect {
                LiveTimerLauncher.ensure(this@MyBabysitterApp)
            }
        }
        appScope.launch(Dispatchers.Main.immediate) {
            // 悬浮窗各档位开关变化时同样重新对齐。
            OverlayWindowStore.enabledFlow(this@MyBabysitterApp).collect {
                LiveTimerLauncher.ensure(this@MyBabysitterApp)
            }
        }

        // 同步加载计时会话；后续账号切换走协程路径。
        TimerSessions.load(this)
        // Two paths pick the owner here. The child launch is a one-time fallback, and the collect
        // that follows keeps reacting to every session state. Both run on the main thread.
        appScope.launch(Dispatchers.Main.immediate) {
            val auth = AuthRepository()
            // The child reads the cached user id and waits for the first session status while the
            // outer collect is already running. Because of the ownershipVersion check, this
            // fallback applies only if no switch has bumped the version in the meantime.
            launch {
                val cachedOwner = BabyDataStore.getCurrentUserId(this@MyBabysitterApp)
                // 只有归属版本仍为 0（尚未切换过 owner）时才用缓存/本地身份兜底。
                if (TimerSessions.ownershipVersion == 0L) switchTimers(
                    this@MyBabysitterApp,
                    currentLocalUserId(
                        auth.sessionStatus.first(),
                        cachedOwner,
                        LocalAccount.ownerId(this@MyBabysitterApp),
                    ),
                )
            }
            auth.sessionStatus.collect { state ->
                when (state) {
                    // 初始化中或刷新失败时保持当前 owner 不变。
                    SessionState.Initializing, SessionState.RefreshFailure -> Unit
                    is SessionState.Authenticated -> {
                        // 纯本地账号首次登录时，把本地 owner 的计时整体改名给认证用户；
                        // 否则直接切到认证用户的计时。
                        val uid = checkNotNull(state.userId) { "已认证会话缺少用户标识" }
                        val localOwner = LocalAccount.ownerId(this@MyBabysitterApp)
                        // Example: a pure-local owner L signs in as U. If renameOwner(L, U)
                        // returns true, the timers already belong to U, so only the live timer is
                        // realigned. Otherwise the code falls through to a normal switch to U.
                        if (LocalAccount.isPureLocal(this@MyBabysitterApp) &&
                            TimerSessions.renameOwner(localOwner, uid)
                        ) {
                            LiveTimerLauncher.ensure(this@MyBabysitterApp)
                        } else {
                            switchTimers(this@MyBabysitterApp, uid)
                        }
                    }
                    is SessionState.NotAuthenticated -> switchTimers(
                        this@MyBabysitterApp,
                        LocalAccount.ownerId(this@MyBabysitterApp),
                    )
                }
            }
        }

        // 进程级监听会话事件：登录时应用会话，登出时清理会话状态。
        appScope.launch {
            // A separate AuthRepository instance feeds this collector, so it runs independently of
            // the owner-switching collector above.
            collectAccountSessionEffects(
                sessions = AuthRepository().sessionStatus,
                onAuthenticated = { userId ->
                    applyAuthenticatedSession(this@MyBabysitterApp, userId)
                },
                onNotAuthenticated = {
                    clearSignedOutSessionState(this@MyBabysitterApp)
                },
            )
        }

        // 小组件时钟：把哺乳与睡眠计时状态推到小组件；计时中在下一个分钟边界补推。
        appScope.launch {
            // The cursors live outside collectLatest, so they persist across emissions. Each one
            // advances only when its publish reports success; a failed step is recomputed from the
            // same previous cursor on the next emission.
            var feedClock = WidgetClockCursor()
            var sleepClock = WidgetClockCursor()
            // collectLatest cancels the whole block, including the delay loop below, as soon as
            // either timer emits a new state.
            combine(FeedTimer.state, sleepTimer.state) { feed, sleep -> feed to sleep }
                .collectLatest { (feed, sleep) ->
                    val feedStep = feedClock.advance(
                        running = feed.runningSide != null,
                        started = feed.started,
                    )
                    // KeepAlive and Idle always count as success. Only PublishOnce reports the
                    // Boolean result of the widget publish.
                    var feedOk = when (feedStep.first) {
                        WidgetClockStep.KeepAlive -> {
                            WidgetRefresh.breastClock(this@MyBabysitterApp)
                            true
                        }
                        WidgetClockStep.PublishOnce -> WidgetRefresh.breast(this@MyBabysitterApp)
                        WidgetClockStep.Idle -> true
                    }
                    if (feedOk) feedClock = feedStep.second
                    val sleepStep = sleepClock.advance(
                        running = sleep.running,
                        started = sleep.started,
                    )
                    var sleepOk = when (sleepStep.first) {
                        WidgetClockStep.KeepAlive -> {
                            WidgetRefresh.sleepClock(this@MyBabysitterApp)
                            true
                        }
                        WidgetClockStep.PublishOnce -> WidgetRefresh.sleep(this@MyBabysitterApp)
                        WidgetClockStep.Idle -> true
                    }
                    if (sleepOk) sleepClock = sleepStep.second
                    // 仍在计时或推送未成功：等到下一个分钟边界（或 500ms）再补推。
                    while (feed.runningSide != null || sleep.running || !feedOk || !sleepOk) {
                        val now = System.currentTimeMillis()
                        // 哺乳按当前正在走的一侧计算距分钟边界的时间。
                        val feedWait = if (feed.runningSide != null) {
                            // The running side's own accumulated seconds, together with the time
                            // it started, decide where its next widget minute falls.
                            val cur = if (feed.runningSide == FeedSide.LEFT) feed.leftSeconds else feed.rightSeconds
                            msUntilNextWidgetMinute(cur, feed.runningSinceMs, now)
                        } else Long.MAX_VALUE
                        val sleepWait = if (sleep.running) {
                            msUntilNextWidgetMinute(sleep.elapsedSec, sleep.runningSinceMs, now)
                        } else Long.MAX_VALUE
                        // Example: feed is running with 20000 ms to its boundary and sleep is idle
                        // (MAX_VALUE), so wait is 20000. If either publish failed, wait is capped
                        // at 500.
                        var wait = minOf(feedWait, sleepWait)
                        if (!feedOk || !sleepOk) {
                            wait = minOf(wait, 500L)
                        }
                        // MAX_VALUE means neither side is running and no failure capped the wait.
                        // Without this break, delay would effectively never return.
                        if (wait == Long.MAX_VALUE) break
                        delay(wait)
                        // 分钟边界只重推仍在计时的一侧；状态变化会取消外层 collectLatest。
                        if (feed.runningSide != null) WidgetRefresh.breastClock(this@MyBabysitterApp)
                        if (sleep.running) WidgetRefresh.sleepClock(this@MyBabysitterApp)
                        // 一次性推送未成功时重试，成功后推进游标。
                        if (!feedOk) {
                            feedOk = WidgetRefresh.breast(this@MyBabysitterApp)
                            if (feedOk) feedClock = feedStep.second
                        }
                        if (!sleepOk) {
                            sleepOk = WidgetRefresh.sleep(this@MyBabysitterApp)
                            if (sleepOk) sleepClock = sleepStep.second
                        }
                    }
                }
        }
    }

    /** 把计时器切到该 owner 的数据，并立即对齐实时计时。 */
    private fun switchTimers(app: MyBabysitterApp, uid: String) {
        // The owner's data is switched before ensure runs, so the launcher aligns against the new
        // owner's sessions.
        TimerSessions.switchAccount(uid)
        LiveTimerLauncher.ensure(app)
    }

    companion object {
        /** 已启动的根 Job；测试可通过 resetForTest 全部取消。 */
        private val liveJobs = mutableListOf<Job>()

        /**
         * This cancels the root job of every instance that ran onCreate, then empties the shared
         * list. The list itself is a plain mutable list with no locking.
         */
        internal fun resetForTest() {
            liveJobs.forEach(Job::cancel)
            liveJobs.clear()
        }
    }
}

// Turns a stream of session states into account side effects: the collector keeps only the two
// terminal states and hands them to one of two callbacks. The sign-in and sign-out handlers then
// run fixed sequences of store writes, sync-error handling, alarm rescheduling, notification
// cleanup and widget refresh. Each platform call is a defaulted lambda parameter, so a caller can
// replace any step while the store calls stay fixed.
/**
 * 消费账号会话终态，改变账号状态。
 *
 * 中间态（初始化、refresh 失败）不触发任何副作用；只有 Authenticated
 * （登录/切号：拿不到 userId 即异常）与 NotAuthenticated（退出：整体清理）两种
 * 终态才动账号状态。新终态到来时取消尚未完成的上一次处理。
 */
suspend fun collectAccountSessionEffects(
    sessions: Flow<SessionState>,
    onAuthenticated: suspend (String) -> Unit,
    onNotAuthenticated: suspend () -> Unit,
) {
    // The filter sits upstream of collectLatest, so an Initializing or RefreshFailure emission
    // never cancels a handler already running; only a newer terminal state does.
    sessions.filter {
        it is SessionState.Authenticated || it is SessionState.NotAuthenticated
    }.collectLatest { state ->
        when (state) {
            is SessionState.Authenticated -> onAuthenticated(
                checkNotNull(state.userId) { "已认证会话缺少用户标识" },
            )
            is SessionState.NotAuthenticated -> onNotAuthenticated()
            // Never reached after the filter, but it keeps the when exhaustive.
            SessionState.Initializing, SessionState.RefreshFailure -> Unit
        }
    }
}

/** 登录/切号后的账号初始化副作用，按固定顺序执行。 */
suspend fun applyAuthenticatedSession(
    context: Context,
    userId: String,
    requestSync: () -> Unit = { SyncEngine.get(context).requestSync() },
    onClearExpiredError: () -> Unit = {
        SyncEngine.get(context).let {
            // Only an error that would open the login screen is cleared; any other sync error
            // stays visible.
            if (it.lastErrorOpensLogin.value) it.clearError()
        }
    },
    rescheduleAlarms: () -> Unit = {
        ReminderScheduler.get(context).rescheduleAll()
        ChecklistScheduler.get(context).rescheduleAll()
    },
    refreshWidgets: suspend () -> Unit = { WidgetRefresh.all(context) },
    onReportInstall: () -> Unit = { InstallTelemetry.trigger(context) },
) {
    // 登录成功：先于任何写入登录用户数据标记已登录。
    SessionExpiryNotice.markSignedIn(context)
    // 登录后处理上号前的本地数据。
    LocalAccountAdoption.onSignedIn(context, userId)
    // 绑定当前用户，清掉会打开登录页的旧错误让同步可重试，再按新账号触发同步。
    BabyDataStore.setCurrentUserId(context, userId)
    onClearExpiredError()
    requestSync()
    // 用户态切换，按账号重挂提醒闹钟。
    rescheduleAlarms()
    // This call suspends, so a cancellation from collectLatest can take effect here and skip the
    // install report that follows.
    refreshWidgets()
    // 安装归因上报。
    onReportInstall()
}

/** 退出/会话过期后清理账号本地状态与系统提醒。 */
suspend fun clearSignedOutSessionState(
    context: Context,
    onSessionExpired: () -> Unit = { SyncEngine.get(context).showSessionExpired() },
    onClearError: () -> Unit = { SyncEngine.get(context).clearError() },
    rescheduleAlarms: () -> Unit = {
        ReminderScheduler.get(context).rescheduleAll()
        ChecklistScheduler.get(context).rescheduleAll()
    },
    refreshWidgets: suspend () -> Unit = { WidgetRefresh.all(context) },
) {
    // 清理会话相关的本地状态与成员信息。
    BabyDataStore.clearSessionLocalState(context)
    MembershipStore.clearAll(context)
    // A true result means the session expired passively; false means the user signed out.
    if (SessionExpiryNotice.onNotAuthenticated(context)) {
        // 被动会话过期：须与主动退出区分，提示用户。
        onSessionExpired()
    } else {
        // 主动退出：清掉陈旧错误。
        onClearError()
    }
    // This runs after the stores are cleared, so the alarms are rebuilt from the signed-out state.
    rescheduleAlarms()
    // 只清本应用提醒渠道的通知；不用 cancelAll 以免误删其他通知。
    val manager = context.getSystemService(NotificationManager::class.java)
    if (manager != null) {
        // activeNotifications is a platform-typed array, so the safe calls also cover a null
        // result.
        manager.activeNotifications
            ?.filter {
                it.notification.channelId == "interval_reminders" ||
                    it.notification.channelId == "checklist_reminders"
            }
            ?.forEach { manager.cancel(it.tag, it.id) }
    }
    refreshWidgets()
}
