/*
 * Decides what happens when a record form is closed without saving. The breast, sleep and walk
 * forms get special handling because they sit on top of the shared FeedTimer, sleepTimer and
 * walkTimer singletons. requestClose is the entry point: it derives the live timer state through
 * currentLiveLeaveState, asks formLeavePrompt whether a confirmation is needed, and then either
 * stores that prompt or calls closeFormWithoutSave directly. closeFormWithoutSave resets or keeps
 * the matching timer, persists timer sessions, reports a live timer that was left behind, and pops
 * this form plus any same-type forms beneath it. Timer state is read from the singletons at call
 * time, so these functions work on whatever state is current when the user leaves.
 */
package com.cyvador.bubbook.ui.record

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.ui.feed.FeedTimer
import com.cyvador.bubbook.ui.navigation.isRecordFormOfType
import com.cyvador.bubbook.ui.sleep.sleepTimer
import com.cyvador.bubbook.ui.walk.walkTimer

/**
 * Maps the form type to None, Running or Paused. A detached form, or a timer with no session worth
 * keeping, gives None; otherwise the timer's running flag decides. For breast that flag is
 * runningSide, so a kept session with runningSide null yields Paused. Any other type always gives
 * None.
 */
private fun currentLiveLeaveState(
    type: String,
    model: RecordFormViewModel,
    babyId: String,
    timerFormDetached: MutableState<Boolean>,
    timerBaby: MutableState<BabyEntity?>
): LiveLeaveState {
    return when (type) {
        "breast" -> {
            val timer = FeedTimer.state.value
            if (breastFormDetached(type, model, babyId, timerFormDetached, timerBaby, timer)) {
                LiveLeaveState.None
            } else {
                when {
                    !timer.shouldKeepSession() -> LiveLeaveState.None
                    timer.runningSide != null -> LiveLeaveState.Running
                    else -> LiveLeaveState.Paused
                }
            }
        }
        "sleep" -> {
            val timer = sleepTimer.state.value
            if (sleepFormDetached(type, model, babyId, timerFormDetached, timerBaby, timer)) {
                LiveLeaveState.None
            } else {
                when {
                    !timer.shouldKeepSession() -> LiveLeaveState.None
                    timer.running -> LiveLeaveState.Running
                    else -> LiveLeaveState.Paused
                }
            }
        }
        "walk" -> {
            val timer = walkTimer.state.value
            if (walkFormDetached(type, model, babyId, timerFormDetached, timerBaby, timer)) {
                LiveLeaveState.None
            } else {
                when {
                    !timer.shouldKeepSession() -> LiveLeaveState.None
                    timer.running -> LiveLeaveState.Running
                    else -> LiveLeaveState.Paused
                }
            }
        }
        else -> LiveLeaveState.None
    }
}

/**
 * Closing path that never writes a record: it decides per timer type whether the timer is cleared
 * or kept, then leaves the navigation stack.
 */
