/*
 * Lets a home-screen widget toggle breast-feed timers, but only while the local user still owns
 * the shared timer session. Ownership is captured as a user id plus version on the main thread. It
 * is checked again inside the main-thread block that changes state, so a change during the
 * suspending steps in between makes the action do nothing. After a change, the session is
 * persisted and the widgets are refreshed.
 */
package com.cyvador.bubbook.ui.widgets

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import com.cyvador.bubbook.data.auth.currentLocalUserId
import com.cyvador.bubbook.ui.feed.FeedTimer
import com.cyvador.bubbook.ui.record.FeedSide
import com.cyvador.bubbook.ui.record.TimerSessions
import com.cyvador.bubbook.ui.timer.LiveTimerLauncher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * True only when the signed-in local user is the expected owner and TimerSessions still accepts
 * that exact version, so a stale version fails even for the same user.
 */
fun ownsWidgetTimer(currentUserId: String?, expectedUserId: String, version: Long): Boolean =
    currentUserId == expectedUserId && TimerSessions.isCurrentOwner(expectedUserId, version)

// Resolves the timer owner for a widget action; when the local user doesn't own the
// timer, the app is opened and the widget refreshed instead.
private suspend fun widgetTimerOwner(
    context: Context,
    glanceId: GlanceId,
    widget: GlanceAppWidget,
): WidgetTimerOwner? {
    val owner = withContext(Dispatchers.Main.immediate) {
        val userId = TimerSessions.currentOwnerUserId.value ?: return@withContext null
        val version = TimerSessions.ownershipVersion
        if (!ownsWidgetTimer(context.currentLocalUserId(), userId, version)) {
            null
        } else {
            WidgetTimerOwner(userId, version)
        }
    }
    if (owner == null) {
        withContext(Dispatchers.Main.immediate) { context.openMain() }
        refreshWidget(context, glanceId, widget)
    }
    return owner
}

/**
 * A timer this widget already started can always be toggled; otherwise the action is blocked
 * whenever TimerSessions reports another started type for startingType.
 */
fun widgetCannotStart(startingType: String, thisStarted: Boolean): Boolean =
    !thisStarted && TimerSessions.otherStartedType(startingType) != null

suspend fun toggleBreast(context: Context, glanceId: GlanceId, side: FeedSide) {
    val widget = callbackWidget(context, glanceId) ?: return
    val owner = widgetTimerOwner(context, glanceId, widget) ?: return
    val targetBabyId = recoverOrRefresh(context, glanceId, widget) ?: return
    withContext(Dispatchers.Main.immediate) {
        // The captured owner is checked again because recoverOrRefresh suspends, and ownership may
        // change meanwhile.
        if (!ownsWidgetTimer(context.currentLocalUserId(), owner.userId, owner.version)) {
            return@withContext
        }
        val startedBaby = FeedTimer.state.value.sessionBabyId
        // A session already running for a different baby is left untouched.
        if (startedBaby != null && startedBaby != targetBabyId) return@withContext
        if (widgetCannotStart("breast", FeedTimer.state.value.started)) {
            val live = TimerSessions.occupyingLive("breast")
                ?: error("没有进行中的活动")
            context.openMain(live.type, live.babyId)
            return@withContext
        }
        WidgetFeedback.tick(context)
        FeedTimer.discardIfNotKeepable()
        FeedTimer.toggleSide(side, babyId = targetBabyId)
        if (FeedTimer.state.value.shouldKeepSession()) {
            LiveTimerLauncher.ensure(context)
        } else {
            LiveTimerLauncher.stopIfIdle(context)
            LiveTimerLauncher.ensure(context)
        }
        // Saved inside the main-thread block, after toggling, so the stored session matches the
        // state just changed.
        TimerSessions.persistCurrent()
    }
    // Runs after the block, so the widget reflects the new timer state.
    refreshWidget(context, glanceId, widget)
    WidgetRefresh.breast(context)
}
