/*
 * Handles the home-screen widget's sleep button. It resolves the widget, its timer owner and the
 * baby, then works on the shared sleep timer on the main thread. Starting the timer yields null,
 * so the widget is only refreshed. Stopping freezes the timer into a snapshot, which is passed
 * with its end time to a non-cancellable IO block that builds and saves a trace. A save gate
 * opened for the owner is always closed in the finally block.
 */
package com.cyvador.bubbook.ui.widgets

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.cyvador.bubbook.data.auth.currentLocalUserId
import com.cyvador.bubbook.data.traces.TraceRepository
import com.cyvador.bubbook.ui.record.TimerSessions
import com.cyvador.bubbook.ui.sleep.sleepTimer
import com.cyvador.bubbook.ui.timer.LiveTimerLauncher
import com.cyvador.bubbook.ui.timer.LiveTimerSaveGate
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * 主屏幕小部件的睡眠按钮，操作全局共享的 [sleepTimer]。
 *
 * 开始：只切换共享计时器。
 * 结束：取 pausedSnapshot 并 restorePaused 归零，再存库。
 */
class ToggleSleepAction : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters,
    ) {
        // Each lookup returns null to abort quietly, and the later lookups take the widget from
        // the first.
        val widget = callbackWidget(context, glanceId) ?: return
        val owner = widgetTimerOwner(context, glanceId, widget) ?: return
        val babyId = recoverOrRefresh(context, glanceId, widget) ?: return
        // This is set only after the gate opens, so the finally block closes only a gate this call
        // opened.
        var saveStarted = false
        try {
            // All reads and changes of the shared timer happen on the main thread, and a value
            // comes back only when stopping.
            val stopped = withContext(Dispatchers.Main.immediate) {
                if (!ownsWidgetTimer(
                        currentLocalUserId(context),
                        owner.userId,
                        owner.version,
                    )
                ) return@withContext null
                val state = sleepTimer.state.value
                // A session running for another baby is left alone. For example, with a session
                // for baby A and a widget for baby B, the result is null and the widget is just
                // refreshed.
                if (state.sessionBabyId != null && state.sessionBabyId != babyId) {
                    return@withContext null
                }
                WidgetFeedback.tick(context)
                if (!state.started) {
                    if (widgetCannotStart("sleep", false)) {
                        // When starting is blocked, the occupying live session opens in the main
                        // app instead. The call throws if no such session is found.
                        val live = TimerSessions.occupyingLive("sleep") ?: error("没有进行中的活动")
                        openMain(context, live.type, live.babyId)
                        return@withContext null
                    }
                    sleepTimer.discardIfNotKeepable()
                    sleepTimer.toggle(babyId = babyId)
                    if (sleepTimer.state.value.shouldKeepSession()) {
                        LiveTimerLauncher.ensure(context)
                    }
                    TimerSessions.persistCurrent()
                    return@withContext null
                }
                // If the gate does not open for this user, nothing is stopped.
                if (!LiveTimerSaveGate.begin(owner.userId)) return@withContext null
                saveStarted = true
                // The same timestamp both freezes the snapshot and becomes the trace's end, so the
                // duration and end time agree.
                val now = System.currentTimeMillis()
                val snapshot = sleepTimer.pausedSnapshot(now)
                sleepTimer.restorePaused(snapshot)
                snapshot to now
            }
            if (stopped == null) {
                refreshWidget(context, glanceId, widget)
                WidgetRefresh.sleep(context)
                return
            }
            val (state, endedAt) = stopped
            // NonCancellable lets the save finish even if the widget callback is cancelled.
            withContext(NonCancellable + Dispatchers.IO) {
                val repo = TraceRepository(context)
                // A stored trace makes this an update using its updatedAt. Otherwise the trace is
                // new with a base of 0.
                val existing = state.sessionTraceId?.let { repo.getTrace(UUID.fromString(it)) }
                val (trace, data) = buildWidgetSleepSave(state, endedAt, existing)
                // Ownership is checked again because the local user may have changed while the
                // trace was built.
                val stillOwned = withContext(Dispatchers.Main.immediate) {
                    ownsWidgetTimer(
                        currentLocalUserId(context),
                        owner.userId,
                        owner.version,
                    )
                }
                if (!stillOwned) return@withContext
                repo.save(
                    trace = trace,
                    data = data,
                    isNew = existing == null,
                    baseUpdatedAt = existing?.updatedAt ?: 0,
                )
                withContext(Dispatchers.Main.immediate) {
                    TimerSessions.clearSavedSession(owner.userId, state)
                    LiveTimerLauncher.stopIfIdle(context)
                    LiveTimerLauncher.ensure(context)
                    TimerSessions.persistCurrent()
                }
            }
        } finally {
            // This runs on both success and failure, so the gate never stays held for the owner.
            if (saveStarted) {
                withContext(NonCancellable + Dispatchers.Main.immediate) {
                    LiveTimerSaveGate.end(owner.userId)
                }
            }
        }
        refreshWidget(context, glanceId, widget)
        WidgetRefresh.sleep(context)
    }
}
