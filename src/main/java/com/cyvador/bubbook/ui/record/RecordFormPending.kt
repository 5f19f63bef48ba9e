/*
 * Time-edit, minutes-validation, catalog-delete and live-switch helpers of the record form that
 * its screen does not call yet (moved out of RecordFormScreen.kt unchanged; not yet in the build).
 */
package com.cyvador.bubbook.ui.record

import android.Manifest
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.cyvador.bubbook.ui.components.AppConfirmDialog
import com.cyvador.bubbook.ui.settings.rememberBabyOnMemberPlan
import com.cyvador.bubbook.ui.settings.rememberIsMember
import com.cyvador.bubbook.ui.theme.LocalReducedMotion
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.datastore.CareNameAddResult
import com.cyvador.bubbook.data.datastore.LiveTimerStore
import com.cyvador.bubbook.data.datastore.orderedCareTags
import com.cyvador.bubbook.data.datastore.requireCareTags
import com.cyvador.bubbook.data.datastore.tryAddCareName
import com.cyvador.bubbook.data.datastore.tryDeleteCareName
import com.cyvador.bubbook.data.datastore.withRememberedMedicineUnit
import com.cyvador.bubbook.data.datastore.withoutMedicineUnit
import com.cyvador.bubbook.data.inventory.MilkInventoryLogic
import com.cyvador.bubbook.data.inventory.SupplyDeduct
import com.cyvador.bubbook.data.inventory.HouseholdSupplyRepository
import com.cyvador.bubbook.data.inventory.MilkInventoryRepository
import com.cyvador.bubbook.data.inventory.diaperSizeChipKeys
import com.cyvador.bubbook.data.inventory.matchesDiaperSizeChip
import com.cyvador.bubbook.data.inventory.displaySupplyRemaining
import com.cyvador.bubbook.data.membership.MembershipAccess
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.data.traces.effectivePreparedMl
import com.cyvador.bubbook.data.traces.forSave
import com.cyvador.bubbook.ui.navigation.isRecordFormOfType
import com.cyvador.bubbook.data.traces.BathRecordData
import com.cyvador.bubbook.data.traces.BottleRecordData
import com.cyvador.bubbook.data.traces.BreastRecordData
import com.cyvador.bubbook.data.traces.CustomRecordData
import com.cyvador.bubbook.data.traces.DiaperRecordData
import com.cyvador.bubbook.data.traces.DiaryRecordData
import com.cyvador.bubbook.data.traces.FirstPresets
import com.cyvador.bubbook.data.traces.FirstRecordData
import com.cyvador.bubbook.data.traces.FoodRecordData
import com.cyvador.bubbook.data.traces.GrowthRecordData
import com.cyvador.bubbook.data.traces.JaundiceRecordData
import com.cyvador.bubbook.data.traces.MedicineRecordData
import com.cyvador.bubbook.data.traces.PumpRecordData
import com.cyvador.bubbook.data.traces.RecordDataCodec
import com.cyvador.bubbook.data.traces.SleepRecordData
import com.cyvador.bubbook.data.traces.TemperatureRecordData
import com.cyvador.bubbook.data.traces.TonicItem
import com.cyvador.bubbook.data.traces.TonicRecordData
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.data.traces.TraceStaleException
import com.cyvador.bubbook.data.traces.VaccineRecordData
import com.cyvador.bubbook.data.traces.WalkRecordData
import com.cyvador.bubbook.data.traces.effectivePreparedMl
import com.cyvador.bubbook.data.traces.forSave
import com.cyvador.bubbook.ui.navigation.isRecordFormOfType
import com.cyvador.bubbook.data.traces.firstForSave
import com.cyvador.bubbook.data.traces.forSave
import com.cyvador.bubbook.ui.navigation.isRecordFormOfType
import com.cyvador.bubbook.data.traces.jaundiceForSave
import com.cyvador.bubbook.data.traces.mealFoods
import com.cyvador.bubbook.ui.components.PurposeKind
import com.cyvador.bubbook.ui.components.markPurposeExplained
import com.cyvador.bubbook.ui.components.purposeExplained
import com.cyvador.bubbook.ui.feed.FeedOverlayLauncher
import com.cyvador.bubbook.ui.feed.FeedTimer
import com.cyvador.bubbook.ui.feed.FeedTimerState
import com.cyvador.bubbook.ui.home.displayTimeMillis
import com.cyvador.bubbook.ui.home.savedTraceEntry
import com.cyvador.bubbook.ui.i18n.UiCopy
import com.cyvador.bubbook.ui.navigation.Routes
import com.cyvador.bubbook.ui.navigation.isRecordFormOfType
import com.cyvador.bubbook.ui.sleep.SleepTimerState
import com.cyvador.bubbook.ui.sleep.sleepTimer
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.timer.LiveTimerLauncher
import com.cyvador.bubbook.ui.walk.WalkTimerState
import com.cyvador.bubbook.ui.walk.walkTimer
import com.cyvador.bubbook.ui.widgets.WidgetRefresh
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

