/*
 * Handles the record form's start and pause taps for the breast, sleep and walk timers, and writes
 * a start/end-computed duration into the sleep or walk timer. Each action follows the same order:
 * it needs a baby, refuses when the form is detached from the shared session, and refuses a fresh
 * start while another live timer blocks it. It then seeds accumulatedTimerStartMillis, toggles the
 * shared timer object, and starts or stops the live timer session. Finally it copies the running
 * or paused result into the caller's Compose state holders and calls TimerSessions.persistCurrent.
 * The timer objects hold the session state; the MutableState parameters only hold the form's view
 * of it.
 */
package com.cyvador.bubbook.ui.record

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.ui.feed.FeedTimer
import com.cyvador.bubbook.ui.i18n.UiCopy
import com.cyvador.bubbook.ui.sleep.sleepTimer
import com.cyvador.bubbook.ui.timer.LiveTimerLauncher
import com.cyvador.bubbook.ui.walk.walkTimer

// Starts or pauses the breast timer on the tapped side and keeps the form's timer state in step.
private fun feedSideAction(
    context: Context,
    restarting: Boolean,
    traceId: String,
    baby: MutableState<BabyEntity?>,
    errorMessage: MutableState<String>,
    formKey: String,
    model: RecordFormViewModel,
    timerReady: MutableState<Boolean>,
    selectedType: MutableState<String?>,
    timerConflictMessage: MutableState<String>,
    accumulatedTimerStartMillis: MutableLongState,
    timerPaused: MutableState<Boolean>,
    note: MutableState<String>,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    liveTimerSessionPrepared: MutableState<Boolean>,
    pendingLiveTimerSave: MutableState<Boolean>,
    breastAutoFillMode: MutableState<BreastAutoFillMode?>,
    runningSideName: MutableState<String?>,
    pauseStartMillis: MutableLongState,
    shouldResumeWhenTimerReady: MutableState<Boolean>,
    side: FeedSide,
) {
    // Without a baby nothing is toggled; the form shows the create-baby message and the timer is
    // left untouched.
    val babyValue = baby.value ?: run {
        errorMessage.value = context.getString(R.string.common_create_baby_first)
        return
    }
    // The snapshot is taken before the toggle so wasRunning and wasStarted below still describe
    // the state before the tap.
    val timerSnapshot = FeedTimer.state.value
    if (breastFormDetached(formKey, model, traceId, timerReady, baby, timerSnapshot)) {
        // The order of cases matters: loading comes first, then a baby mismatch compared as
        // strings. For example, id 3 against sessionBabyId "7" gives "3" != "7", so the other-baby
        // message is shown. Any remaining detached case means an unsaved session is still running.
        errorMessage.value = when {
            !timerReady.value -> context.getString(R.string.common_timer_loading)
            timerSnapshot.sessionBabyId != babyValue.id.toString() -> context.getString(R.string.common_timer_other_baby)
            else -> context.getString(R.string.copy_an_unsaved_breast_timer_is_running)
        }
        return
    }
    // Only a fresh start is checked for conflicts; an already started session can always be paused
    // or switched. Setting selectedType keeps the tapped side selected while the conflict message
    // is shown.
    if (!timerSnapshot.started) {
        val conflict = TimerSessions.otherLiveStartMessage("breast", UiCopy.from(context))
        if (conflict != null) {
            selectedType.value = side.name
            timerConflictMessage.value = conflict
            return
        }
    }
    // A single timestamp feeds both the start seed and toggleSide, so the two always agree.
    val now = System.currentTimeMillis()
    val wasRunning = timerSnapshot.runningSide != null
    val wasStarted = timerSnapshot.started
    // On a first start that is not a restart, the previous start and the seconds already counted
    // on both sides go to newTimerStartMillis. Otherwise, a tap on a side that is not running gets
    // now as its start, but only when no start has been recorded yet.
    if (!restarting && !wasStarted) {
        accumulatedTimerStartMillis.longValue =
            newTimerStartMillis(
                accumulatedTimerStartMillis.longValue,
                timerSnapshot.leftSeconds + timerSnapshot.rightSeconds,
                now,
            )
    } else if (timerSnapshot.runningSide != side &&
        accumulatedTimerStartMillis.longValue <= 0L
    ) {
        accumulatedTimerStartMillis.longValue = now
    }
    if (!wasStarted) {
        timerPaused.value = false
    }
    // takeIf passes only a positive start, so 0 (meaning unset) reaches toggleSide as null, while
    // 5000 passes as 5000.
    FeedTimer.toggleSide(
        side = side,
        nowMillis = now,
        babyId = babyValue.id.toString(),
        traceId = traceId,
        startedAtMillis = accumulatedTimerStartMillis.longValue
            .takeIf { it > 0L },
    )
    // State is read again after the toggle, because shouldKeepSession must judge the new state
    // rather than the snapshot.
    val feedTimerState = FeedTimer.state.value
    if (feedTimerState.shouldKeepSession()) {
        if (!wasStarted) {
            // The note is handed to the timer only on the first start, so later side switches keep
            // the note captured then.
            FeedTimer.rememberNote(note.value)
        }
        ensureLiveTimerSession(
            context = context,
            notificationPermissionLauncher = notificationPermissionLauncher,
            liveTimerSessionPrepared = liveTimerSessionPrepared,
            pendingSave = pendingLiveTimerSave,
            traceType = "breast",
        )
    } else {
        // When the session is not kept, the live timer launcher is asked to stop only if it is
        // idle.
        LiveTimerLauncher.stopIfIdle(context)
    }
    // A tapped side that is now running clears auto-fill and any pause mark. A switch from the
    // other side also lands here, because runningSide then equals side.
    if (FeedTimer.state.value.runningSide == side) {
        breastAutoFillMode.value = null
        runningSideName.value =
            if (side == FeedSide.LEFT) "left" else "right"
        pauseStartMillis.longValue = 0L
        timerPaused.value = false
        shouldResumeWhenTimerReady.value = false
    } else if (wasRunning && FeedTimer.state.value.runningSide == null) {
        pauseStartMillis.longValue = System.currentTimeMillis()
        timerPaused.value = true
    }
    // Persisting comes last, so the stored session includes the note and the running state set
    // above.
    TimerSessions.persistCurrent()
}

