/*
 * Handlers for a custom-record form screen: each takes the screen's Compose state holders, changes
 * them through small setter helpers, runs repository or timer work in the given coroutine scope,
 * and navigates with the NavHostController. Trashing and submitting use busy flags so a repeat tap
 * during a running coroutine does nothing. Time-picker results go through pickCustomFormTime, and
 * the result is written back both to form state and to the shared CustomTimer. When another timer
 * holds the live session, TimerSessions.occupyingLive finds it so the user can resume it or jump
 * to its record. The public pure functions compute picked times, manual timer snapshots and the
 * saved CustomRecordData.
 */
package com.cyvador.bubbook.ui.custom

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.data.traces.CustomRecordData
import com.cyvador.bubbook.data.traces.TraceRepository
import com.cyvador.bubbook.ui.components.PurposeKind
import com.cyvador.bubbook.ui.components.markPurposeExplained
import com.cyvador.bubbook.ui.feed.FeedOverlayLauncher
import com.cyvador.bubbook.ui.navigation.Routes
import com.cyvador.bubbook.ui.record.TimerSessions
import com.cyvador.bubbook.ui.record.liveCustomTypeIdOrNull
import com.cyvador.bubbook.ui.record.toEpochMilli
import com.cyvador.bubbook.ui.timer.LiveTimerLauncher
import java.time.LocalDateTime
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Moves the edited record to the recycle bin, then navigates away using the trashed record read
 * back from the repository.
 */
internal fun trashCustom(
    existingId: String?,
    scope: CoroutineScope,
    trashing: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    repository: TraceRepository,
    context: android.content.Context,
    baseUpdatedAtMs: MutableLongState,
    controller: NavHostController,
    formError: MutableState<String?>,
) {
    // Returns silently while a trash or save is already running, so double taps start only one
    // job.
    if (isTrashing(trashing) || isSaving(saving)) return
    // Throws IllegalStateException before any flag is set when the form has no record id.
    checkNotNull(existingId) { "没有可移入回收站的记录" }
    // The flag is set before launching, so a second call made while the coroutine runs stops at
    // the guard above.
    setTrashing(trashing, true)
    scope.launch {
        try {
            // A malformed id string makes UUID.fromString throw IllegalArgumentException, which
            // the generic catch below turns into a form error.
            val id = UUID.fromString(existingId)
            repository.trash(id, getBaseUpdatedAt(baseUpdatedAtMs))
            val deleted = repository.getTrashed(id)
            // Navigation must run on the main thread; Main.immediate skips a re-dispatch when the
            // coroutine is already there.
            withContext(Dispatchers.Main.immediate) {
                navigateAfterTrash(controller, deleted)
            }
        } catch (e: CancellationException) {
            setTrashing(trashing, false)
            throw e
        } catch (e: Exception) {
            setTrashing(trashing, false)
            setFormError(formError, context.parentError("Record", "移入回收站失败", e, R.string.common_unknown_error))
        }
    }
}

private fun submitRecord(
    entity: CustomRecordTypeEntity?,
    scope: CoroutineScope,
    traceIdState: MutableState<UUID?>,
    editing: Boolean,
    existingTraceId: String?,
    showDatePicker: Boolean,
    initialTimerRunning: Boolean,
    childId: String?,
    repository: TraceRepository,
    context: Context,
    controller: NavHostController,
    formError: MutableState<String?>,
    busy: MutableState<Boolean>,
    liveTimerTick: State<CustomTimerState>,
    baseUpdatedAtMs: MutableLongState,
    savedTimerStartMs: MutableLongState,
    savedTimerSeconds: MutableIntState,
    savedTimerEndMs: MutableLongState,
    showResetDialog: MutableState<Boolean>,
    showNotifDialog: MutableState<Boolean>,
    showMembershipDialog: MutableState<Boolean>,
    navigateToRecordAfterDiscardingLive: MutableState<Boolean>,
    openOnSave: MutableState<Boolean>,
    openRecordChildId: MutableState<String?>,
    openRecordTraceId: MutableState<String?>,
    pickerTime: MutableLongState,
    timerDisplay: MutableLongState,
) {
    val traceId = getTraceId(traceIdState)
    // Does nothing when no trace id has been assigned yet or the record type has not loaded; only
    // then is the submit coroutine launched.
    if (!(traceId == null || entity == null)) {
        scope.launch {
            performRecordSubmit(editing, existingTraceId, showDatePicker, initialTimerRunning, entity, childId, traceId, repository, context, controller, formError, busy, liveTimerTick, baseUpdatedAtMs, savedTimerStartMs, savedTimerSeconds, savedTimerEndMs, showResetDialog, showNotifDialog, showMembershipDialog, navigateToRecordAfterDiscardingLive, openOnSave, openRecordChildId, openRecordTraceId, pickerTime, timerDisplay)
        }
    }
}

