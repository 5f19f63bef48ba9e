/*
 * Turns a stream of session states into account side effects: the collector keeps only the two
 * terminal states and hands them to one of two callbacks. The sign-in and sign-out handlers then
 * run fixed sequences of store writes, sync-error handling, alarm rescheduling, notification
 * cleanup and widget refresh. Each platform call is a defaulted lambda parameter, so a caller can
 * replace any step while the store calls stay fixed.
 */
package com.cyvador.bubbook

import android.app.NotificationManager
import android.content.Context

import com.cyvador.bubbook.data.auth.LocalAccountAdoption
import com.cyvador.bubbook.data.auth.SessionExpiryNotice
import com.cyvador.bubbook.data.auth.SessionState
import com.cyvador.bubbook.data.checklist.ChecklistScheduler
import com.cyvador.bubbook.data.datastore.BabyDataStore
import com.cyvador.bubbook.data.datastore.MembershipStore
import com.cyvador.bubbook.data.reminders.ReminderScheduler
import com.cyvador.bubbook.data.sync.SyncEngine
import com.cyvador.bubbook.data.telemetry.InstallTelemetry
import com.cyvador.bubbook.ui.widgets.WidgetRefresh

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter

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