private fun closeFormWithoutSave(
    type: String,
    afterSuccessfulSave: Boolean,
    context: Context,
    onLiveTimerLeft: (LiveLeaveState) -> Unit,
    navController: NavHostController,
    model: RecordFormViewModel,
    babyId: String,
    timerFormDetached: MutableState<Boolean>,
    timerBaby: MutableState<BabyEntity?>,
    feedDraftVersion: MutableIntState,
    sleepDraftVersion: MutableIntState,
    noteText: MutableState<String>,
    timerDraftVersion: MutableIntState,
    walkStatsDraftVersion: MutableIntState,
    wasSupplyFormOpen: Boolean = false
) {
    // Computed before any reset below, because resetIfUnchanged may clear the timer and would then
    // turn a Running or Paused state into None.
    val leaveState = currentLiveLeaveState(type, model, babyId, timerFormDetached, timerBaby)
    // Each timer is snapshotted once, so the detach check, the keep-session check and
    // resetIfUnchanged all compare against the same state.
    val feedTimerState = FeedTimer.state.value
    val sleepState = sleepTimer.state.value
    val walkState = walkTimer.state.value
    when (type) {
        "breast" -> {
            // Leaving the breast form clears both the feed and the sleep draft counters.
            feedDraftVersion.intValue = 0
            sleepDraftVersion.intValue = 0
            // Reset branch, taken when the form no longer owns the timer or the timer has nothing
            // worth keeping.
            if (breastFormDetached(type, model, babyId, timerFormDetached, timerBaby, feedTimerState) || !feedTimerState.shouldKeepSession()) {
                // Only an attached form may reset the timer. When resetIfUnchanged returns true
                // the timer was cleared and the user is notified; in every other case the current
                // sessions are just persisted.
                if (!breastFormDetached(type, model, babyId, timerFormDetached, timerBaby, feedTimerState) &&
                    FeedTimer.resetIfUnchanged(feedTimerState)
                ) {
                    notifyTimerReset(context, type)
                } else {
                    TimerSessions.persistCurrent()
                }
            } else {
                // Copies the form's note onto the live timer when it differs, but not when the
                // close follows a successful save.
                if (!afterSuccessfulSave && feedTimerState.note != noteText.value) {
                    FeedTimer.rememberNote(noteText.value)
                }
                TimerSessions.persistCurrent()
            }
        }
        "sleep" -> {
            timerDraftVersion.intValue = 0
            // Same reset-or-keep rule as the breast branch, applied to sleepTimer.
            if (sleepFormDetached(type, model, babyId, timerFormDetached, timerBaby, sleepState) || !sleepState.shouldKeepSession()) {
                if (!sleepFormDetached(type, model, babyId, timerFormDetached, timerBaby, sleepState) &&
                    sleepTimer.resetIfUnchanged(sleepState)
                ) {
                    notifyTimerReset(context, type)
                } else {
                    TimerSessions.persistCurrent()
                }
            } else {
                if (!afterSuccessfulSave && sleepState.note != noteText.value) {
                    sleepTimer.rememberNote(noteText.value)
                }
                TimerSessions.persistCurrent()
            }
        }
        "walk" -> {
            walkStatsDraftVersion.intValue = 0
            // Same reset-or-keep rule again, applied to walkTimer.
            if (walkFormDetached(type, model, babyId, timerFormDetached, timerBaby, walkState) || !walkState.shouldKeepSession()) {
                if (!walkFormDetached(type, model, babyId, timerFormDetached, timerBaby, walkState) &&
                    walkTimer.resetIfUnchanged(walkState)
                ) {
                    notifyTimerReset(context, type)
                } else {
                    TimerSessions.persistCurrent()
                }
            } else {
                if (!afterSuccessfulSave && walkState.note != noteText.value) {
                    walkTimer.rememberNote(noteText.value)
                }
                TimerSessions.persistCurrent()
            }
        }
        else -> TimerSessions.persistCurrent()
    }
    // The left-behind callback fires only when the caller flags an open supply form and the timer
    // was running or paused at the moment of leaving.
    if (wasSupplyFormOpen && leaveState != LiveLeaveState.None) {
        onLiveTimerLeft(leaveState)
    }
    navController.popBackStack()
    // Also pop any further record forms of the same type left underneath.
    while (
        navController.currentBackStackEntry?.destination?.route.isRecordFormOfType(
            navController.currentBackStackEntry?.arguments?.getString("type"),
            type
        ) &&
        navController.popBackStack()
    ) {
        // The loop condition does all the work; popBackStack returning false ends the loop once
        // nothing more can be popped.
        Unit
    }
}

/**
 * Builds the text compared by the leave check. A new record always gives an empty string, so only
 * edit forms are compared with their initial snapshot.
 */
private fun currentLeaveContent(
    edit: Boolean,
    type: String,
    paperMark: PaperMarks,
    bottleForm: BottleDraft,
    careForm: CareDraft,
    diaperForm: DiaperDraft,
    supplyForm: SupplyDraft,
    editSupplyedAt: MutableLongState,
    editDuration: MutableLongState,
    durationAdjusted: MutableState<Boolean>,
    durationSource: MutableLongState,
    timerParticipants: MutableState<String>,
    timerNote: MutableState<String>,
    timerStatsEdited: MutableState<Boolean>,
    timerLive: Boolean
): String {
    if (!edit) return ""
    return editLeaveContent(
        type,
        editSupplyedAt.longValue,
        editDuration.longValue,
        durationAdjusted.value,
        durationSource.longValue,
        paperMark.durationRecomputed,
        timerParticipants.value,
        timerNote.value,
        bottleForm,
        careForm,
        diaperForm,
        supplyForm.selectedSupplyItemId,
        timerLive,
        timerStatsEdited.value
    )
}