// Starts or pauses the sleep timer from the record form.
private fun sleepStartAction(
    context: Context,
    restarting: Boolean,
    traceId: String,
    baby: MutableState<BabyEntity?>,
    errorMessage: MutableState<String>,
    formKey: String,
    model: RecordFormViewModel,
    timerReady: MutableState<Boolean>,
    selectedType: MutableState<String?>,
    timerConflictMessage: MutableState<String>,
    accumulatedTimerStartMillis: MutableLongState,
    timerPaused: MutableState<Boolean>,
    sleepPosition: MutableState<String>,
    note: MutableState<String>,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    liveTimerSessionPrepared: MutableState<Boolean>,
    pendingLiveTimerSave: MutableState<Boolean>,
    pauseStartMillis: MutableLongState,
    shouldResumeWhenTimerReady: MutableState<Boolean>,
) {
    val babyValue = baby.value ?: run {
        errorMessage.value = context.getString(R.string.common_create_baby_first)
        return
    }
    // As with the breast timer, this snapshot is kept from before the toggle for the comparisons
    // below.
    val timerSnapshot = sleepTimer.state.value
    if (sleepFormDetached(formKey, model, traceId, timerReady, baby, timerSnapshot)) {
        errorMessage.value = when {
            !timerReady.value -> context.getString(R.string.common_timer_loading)
            timerSnapshot.sessionBabyId != babyValue.id.toString() -> context.getString(R.string.common_timer_other_baby)
            else -> context.getString(R.string.copy_an_unsaved_sleep_timer_is_running)
        }
        return
    }
    if (!timerSnapshot.started) {
        val conflict = TimerSessions.otherLiveStartMessage("sleep", UiCopy.from(context))
        if (conflict != null) {
            selectedType.value = "sleep"
            timerConflictMessage.value = conflict
            return
        }
    }
    val now = System.currentTimeMillis()
    val wasRunning = timerSnapshot.running
    val wasStarted = timerSnapshot.started
    // A fresh start seeds from elapsedSec. Later, a stopped timer with no recorded start gets now.
    if (!restarting && !wasStarted) {
        accumulatedTimerStartMillis.longValue =
            newTimerStartMillis(
                accumulatedTimerStartMillis.longValue,
                timerSnapshot.elapsedSec,
                now,
            )
    } else if (!timerSnapshot.running &&
        accumulatedTimerStartMillis.longValue <= 0L
    ) {
        accumulatedTimerStartMillis.longValue = now
    }
    if (!wasStarted) {
        timerPaused.value = false
    }
    sleepTimer.toggle(
        nowMillis = now,
        babyId = babyValue.id.toString(),
        traceId = traceId,
        startedAtMillis = accumulatedTimerStartMillis.longValue
            .takeIf { it > 0L },
    )
    if (sleepTimer.state.value.shouldKeepSession()) {
        // Position is stored only on a fresh start that has no sessionTraceId. check throws
        // IllegalStateException for any value outside SleepPositions.ALL.
        if (!wasStarted && sleepTimer.state.value.sessionTraceId == null) {
            check(sleepPosition.value in SleepPositions.ALL) { "未知睡姿取值: ${sleepPosition.value}" }
            sleepTimer.rememberPosition(sleepPosition.value)
        }
        if (!wasStarted) {
            sleepTimer.rememberNote(note.value)
        }
        // traceType names the timer kind, and the conflict check above uses the same string.
        ensureLiveTimerSession(
            context = context,
            notificationPermissionLauncher = notificationPermissionLauncher,
            liveTimerSessionPrepared = liveTimerSessionPrepared,
            pendingSave = pendingLiveTimerSave,
            traceType = "sleep",
        )
    } else {
        LiveTimerLauncher.stopIfIdle(context)
    }
    // Running after the toggle clears pause bookkeeping and any pending resume.
    if (sleepTimer.state.value.running) {
        pauseStartMillis.longValue = 0L
        timerPaused.value = false
        shouldResumeWhenTimerReady.value = false
    } else if (wasRunning) {
        // A separate clock read marks the pause. elapsedSecKeptOnPause, applied to the snapshot at
        // that instant, then fixes the elapsed seconds stored in the timer.
        val pauseNow = System.currentTimeMillis()
        pauseStartMillis.longValue = pauseNow
        timerPaused.value = true
        sleepTimer.setElapsedSec(
            elapsedSecKeptOnPause(sleepTimer.snapshot(pauseNow)),
            pauseNow,
        )
    }
    TimerSessions.persistCurrent()
}