private fun resetTimerAndLeave(
    context: android.content.Context,
    controller: NavHostController,
    showResetDialog: MutableState<Boolean>,
) {
    // The dialog is closed, the shared CustomTimer is reset, the live launcher is asked to stop if
    // idle, and only then is the screen popped.
    setShowResetDialog(showResetDialog, false)
    CustomTimer.reset()
    LiveTimerLauncher.stopIfIdle(context)
    controller.popBackStack()
}

private fun openMembership(
    controller: NavHostController,
    showMembershipDialog: MutableState<Boolean>,
) {
    setShowMembershipDialog(showMembershipDialog, false)
    controller.navigate("membership")
}

private fun requestNotificationPermission(
    context: android.content.Context,
    notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    showNotifDialog: MutableState<Boolean>,
) {
    // The purpose and the "asked" mark are recorded before the system prompt launches, so they
    // stay set whether the user grants or denies.
    markPurposeExplained(context, PurposeKind.Notification)
    setShowNotifDialog(showNotifDialog, false)
    FeedOverlayLauncher.markNotificationAsked(context)
    notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
}

private fun resumeLiveTimer(
    scope: CoroutineScope,
    selectedTypeId: MutableState<String?>,
    pendingLiveStart: MutableState<(() -> Unit)?>,
    liveActivityNotice: MutableState<String?>,
    context: android.content.Context,
    liveTimerLaunching: MutableState<Boolean>,
) {
    val occupier = TimerSessions.occupyingLive("custom", getSelectedTypeId(selectedTypeId))
    // Throws IllegalStateException when no live session occupies the slot for the selected custom
    // type.
    val live = occupier ?: error("没有进行中的活动")
    // The deferred start action saved when the conflict was detected is required too; without it
    // this throws.
    val start = getPendingStart(pendingLiveStart) ?: error("没有待开始的计时")
    // Notice and pending start are cleared before launching, so the banner disappears and the same
    // start cannot run twice.
    setNotice(liveActivityNotice, null)
    setPendingStart(pendingLiveStart, null)
    scope.launch { startLiveTimerSession(context, live, start, liveTimerLaunching) }
}

private fun stopLiveTimerAndOpenRecord(
    controller: NavHostController,
    selectedTypeId: MutableState<String?>,
    liveActivityNotice: MutableState<String?>,
    pendingLiveStart: MutableState<(() -> Unit)?>,
    editing: Boolean,
    existingTraceId: String?,
    showDatePicker: Boolean,
    notifyFormChanged: (Boolean) -> Unit,
    showResetDialog: MutableState<Boolean>,
    showNotifDialog: MutableState<Boolean>,
    showMembershipDialog: MutableState<Boolean>,
) {
    val occupier = TimerSessions.occupyingLive("custom", getSelectedTypeId(selectedTypeId))
    val live = occupier ?: error("没有进行中的活动")
    setNotice(liveActivityNotice, null)
    setPendingStart(pendingLiveStart, null)
    // The current form is closed first, then the occupying session's record screen opens with its
    // type, trace, baby and custom type id.
    close(editing, existingTraceId, showDatePicker, notifyFormChanged, controller, showResetDialog, showNotifDialog, showMembershipDialog)
    controller.navigate(Routes.record(live.type, live.traceId, live.babyId, liveCustomTypeIdOrNull(live.type)))
}