/**
 * Handles a close request by either storing a confirmation prompt or closing at once.
 */
private fun requestClose(
    edit: Boolean,
    type: String,
    formError: MutableState<Boolean>,
    activitySaved: MutableState<Boolean>,
    leaving: MutableState<Boolean>,
    model: RecordFormViewModel,
    babyId: String,
    timerFormDetached: MutableState<Boolean>,
    timerBaby: MutableState<BabyEntity?>,
    timerStatsEdited: MutableState<Boolean>,
    editDuration: MutableLongState,
    initialLeaveSnapshot: MutableState<FormLeaveSnapshot?>,
    timerNote: MutableState<String>,
    timerTitle: MutableState<String>,
    paperMark: PaperMarks,
    bottleForm: BottleDraft,
    careForm: CareDraft,
    diaperForm: DiaperDraft,
    supplyForm: SupplyDraft,
    editSupplyedAt: MutableLongState,
    durationAdjusted: MutableState<Boolean>,
    durationSource: MutableLongState,
    timerParticipants: MutableState<String>,
    leaveNote: MutableState<String>,
    pendingFormLeave: MutableState<FormLeavePrompt?>,
    context: Context,
    onLiveTimerLeft: (LiveLeaveState) -> Unit,
    navController: NavHostController,
    feedDraftVersion: MutableIntState,
    sleepDraftVersion: MutableIntState,
    timerDraftVersion: MutableIntState,
    walkStatsDraftVersion: MutableIntState
) {
    // Ignores the request while the form shows an error, after the activity was saved, or while a
    // leave is already under way, so a repeated request does nothing.
    if (formError.value || activitySaved.value || leaving.value) return
    val liveLeaveState = currentLiveLeaveState(type, model, babyId, timerFormDetached, timerBaby)
    val liveLeave = liveLeaveState != LiveLeaveState.None
    // True only for a new sleep or walk record with a live timer, edited stats and a positive
    // duration. For example, a running sleep timer with edited stats and editDuration 90000 gives
    // true, while the same case with duration 0 gives false.
    val supplyFormOpen =
        !edit &&
            liveLeave &&
            (type == "sleep" || type == "walk") &&
            timerStatsEdited.value &&
            editDuration.longValue > 0L
    val prompt = formLeavePrompt(
        edit = edit,
        initialSnapshot = initialLeaveSnapshot.value,
        noteText = timerNote.value,
        titleText = timerTitle.value,
        currentContent = currentLeaveContent(
            edit,
            type,
            paperMark,
            bottleForm,
            careForm,
            diaperForm,
            supplyForm,
            editSupplyedAt,
            editDuration,
            durationAdjusted,
            durationSource,
            timerParticipants,
            leaveNote,
            timerStatsEdited,
            liveLeave
        ),
        liveLeave = liveLeave,
        supplyFormOpen = supplyFormOpen
    )
    // A needed confirmation is stored in pendingFormLeave and the close stops here; the form stays
    // open until whatever handles that prompt acts.
    if (prompt != FormLeavePrompt.None) {
        pendingFormLeave.value = prompt
        return
    }
    // No prompt is needed, so the form closes directly. afterSuccessfulSave takes the edit flag,
    // so an edit form never copies its note onto the timer. wasSupplyFormOpen is always true here,
    // so onLiveTimerLeft fires whenever the timer was live.
    closeFormWithoutSave(
        type = type,
        afterSuccessfulSave = edit,
        context = context,
        onLiveTimerLeft = onLiveTimerLeft,
        navController = navController,
        model = model,
        babyId = babyId,
        timerFormDetached = timerFormDetached,
        timerBaby = timerBaby,
        feedDraftVersion = feedDraftVersion,
        sleepDraftVersion = sleepDraftVersion,
        timerDraftVersion = timerDraftVersion,
        noteText = timerNote,
        walkStatsDraftVersion = walkStatsDraftVersion,
        wasSupplyFormOpen = true
    )
}