// Starts or pauses the walk timer from the record form.
private fun walkStartAction(
    context: Context,
    restarting: Boolean,
    traceId: String,
    baby: MutableState<BabyEntity?>,
    errorMessage: MutableState<String>,
    formKey: String,
    model: RecordFormViewModel,
    timerReady: MutableState<Boolean>,
    selectedType: MutableState<String?>,
    timerConflictMessage: MutableState<String>,
    accumulatedTimerStartMillis: MutableLongState,
    timerPaused: MutableState<Boolean>,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    liveTimerSessionPrepared: MutableState<Boolean>,
    pendingLiveTimerSave: MutableState<Boolean>,
    pauseStartMillis: MutableLongState,
    shouldResumeWhenTimerReady: MutableState<Boolean>,
) {
    val babyValue = baby.value ?: run {
        errorMessage.value = context.getString(R.string.common_create_baby_first)
        return
    }
    // The walk action has the same flow as sleep, except that no note or position is handed to the
    // timer on start.
    val timerSnapshot = walkTimer.state.value
    if (walkFormDetached(formKey, model, traceId, timerReady, baby, timerSnapshot)) {
        errorMessage.value = when {
            !timerReady.value -> context.getString(R.string.common_timer_loading)
            timerSnapshot.sessionBabyId != babyValue.id.toString() -> context.getString(R.string.common_timer_other_baby)
            else -> context.getString(R.string.copy_an_unsaved_walk_timer_is_running)
        }
        return
    }
    if (!timerSnapshot.started) {
        val conflict = TimerSessions.otherLiveStartMessage("walk", UiCopy.from(context))
        if (conflict != null) {
            selectedType.value = "walk"
            timerConflictMessage.value = conflict
            return
        }
    }
    val now = System.currentTimeMillis()
    val wasRunning = timerSnapshot.running
    val wasStarted = timerSnapshot.started
    // Seeding follows the sleep rules: elapsedSec on a fresh start, or now when the timer is
    // stopped and no start is set.
    if (!restarting && !wasStarted) {
        accumulatedTimerStartMillis.longValue =
            newTimerStartMillis(
                accumulatedTimerStartMillis.longValue,
                timerSnapshot.elapsedSec,
                now,
            )
    } else if (!timerSnapshot.running &&
        accumulatedTimerStartMillis.longValue <= 0L
    ) {
        accumulatedTimerStartMillis.longValue = now
    }
    if (!wasStarted) {
        timerPaused.value = false
    }
    walkTimer.toggle(
        nowMillis = now,
        babyId = babyValue.id.toString(),
        traceId = traceId,
        startedAtMillis = accumulatedTimerStartMillis.longValue
            .takeIf { it > 0L },
    )
    // shouldKeepSession after the toggle decides whether the live timer session is ensured or the
    // launcher is asked to stop if idle.
    if (walkTimer.state.value.shouldKeepSession()) {
        ensureLiveTimerSession(
            context = context,
            notificationPermissionLauncher = notificationPermissionLauncher,
            liveTimerSessionPrepared = liveTimerSessionPrepared,
            pendingSave = pendingLiveTimerSave,
            traceType = "walk",
        )
    } else {
        LiveTimerLauncher.stopIfIdle(context)
    }
    if (walkTimer.state.value.running) {
        pauseStartMillis.longValue = 0L
        timerPaused.value = false
        shouldResumeWhenTimerReady.value = false
    } else if (wasRunning) {
        // The pause time recorded here is also the instant at which elapsedSecKeptOnPause fixes
        // the stored seconds.
        val pauseNow = System.currentTimeMillis()
        pauseStartMillis.longValue = pauseNow
        timerPaused.value = true
        walkTimer.setElapsedSec(
            elapsedSecKeptOnPause(walkTimer.snapshot(pauseNow)),
            pauseNow,
        )
    }
    // The walk session is persisted after every tap, including a pause.
    TimerSessions.persistCurrent()
}

