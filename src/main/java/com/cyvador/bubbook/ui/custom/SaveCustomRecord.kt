/*
 * Saves a custom-type record from the form's state holders. It picks the timer state to store (the
 * live timer, a manual entry for a new record, or the saved times when editing), builds the
 * payload, wraps it in a "custom" trace and writes both through the repository. The saving flag
 * covers the whole call, and any exception is turned into a form error instead of escaping. On
 * success it ends a live timer session, passes the record's day to the previous screen, then pops
 * back.
 */
package com.cyvador.bubbook.ui.custom

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity
import com.cyvador.bubbook.data.custom.requireCustomRecord
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.data.traces.CustomRecordData
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.data.traces.TraceRepository
import com.cyvador.bubbook.data.traces.isTimer
import com.cyvador.bubbook.ui.record.TimerSessions
import com.cyvador.bubbook.ui.timer.LiveTimerLauncher
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

// 校验 → buildCustomPayload → trace 与 payload → 计时清会话、回首页
private suspend fun saveCustomRecord(
    measureMismatch: Boolean,
    measure: String,
    liveTimer: Boolean,
    isEdit: Boolean,
    current: CustomRecordTypeEntity,
    traceId: String?,
    currentBaby: UUID,
    traceRepo: TraceRepository,
    context: Context,
    navController: NavHostController,
    saving: MutableState<Boolean>,
    formError: MutableState<String?>,
    timer: State<CustomTimerState>,
    timeMillis: MutableLongState,
    savedTimerEnd: MutableLongState,
    savedTimerSec: MutableIntState,
    savedTimerStart: MutableLongState,
    snapName: MutableState<String>,
    snapIcon: MutableState<String>,
    snapColor: MutableState<String?>,
    amountText: MutableState<String>,
    selectedTag: MutableState<String?>,
    note: MutableState<String>,
    photoPath: MutableState<String>,
    createdAt: MutableLongState,
    baseUpdatedAt: MutableLongState,
) {
    // The flag is raised before the try so the finally block always lowers it, even after a failed
    // check or save.
    saving.value = true
    formError.value = null
    try {
        val now = System.currentTimeMillis()
        // Any check or error here throws inside the try, so nothing is saved and the message
        // reaches formError through the catch.
        check(!measureMismatch) { "类型计量已改，不能改写旧记录" }
        val runningTimer = if (measure == "timer") {
            if (liveTimer) {
                timer.value
            } else {
                // A new manual timer record is refused while timer.value.started is true; editing
                // an existing record skips this test.
                check(isEdit || !timer.value.started) { "已有其它计时，不能保存这条" }
                if (!isEdit) {
                    manualCustomTimer(timeMillis.value, savedTimerEnd.value, savedTimerSec.value)
                } else {
                    // When editing, the stored start, end and duration are kept as a stopped but
                    // started session.
                    CustomTimerState(
                        elapsedSec = savedTimerSec.value,
                        running = false,
                        started = true,
                        sessionStartedAtMs = savedTimerStart.value,
                        lastPausedAtMs = savedTimerEnd.value,
                    )
                }
            }
        } else null
        val payload = buildCustomPayload(
            type = current,
            snapName = snapName.value,
            snapIcon = snapIcon.value,
            snapColor = snapColor.value.orEmpty(),
            timeMillis = timeMillis.value,
            amountText = amountText.value,
            tag = selectedTag.value,
            timer = runningTimer,
            now = now,
        )
        // The trace time is payload.endTime for timer payloads, and a missing end aborts the save;
        // other payloads use payload.time.
        val startAt = if (payload.isTimer()) {
            payload.endTime ?: error("计时缺少结束")
        } else {
            payload.time
        }
        // An existing traceId is reused, and a malformed one makes UUID.fromString throw, which
        // becomes a form error; createdAt is kept on edit and is now for a new record.
        val trace = TraceEntity(
            id = traceId?.let(UUID::fromString) ?: UUID.randomUUID(),
            babyId = currentBaby,
            type = "custom",
            time = startAt,
            recordData = "",
            note = note.value.trim(),
            photoPath = photoPath.value,
            createdAt = if (isEdit) createdAt.value else now,
        )
        requireCustomRecord(trace.time, payload)
        // !isEdit is true only for a new record; baseUpdatedAt is passed along with it.
        traceRepo.save(trace, payload, !isEdit, baseUpdatedAt.value)
        if (liveTimer) {
            // With no current owner user id, CustomTimer.reset() runs instead of clearing a saved
            // session.
            TimerSessions.currentOwnerUserId.value?.let { uid ->
                TimerSessions.clearSavedSession(uid, CustomTimer.state.value)
            } ?: CustomTimer.reset()
            LiveTimerLauncher.stopIfIdle(context)
        }

        // The epoch day comes from the system zone, so with a UTC zone a time of 86,400,000 ms
        // gives day 1. It is set on the previous entry before popping so that screen can read
        // "home_scroll_day".
        val day = Instant.ofEpochMilli(payload.time).atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay()
        navController.previousBackStackEntry?.savedStateHandle?.set("home_scroll_day", day)
        navController.popBackStack()
    } catch (e: Exception) {
        formError.value = context.parentError("Record", "保存自定义记录失败", e, R.string.common_save_failed)
    } finally {
        saving.value = false
    }
}

/**
 * Writes a "custom" trace: a null [traceId] adds a new row (created now), otherwise the row is
 * updated against [baseUpdatedAt]. A timed record stands at its end, a point record at its time.
 */
suspend fun TraceRepository.saveCustom(
    traceId: UUID?,
    babyId: UUID,
    data: CustomRecordData,
    note: String,
    photoPath: String,
    createdAt: Long,
    baseUpdatedAt: Long,
): TraceEntity {
    val trace = TraceEntity(
        id = traceId ?: UUID.randomUUID(),
        babyId = babyId,
        type = "custom",
        time = if (data.isTimer()) data.endTime ?: error("计时缺少结束") else data.time,
        recordData = "",
        note = note.trim(),
        photoPath = photoPath,
        createdAt = if (traceId != null) createdAt else System.currentTimeMillis(),
    )
    return save(trace, data, traceId == null, baseUpdatedAt)
}