private fun startLiveTimer(
    s: String,
    scope: CoroutineScope,
    state: MutableState<String?>,
    state1: MutableState<String?>,
    context: Context,
    function: () -> Unit,
    function1: () -> Unit,
    function2: (String) -> Unit,
    state2: MutableState<Boolean>
) {
    // Both a live session for s and a pending timer are required. Either missing throws before any
    // state is cleared.
    val live = TimerSessions.occupyingLive(s)
    live ?: throw IllegalStateException("没有进行中的活动")
    val pending = pendingTimerOf(state)
    pending ?: throw IllegalStateException("没有待开始的计时")
    // The pending holders are cleared right away, while the captured pending value still goes to
    // runTimerStart inside the coroutine.
    state1.value = null
    state.value = null
    scope.launch {
        runTimerStart(context, live, pending, function, function1, function2, state2)
    }
}


/*
 * Applies record-form edits (start, end or point time, typed minutes, care-name deletions) and
 * keeps the form's Compose state and the shared FeedTimer, sleepTimer and walkTimer consistent.
 * For a time edit, onEditTimeConfirmed first writes the edited edge into the millis state. Then,
 * by kind and by whether a bound timer is running, it either moves the timer itself, stores a
 * display offset on the live screen, or backfills a duration computed from the previewed window.
 * The minutes validators return a localized error string or null, writing seconds either to
 * form-local state or into the bound timer. The delete helpers prune the draft and hand the new
 * name list to persistCatalog.
 */