// Applies a duration computed from start and end times to the sleep or walk timer;
// a detached form keeps it in its own backfill state instead.
private fun applyBackfillDuration(
    markRecomputed: Boolean,
    marks: PaperMarks,
    backfillSec: MutableIntState,
    formKey: String,
    model: RecordFormViewModel,
    traceId: String,
    timerReady: MutableState<Boolean>,
    baby: MutableState<BabyEntity?>,
    sleepBackfillSec: MutableIntState,
    walkBackfillSec: MutableIntState,
    type: String,
    durationSec: Int,
) {
    // The shared backfill value is cleared first, so the duration lives only in the per-type field
    // or in the timer itself.
    backfillSec.intValue = 0
    // Any type other than sleep or walk reaches error() and throws IllegalStateException.
    when (type) {
        "sleep" -> {
            val sleepSnapshot = sleepTimer.state.value
            if (sleepFormDetached(
                    formKey,
                    model,
                    traceId,
                    timerReady,
                    baby,
                    sleepSnapshot,
                )
            ) {
                // A detached form must not touch the shared session, so the duration goes into
                // sleepBackfillSec.
                sleepBackfillSec.intValue = durationSec
            } else {
                // A running timer is toggled with its own session baby id before setElapsedSec, so
                // the duration is written to a timer that was running before this call.
                if (sleepSnapshot.running) {
                    sleepTimer.toggle(
                        babyId = sleepSnapshot.sessionBabyId,
                    )
                }
                sleepTimer.setElapsedSec(durationSec)
            }
        }

        "walk" -> {
            val walkSnapshot = walkTimer.state.value
            if (walkFormDetached(
                    formKey,
                    model,
                    traceId,
                    timerReady,
                    baby,
                    walkSnapshot,
                )
            ) {
                // This mirrors the sleep case: the form's own walkBackfillSec takes the duration.
                walkBackfillSec.intValue = durationSec
            } else {
                // Only a running walk timer is toggled first; a stopped one just gets the new
                // elapsed seconds.
                if (walkSnapshot.running) {
                    walkTimer.toggle(
                        babyId = walkSnapshot.sessionBabyId,
                    )
                }
                walkTimer.setElapsedSec(durationSec)
            }
        }

        else -> error("只有睡眠和散步按起止算时长")
    }
    // The recomputed mark is set in both the detached and the attached paths, but only when the
    // caller asks for it.
    if (markRecomputed) {
        marks.durationRecomputed = true
    }
}