private fun onCustomTimePicked(
    target: String,
    liveTimer: Boolean,
    context: Context,
    pickerTime: MutableLongState,
    savedTimerStartMs: MutableLongState,
    savedTimerEndMs: MutableLongState,
    savedTimerSeconds: MutableIntState,
    liveTimerTick: State<CustomTimerState>,
    formError: MutableState<String?>,
    pendingPickerTime: MutableState<LocalDateTime?>,
    picked: LocalDateTime,
) {
    // The picked local date-time becomes epoch millis, the unit every form and timer field uses.
    val pickedMs = picked.toEpochMilli()
    val res = pickCustomFormTime(
        target = target,
        pickedMs = pickedMs,
        liveTimer = liveTimer,
        timeMillis = getPickTime(pickerTime),
        savedTimerStart = getSavedTimerStart(savedTimerStartMs),
        savedTimerEnd = getSavedTimerEnd(savedTimerEndMs),
        savedTimerSec = getSavedTimerSec(savedTimerSeconds),
        liveStartedAtMs = getCustomTimer(liveTimerTick).sessionStartedAtMs,
    )
    // All four form values are written back even when unchanged; rejected picks return the old
    // values, so this is harmless.
    setPickTime(pickerTime, res.timeMillis)
    setSavedTimerStart(savedTimerStartMs, res.savedTimerStart)
    setSavedTimerEnd(savedTimerEndMs, res.savedTimerEnd)
    setSavedTimerSec(savedTimerSeconds, res.savedTimerSec)
    // An end before start leaves every value as it was and only shows the error.
    if (res.endBeforeStart) {
        setFormError(formError, context.getString(R.string.custom_end_before_start))
    }
    // A start picked during a live timer moves the shared timer's start; an end picked during a
    // live timer becomes a paused window from start to end.
    res.liveStartMs?.let { CustomTimer.setStartedAt(it) }
    res.liveWindow?.let { CustomTimer.applyPausedWindow(it.first, it.second) }
    setPendingPick(pendingPickerTime, null)
}

/**
 * 改自定义记录时间控件后算出新的表单时间状态。[target] = "time" / "start" / "end";
 * [pickedMs] = 所选时刻;[liveTimer] 表示计时进行中,[liveStartedAtMs] 是计时的真实起点。
 */
fun pickCustomFormTime(
    target: String,
    pickedMs: Long,
    liveTimer: Boolean,
    timeMillis: Long,
    savedTimerStart: Long,
    savedTimerEnd: Long,
    savedTimerSec: Int,
    liveStartedAtMs: Long,
): CustomFormTimePick = when (target) {
    "time" -> CustomFormTimePick(pickedMs, savedTimerStart, savedTimerEnd, savedTimerSec)
    "start" -> {
        // 计时进行中只改临时起点,已存起点不动
        CustomFormTimePick(
            pickedMs,
            if (liveTimer) savedTimerStart else pickedMs,
            savedTimerEnd,
            savedTimerSec,
            liveStartMs = pickedMs.takeIf { liveTimer },
        )
    }
    "end" -> {
        // 起点:计时进行中取真实起点,否则取记录时间
        val startMs = when {
            // A live timer with a real start measures against that start; otherwise the record
            // time is used, and 0 there means "no start".
            liveTimer && liveStartedAtMs > 0 -> liveStartedAtMs
            else -> timeMillis
        }
        when {
            // With start 1_000_000, an end of 900_000 is rejected. An end of 1_090_000 without a
            // live timer saves that end and 90 seconds. With start 0 the end is saved and the
            // seconds are kept.
            startMs > 0 && pickedMs < startMs ->
                CustomFormTimePick(
                    timeMillis,
                    savedTimerStart,
                    savedTimerEnd,
                    savedTimerSec,
                    endBeforeStart = true,
                )
            // During a live timer the saved form values stay unchanged and only the window is
            // returned for CustomTimer to apply.
            liveTimer ->
                CustomFormTimePick(
                    timeMillis,
                    savedTimerStart,
                    savedTimerEnd,
                    savedTimerSec,
                    liveWindow = startMs to pickedMs,
                )
            else -> CustomFormTimePick(
                timeMillis,
                savedTimerStart,
                pickedMs,
                if (startMs > 0 && pickedMs > startMs) ((pickedMs - startMs) / 1000).toInt() else savedTimerSec,
            )
        }
    }
    else -> error("未知时间字段: $target")
}

