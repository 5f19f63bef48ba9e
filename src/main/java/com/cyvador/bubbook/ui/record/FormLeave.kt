/*
 * Decides what to ask when the user leaves a record form. It compares the current note, photo and
 * a content signature with a snapshot taken when the form opened. editLeaveContent builds the
 * signature from editTimedLeaveStamp and the draft fields. formLeaveNeedsConfirm does the
 * comparison, and formLeavePrompt adds a pending manual-end case on top of it. The snapshot
 * survives saved state as four strings through FormLeaveSnapshotSaver.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.runtime.saveable.Saver
import java.time.LocalDateTime

/**
 * 「放弃这条记录？」判定。仅在表单已打开（[opened] 非空）时与打开时的快照比较：
 * 备注/照片改动需确认，编辑态另比较内容签名。
 */
internal fun formLeaveNeedsConfirm(
    isEdit: Boolean,
    opened: FormLeaveSnapshot?,
    note: String,
    photo: String,
    content: String,
    liveTimer: Boolean = false,
    livePhotoKept: Boolean = false,
): Boolean {
    // A null snapshot means the form was never opened, so leaving never needs confirmation.
    val first = opened ?: return false
    // 新建且进行中计时时不计备注变化；照片仅在保留实时照片时不计入。
    val noteChangedAfterOpen = note != first.note && (isEdit || !liveTimer)
    // A photo change is ignored only when all three hold: a new record, a live timer, and
    // livePhotoKept.
    val photoChangedAfterOpen = photo != first.photo && (isEdit || !liveTimer || !livePhotoKept)
    if (noteChangedAfterOpen || photoChangedAfterOpen) return true
    if (!isEdit) return false
    // With a live timer the snapshot's liveSafeContent is compared instead; it equals content
    // unless it was set otherwise.
    return content != if (liveTimer) first.liveSafeContent else first.content
}

internal fun liveStartPrompt(askNotification: Boolean, askOverlay: Boolean): LiveStartPrompt =
    when {
        // Notification is asked before overlay, so when both flags are true only Notification is
        // returned.
        askNotification -> LiveStartPrompt.Notification
        askOverlay -> LiveStartPrompt.Overlay
        else -> LiveStartPrompt.None
    }

/** 进行中计时离开提示最多显示的次数。 */
internal const val LIVE_LEAVE_HINT_LIMIT = 3

/**
 * The hint shows while Running or Paused and fewer than three hints have been shown, so a
 * shownCount of 3 gives false.
 */
internal fun shouldShowLiveLeaveHint(liveState: LiveLeaveState, shownCount: Int): Boolean =
    liveState != LiveLeaveState.None && shownCount < LIVE_LEAVE_HINT_LIMIT

internal fun formLeavePrompt(
    isEdit: Boolean,
    opened: FormLeaveSnapshot?,
    note: String,
    photo: String,
    content: String,
    liveTimer: Boolean = false,
    livePhotoKept: Boolean = false,
    manualEndPending: Boolean = false,
): FormLeavePrompt = when {
    opened == null -> FormLeavePrompt.None
    // This is checked before the dirty test, so a new live-timer form with a pending manual end
    // asks to save even when nothing else changed.
    !isEdit && liveTimer && manualEndPending -> FormLeavePrompt.ConfirmSaveManualEnd
    formLeaveNeedsConfirm(isEdit, opened, note, photo, content, liveTimer, livePhotoKept) ->
        FormLeavePrompt.ConfirmLeave
    else -> FormLeavePrompt.None
}

/**
 * 编辑态时间字段的快照戳。进行中计时且终点未手动修改（[endManuallyEdited] 为假）时，
 * 终点与 endTouched 归零；进行中计时不比较 [lastSide]。
 */