// Applies a confirmed start/end/time edit to the form and, where a timer is bound, to the running timer.
private fun onEditTimeConfirmed(
    edge: String,
    time: LocalDateTime,
    kind: String,
    scope: CoroutineScope,
    context: Context,
    babyId: String,
    model: RecordFormViewModel,
    babyState: MutableState<BabyEntity?>,
    isLive: Boolean,
    detachedState: MutableState<Boolean>,
    endEdited: MutableState<Boolean>,
    pauseEdited: MutableState<Boolean>,
    leftSecState: MutableIntState,
    rightSecState: MutableIntState,
    sleepSecState: MutableIntState,
    walkSecState: MutableIntState,
    leftSec: Int,
    rightSec: Int,
    sleepSec: Int,
    walkSec: Int,
    leftOffsetState: MutableIntState,
    rightOffsetState: MutableIntState,
    durationOffsetState: MutableIntState,
    breastModeState: MutableState<BreastAutoFillMode?>,
    breastTextState: MutableState<String>,
    startMillisState: MutableLongState,
    endMillisState: MutableLongState,
    timeMillisState: MutableLongState,
    timeEditError: MutableState<String?>,
    marks: PaperMarks,
) {
    // startBefore and endBefore are read before any setter runs, so later branches can compare the
    // old window with the new one.
    val newMs = time.toEpochMilli()
    val startBefore = startMillis(startMillisState)
    val endBefore = endMillis(endMillisState)
    // The preview window replaces only the edited edge; e.g. start 10:00 with end edited to 10:30
    // gives preview 10:00–10:30, while a point-time edit leaves both as they were.
    val previewStart = if (edge == "start") newMs else startBefore
    val previewEnd = if (edge == "end") newMs else endBefore
    // endFilled is true if the end is edited now or was edited earlier; both backfill helpers
    // receive it.
    val endFilled = edge == "end" || endEdited.value
    if (edge == "start") {
        startMillisState.longValue = newMs
        // 喂奶计时器当前计时中：修改开始时间时，调整 startedAt 不暂停/重启。
        if (!isLive && kind == "breast") {
            val t = FeedTimer.state.value
            // Only a form bound to a started timer moves the timer; a detached form or idle timer
            // is handled by the backfill branch further down.
            if (!breastFormDetached(kind, model, babyId, detachedState, babyState, t) && t.started) {
                FeedTimer.adjustStartedAt(newMs)
                TimerSessions.persistCurrent()
                // The action is launched only after persistCurrent has returned, so it starts from
                // the saved session.
                scope.launch { breastStartAction(context) }
            }
        } else if (isLive && kind == "breast") {
            val t = FeedTimer.state.value
            if (!breastFormDetached(kind, model, babyId, detachedState, babyState, t) && t.started) {
                // A start of 0 counts as unset here, so there is nothing to shift from and no
                // offset is written.
                if (startBefore > 0L) {
                    val nowMs = System.currentTimeMillis()
                    val (displayLeftSec, displayRightSec) = FeedTimer.snapshot(t, nowMs)
                    // A null side means the record has no single timed side, and both offsets stay
                    // as they are.
                    val currentRecordSide = singleTimedBreastSide(leftBaseSec = leftSec, rightBaseSec = rightSec, runningSide = t.runningSide)
                    if (currentRecordSide != null) {
                        when (currentRecordSide) {
                            FeedSide.LEFT -> {
                                // On the live screen the timer is not moved; an offset is derived
                                // from the displayed seconds, the base seconds and the start
                                // shift, stored per side, and flagged with durationRecomputed.
                                val next = editLiveDurationOffsetOnStartEdit(
                                    displaySec = displayLeftSec,
                                    baseSec = leftSec,
                                    startBefore = startBefore,
                                    startAfter = newMs,
                                    nowMs = nowMs,
                                )
                                leftOffsetState.intValue = next
                                marks.durationRecomputed = true
                            }
                            FeedSide.RIGHT -> {
                                val next = editLiveDurationOffsetOnStartEdit(
                                    displaySec = displayRightSec,
                                    baseSec = rightSec,
                                    startBefore = startBefore,
                                    startAfter = newMs,
                                    nowMs = nowMs,
                                )
                                rightOffsetState.intValue = next
                                marks.durationRecomputed = true
                            }
                        }
                    }
                }
            }
        }
    } else if (edge == "end") {
        // Setting pauseEdited here sends later start edits for sleep and walk into the
        // paused-window branches instead of adjustStartedAt.
        endMillisState.longValue = newMs
        endEdited.value = true
        pauseEdited.value = true
    } else {
        // Any edge other than "start" or "end" updates the single point time.
        timeMillisState.longValue = newMs
    }
    when (kind) {
        "breast" -> {
            val t = FeedTimer.state.value
            // A running bound feed timer owns the side durations, so auto-fill only runs for a
            // detached form or an unstarted timer.
            if (breastFormDetached(kind, model, babyId, detachedState, babyState, t) || !t.started) {
                // A null mode means auto-fill does not apply, and no seconds are written.
                val mode = breastAutoFillModeOnTimeEdit(
                    leftBaseSec = leftSec,
                    rightBaseSec = rightSec,
                    previousMode = breastAutoFillMode(breastModeState),
                    sideText = breastFieldText(breastTextState),
                    previousStartMillis = startBefore,
                    previousEndMillis = endBefore,
                )
                if (mode != null) {
                    // A null result (for example, no usable window) writes nothing.
                    val sec = breastBackfillDurationSec(previewStart, previewEnd, endFilled)
                    if (sec != null) {
                        applyBreastBackfill(
                            kind = kind,
                            model = model,
                            babyId = babyId,
                            detachedState = detachedState,
                            babyState = babyState,
                            leftSecState = leftSecState,
                            rightSecState = rightSecState,
                            breastModeState = breastModeState,
                            timer = t,
                            sec = sec,
                            mode = mode,
                        )
                    }
                }
            }
        }

        "sleep", "walk" -> {
            val isSleep = kind == "sleep"
            // This reads the timer state after the start write above, so "running" reflects the
            // timer, not the form.
            val timerWasRunning = if (isSleep) {
                val t = sleepTimer.state.value
                !sleepFormDetached(kind, model, babyId, detachedState, babyState, t) && t.started
            } else {
                val t = walkTimer.state.value
                !walkFormDetached(kind, model, babyId, detachedState, babyState, t) && t.started
            }
            // liveEdit moves the timer directly from the normal form; liveEditOnLive only adjusts
            // the live display offset.
            val liveEdit = !isLive && timerWasRunning
            val liveEditOnLive = isLive && timerWasRunning
            if (liveEdit) {
                val now = System.currentTimeMillis()
                if (isSleep) {
                    when (edge) {
                        "start" -> {
                            // With pause edited and a positive window, the timer gets a paused
                            // window from start to end; an empty or inverted window only resets
                            // the session start; without a pause edit, startedAt is shifted
                            // relative to now.
                            if (pauseEdited.value && previewEnd > previewStart) {
                                sleepTimer.applyPausedWindow(previewStart, previewEnd)
                            } else if (pauseEdited.value) {
                                sleepTimer.setSessionStartedAtMs(previewStart)
                            } else {
                                sleepTimer.adjustStartedAt(previewStart, now)
                            }
                        }

                        "end" -> {
                            val current = sleepTimer.state.value
                            // A paused window needs a set start and an end after it; otherwise a
                            // still-running timer is toggled at now.
                            if (previewStart > 0L && previewEnd > previewStart) {
                                sleepTimer.applyPausedWindow(previewStart, previewEnd)
                            } else if (current.running) {
                                sleepTimer.toggle(now, current.sessionBabyId)
                            }
                        }
                    }
                    // The same now is used for the timer change and the saved session. Only the
                    // sleep path launches sleepStartAction; the walk path stops after ensure.
                    TimerSessions.persistCurrent(now)
                    LiveTimerLauncher.ensure(context)
                    scope.launch { sleepStartAction(context) }
                } else {
                    when (edge) {
                        "start" -> {
                            if (pauseEdited.value && previewEnd > previewStart) {
                                walkTimer.applyPausedWindow(previewStart, previewEnd)
                            } else if (pauseEdited.value) {
                                walkTimer.setSessionStartedAtMs(previewStart)
                            } else {
                                walkTimer.adjustStartedAt(previewStart, now)
                            }
                        }

                        "end" -> {
                            val current = walkTimer.state.value
                            if (previewStart > 0L && previewEnd > previewStart) {
                                walkTimer.applyPausedWindow(previewStart, previewEnd)
                            } else if (current.running) {
                                walkTimer.toggle(now, current.sessionBabyId)
                            }
                        }
                    }
                    TimerSessions.persistCurrent(now)
                    LiveTimerLauncher.ensure(context)
                }
            } else if (liveEditOnLive && edge == "start" && !pauseEdited.value) {
                if (startBefore > 0L) {
                    val nowMs = System.currentTimeMillis()
                    val displayedSec = if (isSleep) {
                        sleepTimer.snapshot(sleepTimer.state.value, nowMs)
                    } else {
                        walkTimer.snapshot(walkTimer.state.value, nowMs)
                    }
                    val baseSec = if (isSleep) sleepSec else walkSec
                    val next = editLiveDurationOffsetOnStartEdit(
                        displaySec = displayedSec,
                        baseSec = baseSec,
                        startBefore = startBefore,
                        startAfter = previewStart,
                        nowMs = nowMs,
                    )
                    durationOffsetState.intValue = next
                    marks.durationRecomputed = true
                }
            } else {
                // Backfill runs when no running bound timer owns the duration; a null sec leaves
                // the duration untouched.
                val sec = backfillDurationSec(previewStart, previewEnd, endFilled)
                if (sec != null) {
                    applyBackfillDuration(
                        isSleep = isLive,
                        marks = marks,
                        durationOffsetState = durationOffsetState,
                        kind = kind,
                        model = model,
                        babyId = babyId,
                        detachedState = detachedState,
                        babyState = babyState,
                        sleepSecState = sleepSecState,
                        walkSecState = walkSecState,
                        runKind = kind,
                        sec = sec,
                    )
                }
            }
        }
    }
    // Every path ends by clearing the time-edit error; nothing here rejects the edit.
    timeEditError.value = null
}