/**
 * 手动补时长的计时快照。秒数优先取显式值;没有的话,有终点就按 起点→终点 算。
 * 起点或时长缺失时报错。
 */
fun manualCustomTimer(start: Long, end: Long, seconds: Int): CustomTimerState {
    // Explicit seconds win. Otherwise start 1_000_000 and end 1_120_000 give 120; an end not after
    // start gives 0.
    val total = seconds.takeIf { it > 0 } ?: if (end > start) ((end - start) / 1000).toInt() else 0
    // Both a positive start and a positive total are required; for example start 1_000_000 with no
    // end and no seconds fails here.
    check(start > 0 && total > 0) { "先开始计时，或补上起止和时长" }
    // Without a usable end, the end is derived from the total: start 1_000_000 with 60 seconds
    // ends at 1_060_000. A valid end is kept even if it disagrees with explicit seconds.
    val endMs = if (end > start) end else start + total * 1000L
    return CustomTimerState(
        started = true,
        running = false,
        seconds = total,
        sessionStartedAtMs = start,
        lastPausedAtMs = endMs,
    )
}

/**
 * 判断计时是否属于当前表单:宝宝、类型、记录 id 任一不匹配都返回 false。
 */
private fun customTimerAttached(
    state: CustomTimerState,
    expectedTraceId: String?,
    expectedBabyId: String?,
    expectedTypeId: String,
): Boolean =
    state.started &&
        !expectedBabyId.isNullOrBlank() &&
        expectedTypeId.isNotBlank() &&
        state.sessionBabyId == expectedBabyId &&
        state.customTypeId == expectedTypeId &&
        expectedTraceId == state.sessionTraceId

/**
 * 按记录类型和当前表单拼 [CustomRecordData]。
 * [now] 是计时进行中时记作终点的时刻。条件不够 (计时没开始、数量为空等) 时抛 IllegalStateException。
 */
fun buildCustomPayload(
    type: CustomRecordTypeEntity,
    snapName: String,
    snapIcon: String,
    snapColor: String,
    timeMillis: Long,
    amountText: String,
    tag: String?,
    timer: CustomTimerState?,
    now: Long,
): CustomRecordData {
    // A blank or whitespace-only tag is saved as null.
    val tagForSave = tag?.trim()?.ifEmpty { null }
    return if (type.measure == "timer") {
        // 计时类型的记录时间取计时起点
        val session = timer ?: error("计时类型缺少会话")
        // Timer records use the session start as both the timestamp and startedAtMs, ignoring
        // timeMillis.
        val started = session.sessionStartedAtMs.takeIf { it > 0 } ?: error("计时还没开始")
        // Seconds come from CustomTimer.snapshot at [now], so a running timer counts up to that
        // moment.
        val seconds = CustomTimer.snapshot(session, now)
        check(seconds > 0) { "时长必须大于 0" }
        // A running timer ends at [now]; a paused one ends at its last pause, and a missing pause
        // time throws.
        val ended = if (session.running) now else session.lastPausedAtMs.takeIf { it > 0 } ?: error("暂停时刻丢失")
        CustomRecordData(
            recordTypeId = type.id.toString(),
            recordNameSnapshot = snapName,
            icon = snapIcon,
            color = snapColor,
            timestamp = started,
            tag = tagForSave,
            seconds = seconds,
            startedAtMs = started,
            endedAtMs = ended,
        )
    } else {
        // For "number" the trimmed text must be non-empty and is stored as text unparsed; other
        // non-timer measures save no amount.
        val amount = when (type.measure) {
            "number" -> amountText.trim().takeIf { it.isNotEmpty() }
                ?: error("请填写大于 0 的数量")
            else -> null
        }
        // Non-timer records keep the form's record time as the timestamp, and the unit is set only
        // for number measures.
        CustomRecordData(
            recordTypeId = type.id.toString(),
            recordNameSnapshot = snapName,
            icon = snapIcon,
            color = snapColor,
            timestamp = timeMillis,
            amount = amount,
            amountUnit = if (type.measure == "number") type.numberUnit else null,
            tag = tagForSave,
        )
    }
}