internal fun editTimedLeaveStamp(
    type: String, start: Long, end: Long, endTouched: Boolean, time: Long,
    durationRecomputed: Boolean,
    lastSide: String, sleepPosition: String, liveTimer: Boolean = false,
    endManuallyEdited: Boolean = false,
): String {
    // While a live timer runs and the end was not edited by hand, end becomes 0 and endTouched
    // becomes false, so the moving end time never makes the form dirty.
    val liveEdit = liveTimer && !endManuallyEdited
    return buildString {
        append(type).append('\n').append(start)
        append('|').append(if (liveEdit) 0L else end)
        append('|').append(if (liveEdit) false else endTouched)
        append('|').append(time).append('|').append(durationRecomputed)
        // lastSide is blanked for any live timer, even when the end was edited by hand.
        append('\n').append(if (liveTimer) "" else lastSide)
        append('|').append(sleepPosition)
    }
}

/**
 * 编辑保存内容签名：时间戳之后逐行拼接瓶奶、耗材、尿布与护理各字段。
 */
internal fun editLeaveContent(
    type: String, start: Long, end: Long, endTouched: Boolean, time: Long,
    durationRecomputed: Boolean,
    lastSide: String, sleepPosition: String,
    bottle: BottleDraft, care: CareDraft, diaper: DiaperDraft,
    supplyItemId: String, liveTimer: Boolean = false, endManuallyEdited: Boolean = false,
): String = buildString {
    append(
        editTimedLeaveStamp(
            type, start, end, endTouched, time, durationRecomputed, lastSide, sleepPosition,
            liveTimer, endManuallyEdited,
        )
    )
    // The signature is only compared for equality and never parsed; '|' and newlines just keep
    // neighbouring fields apart.
    append('\n').append(bottle.bottlePreset).append('|').append(bottle.customSelected)
    append('|').append(bottle.customName).append('|').append(bottle.amountMl)
    append('|').append(bottle.preparedMl).append('|').append(bottle.selectedLotId)
    append('|').append(bottle.pumpLeftMl).append('|').append(bottle.pumpRightMl)
    append('|').append(bottle.pumpAddInventory).append('|').append(bottle.pumpLocation)
    append('\n').append(supplyItemId)
    append('\n').append(diaper.diaperType).append('|').append(diaper.peeColor)
    append('|').append(diaper.poopColor).append('|').append(diaper.poopTexture)
    append('|').append(diaper.diaperAmount).append('|').append(diaper.diaperPieces)
    append('\n').append(care.heightCm).append('|').append(care.weightKg).append('|')
        .append(care.headCm)
    append('\n').append(care.foods.joinToString(","))
    append('|').append(care.meal).append('|').append(care.acceptance).append('|')
        .append(care.comfort)
    append('\n').append(care.medicineName).append('|').append(care.medicineUnit).append('|')
        .append(care.medicineAmount)
    append('\n').append(
        care.tonicItems.joinToString(",") { "${it.name}:${it.amount}:${it.unit}" }
    )
    append('\n').append(care.celsius)
    append('\n').append(care.bathSelectedTags.joinToString(","))
    append('\n').append(care.jaundiceMethod).append('|').append(care.jaundiceUnit)
    // zip pairs names with values by index and stops at the shorter list.
    append('|').append(
        care.jaundiceNames.zip(care.jaundiceValues)
            .joinToString(",") { "${it.first}=${it.second}" }
    )
    append('\n').append(care.firstEvent())
}

/** 记录最晚可选时刻 = 现在。 */
internal fun recordPickerMax(now: LocalDateTime): LocalDateTime = now

/**
 * 计时结束时刻：未在计时、用户动过终点（[endTimeTouched]）且终点有效时用该终点，否则取当下。
 */
internal fun resolveTimedEndMillis(
    wasRunning: Boolean, endTimeTouched: Boolean, endTimeMillis: Long, nowMillis: Long,
): Long = if (wasRunning || !endTimeTouched || endTimeMillis <= 0L) nowMillis else endTimeMillis

/**
 * A null snapshot saves as null. Restore reads the four strings by position, so their order must
 * match the list built in save.
 */
internal val FormLeaveSnapshotSaver: Saver<FormLeaveSnapshot?, ArrayList<String>> = Saver(
    save = { snapshot -> snapshot?.let { arrayListOf(it.note, it.photo, it.content, it.liveSafeContent) } },
    restore = { fields ->
        FormLeaveSnapshot(
            note = fields[0], photo = fields[1],
            content = fields[2], liveSafeContent = fields[3],
        )
    },
)
