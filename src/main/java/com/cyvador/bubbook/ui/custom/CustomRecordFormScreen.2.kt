/*
 * Handles closing the custom-record form and starting or stopping its timer. Small readers and
 * writers wrap Compose state holders, and the helper functions combine them with the shared
 * CustomTimer. Closing goes from requestClose through customLeaveContent and
 * formLeaveNeedsConfirm. It ends either in a discard-confirm dialog or in close, which keeps or
 * drops the timer session and then pops the navigation stack. beginCustomTimer checks for a
 * competing live timer, fixes the start time, toggles CustomTimer and then raises at most one
 * permission prompt. Holders are passed rather than values, so every read sees the value current
 * at call time and writes reach the composition.
 */
package com.cyvador.bubbook.ui.custom

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity
import com.cyvador.bubbook.data.datastore.LiveTimerStore
import com.cyvador.bubbook.data.datastore.overlayKeyCustom
import com.cyvador.bubbook.data.membership.MembershipAccess
import com.cyvador.bubbook.ui.components.PurposeKind
import com.cyvador.bubbook.ui.components.purposeExplained
import com.cyvador.bubbook.ui.feed.FeedOverlayLauncher
import com.cyvador.bubbook.ui.i18n.UiCopy
import com.cyvador.bubbook.ui.record.FormLeaveSnapshot
import com.cyvador.bubbook.ui.record.LiveLeaveState
import com.cyvador.bubbook.ui.record.LiveStartPrompt
import com.cyvador.bubbook.ui.record.TimerSessions
import com.cyvador.bubbook.ui.record.formLeaveNeedsConfirm
import com.cyvador.bubbook.ui.record.liveStartPrompt
import com.cyvador.bubbook.ui.timer.LiveTimerLauncher
import java.util.UUID

/**
 * Each reader and writer below only unwraps or assigns the given holder; a write causes anything
 * in the composition that reads that holder to recompose.
 */
private fun readTypeName(state: MutableState<String>) = state.value

private fun readRecordId(state: MutableState<UUID?>) = state.value

private fun readRecordType(state: MutableState<CustomRecordTypeEntity?>) = state.value

private fun readSaving(state: MutableState<Boolean>) = state.value

private fun writeSaving(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readAmountText(state: MutableState<String>) = state.value

private fun readNoteText(state: MutableState<String>) = state.value

internal fun readPhotoDialog(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writePhotoDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLeaveDialog(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeLeaveDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readElapsedMs(state: MutableLongState): Long {
    return state.longValue
}

internal fun readPausedMs(state: MutableLongState): Long {
    return state.longValue
}

private fun readDiscardDialog(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeDiscardDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLeaveSnapshot(state: MutableState<FormLeaveSnapshot?>): FormLeaveSnapshot? {
    return state.value
}

private fun readPendingAction(state: MutableState<() -> Unit>): () -> Unit {
    return state.value
}

private fun readPurposeShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writePurposeShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readNotifyDialog(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeNotifyDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readOverlayDialog(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeOverlayPrompt(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readNotifyPrompt(state: MutableState<Boolean>) = state.value

private fun writeNotifyPrompt(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPhotoPrompt(state: MutableState<Boolean>) = state.value

private fun writePhotoPrompt(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readNoticeMessage(state: MutableState<String?>) = state.value

internal fun readStartMs(state: MutableLongState) = state.longValue

internal fun readSubtitle(state: MutableState<String>) = state.value

internal fun readDraftTitle(state: MutableState<String?>): String? {
    return state.value
}

internal fun readDraftNote(state: MutableState<String?>): String? {
    return state.value
}

internal fun readDraftTag(state: MutableState<String?>): String? {
    return state.value
}

private fun readCategoryLabel(state: MutableState<String?>) = state.value

internal fun readGroupName(state: MutableState<String>): String {
    return state.value
}

internal fun readTagText(state: MutableState<String?>): String? {
    return state.value
}

internal fun readSourceLabel(state: MutableState<String>): String {
    return state.value
}

private fun readPurposeText(state: MutableState<String?>): String? {
    return state.value
}

internal fun readCountIndex(state: MutableIntState): Int {
    return state.intValue
}

internal fun readFallbackStartMs(state: MutableLongState): Long {
    return state.longValue
}

internal fun readFallbackPausedMs(state: MutableLongState): Long {
    return state.longValue
}

private fun readIntroShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeIntroShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPlaceholderShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writePlaceholderShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readHintShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeHintShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLastTickMs(state: MutableLongState) = state.longValue

// 图库：会员或试用可选，否则弹开通会员
internal fun pickPhoto(
    premium: Boolean,
    trial: Boolean,
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    photoDialog: MutableState<Boolean>,
) {
    // MembershipAccess decides from the premium and trial flags. The picker is limited to images,
    // and on denial only the prompt flag is set so the membership dialog can be shown.
    if (MembershipAccess.canAttachPhoto(premium, trial)) {
        launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    } else {
        writePhotoPrompt(photoDialog, true)
    }
}

/** 离开自定义记录时判断计时走向。 */
private fun currentLiveLeaveState(kind: String, active: Boolean): LiveLeaveState =
    if (kind != "timer" || !active) {
        // Only an active timer-kind form can leave a live session behind; any other kind, or an
        // inactive form, yields None.
        LiveLeaveState.None
    } else {
        val stTimer = CustomTimer.state.value
        when {
            // A session not worth keeping reports None even if it exists; otherwise a running
            // timer is Running and a stopped one is Paused.
            !stTimer.shouldKeepSession() -> LiveLeaveState.None
            stTimer.running -> LiveLeaveState.Running
            else -> LiveLeaveState.Paused
        }
    }

/** 进行中的自定义计时离开时保留会话，草稿标题/笔记等随会话持久化。 */
private fun close(
    active: Boolean,
    kind: String,
    keepRunning: Boolean,
    onLeave: (LiveLeaveState) -> Unit,
    controller: NavHostController,
    title: MutableState<String?>,
    note: MutableState<String?>,
    tag: MutableState<String?>,
    notifyLeave: Boolean = false,
) {
    // Computed before the session is saved or discarded below, so onLeave receives the state as it
    // was when leaving began.
    val leaveState = currentLiveLeaveState(kind, active)
    // For a keepable session, the draft title, note and tag are attached to the timer and the
    // sessions are persisted, so the live timer outlasts this screen.
    if (active && CustomTimer.state.value.shouldKeepSession()) {
        CustomTimer.setDraft(title.value, note.value, tag.value)
        TimerSessions.persistCurrent()
    } else if (kind == "timer" && !keepRunning) {
        // Otherwise a timer form with keepRunning false drops a session that has nothing worth
        // keeping; with keepRunning true the timer is left as it is.
        CustomTimer.discardIfNotKeepable()
    }
    // onLeave hears only about Running or Paused leaves, and only when the caller asks;
    // requestClose passes true.
    if (notifyLeave && leaveState != LiveLeaveState.None) {
        onLeave(leaveState)
    }
    // Navigation comes last, after the timer state is settled.
    controller.popBackStack()
}

// 拼出计时相关字段，供离开时判断内容是否有变化
private fun customLeaveContent(
    enabled: Boolean,
    active: Boolean,
    timer: State<CustomTimerState>,
    fallbackPaused: MutableLongState,
    fallbackStart: MutableLongState,
    draftTitle: MutableState<String?>,
    subtitle: MutableState<String>,
    startMs: MutableLongState,
): String {
    // When disabled the string is empty, so the leave comparison sees no timer-related change.
    if (!enabled) return ""
    // For an active timer this is the literal "running", or the pause timestamp when paused;
    // otherwise it is the fallback paused value. Pausing or resuming therefore changes the string.
    val running = when {
        active && readTimerState(timer).running -> "running"
        active && readTimerState(timer).lastPausedAtMs > 0L -> readTimerState(timer).lastPausedAtMs.toString()
        else -> readFallbackPausedMs(fallbackPaused).toString()
    }
    // Uses the live session's start when it has one (above 0), else the fallback start.
    val startedAt = when {
        active && readTimerState(timer).sessionStartedAtMs > 0L -> readTimerState(timer).sessionStartedAtMs
        else -> readFallbackStartMs(fallbackStart)
    }
    // Example: title null, subtitle "Walk", startMs 1000, session started at 2000 and still
    // running gives "|Walk|1000|2000|running". Any change in a part makes the string differ from
    // an earlier one.
    return listOf(readDraftTitle(draftTitle) ?: "", readSubtitle(subtitle), readStartMs(startMs), startedAt, running).joinToString("|")
}

/** 尝试关闭表单：计时/有内容则弹二次确认。 */
private fun requestClose(
    editing: Boolean,
    saving: MutableState<Boolean>,
    purposeShown: MutableState<Boolean>,
    kind: String,
    active: Boolean,
    snapshot: MutableState<FormLeaveSnapshot?>,
    draftNote: MutableState<String?>,
    draftTag: MutableState<String?>,
    timer: State<CustomTimerState>,
    fallbackPaused: MutableLongState,
    fallbackStart: MutableLongState,
    draftTitle: MutableState<String?>,
    subtitle: MutableState<String>,
    startMs: MutableLongState,
    leaveDialog: MutableState<Boolean>,
    onLeave: (LiveLeaveState) -> Unit,
    controller: NavHostController,
) {
    // Ignored while the saving flag or the purpose explanation is up, so back cannot close the
    // form mid-save or underneath that dialog.
    if (readLeaveDialog(saving) || readPurposeShown(purposeShown)) return
    val liveLeaveState = currentLiveLeaveState(kind, active)
    val leaving = customLeaveContent(editing, active, timer, fallbackPaused, fallbackStart, draftTitle, subtitle, startMs)
    // A new form with a live timer asks for confirmation through newTimerNotStarted. Otherwise the
    // snapshot is compared with the note, the tag and the leave string built above.
    val needConfirm = formLeaveNeedsConfirm(
        editing = editing,
        snapshot = readLeaveSnapshot(snapshot),
        note = readDraftNote(draftNote),
        tag = readDraftTag(draftTag),
        leaving = leaving,
        timerRunning = liveLeaveState != LiveLeaveState.None,
        newTimerNotStarted = !editing && liveLeaveState != LiveLeaveState.None,
    )
    if (needConfirm) {
        // Only the dialog flag is set here; the form stays open until the user answers.
        writeDiscardDialog(leaveDialog, true)
    } else {
        // editing is passed as keepRunning, so leaving an edited record never discards the timer
        // here.
        close(active, kind, editing, onLeave, controller, draftTitle, draftNote, draftTag, notifyLeave = true)
    }
}

/** 开/停自定义计时，并按需检查是否已允许该记录常驻显示。 */
@SuppressLint("InlinedApi")
internal fun beginCustomTimer(
    editing: Boolean,
    ownsTimer: Boolean,
    allowed: Boolean,
    context: Context,
    typeName: String,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    purposeState: MutableState<String?>,
    pendingAction: MutableState<(() -> Unit)?>,
    noticeMessage: MutableState<String?>,
    startMs: MutableLongState,
    recordId: MutableState<UUID?>,
    groupState: MutableState<String>,
    tagState: MutableState<String?>,
    sourceState: MutableState<String>,
    notifyDialog: MutableState<Boolean>,
    overlayDialog: MutableState<Boolean>,
) {
    // Editing an existing record never toggles the timer from here, and a form that does not own
    // the timer returns when allowed is true.
    if (editing) return
    if (!ownsTimer && allowed) return
    // Non-null when another live timer already holds the slot; the text comes from UiCopy and the
    // current purpose.
    val occupied = TimerSessions.otherLiveStartMessage("custom", UiCopy.from(context), readPurposeText(purposeState))
    if (occupied != null && !CustomTimer.state.value.started) {
        // The stored closure repeats this exact call with the same arguments, so the start can be
        // retried after the notice is handled.
        writePendingAction(pendingAction) { beginCustomTimer(editing, ownsTimer, allowed, context, typeName, launcher, purposeState, pendingAction, noticeMessage, startMs, recordId, groupState, tagState, sourceState, notifyDialog, overlayDialog) }
        writeNoticeMessage(noticeMessage, occupied)
        return
    }
    // The current time is stamped only when the timer has not started and no start time is set (0
    // or less). This keeps a start time that was already chosen.
    if (!CustomTimer.state.value.started && readStartMs(startMs) <= 0L) {
        writeStartMs(startMs, System.currentTimeMillis())
    }
    // The start time is passed only when positive, and recordKey is null for a record without an
    // id.
    CustomTimer.toggle(
        recordKey = recordId.value?.toString(),
        editing = true,
        typeName = typeName,
        startedAtMs = readStartMs(startMs).takeIf { it > 0L },
        purpose = readPurposeText(purposeState),
        group = readGroupName(groupState),
        tag = readTagText(tagState),
        sourceLabel = readSourceLabel(sourceState),
    )
    val timerAfterStart = CustomTimer.state.value
    // Prompts appear only when the toggle leaves a session worth keeping.
    if (timerAfterStart.shouldKeepSession()) {
        // Notification permission counts as needed only when the live timer store is enabled and
        // the launcher says to ask. The overlay check is keyed per custom type.
        val needNotification = LiveTimerStore.isEnabled() && FeedOverlayLauncher.shouldAskNotificationPermission(context)
        val needOverlay = FeedOverlayLauncher.shouldPromptFor(context, overlayKeyCustom(timerAfterStart.customTypeId))
        // liveStartPrompt yields one prompt or none, so the user never sees both dialogs at once.
        when (liveStartPrompt(needNotification, needOverlay)) {
            LiveStartPrompt.Notification -> {
                // If the purpose was already explained, the request is marked as asked and the
                // system permission dialog opens; otherwise the explanation dialog flag is set
                // first.
                if (purposeExplained(context, PurposeKind.Notification)) {
                    FeedOverlayLauncher.markNotificationAsked(context)
                    launcher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    writeNotifyPrompt(notifyDialog, true)
                }
            }
            LiveStartPrompt.Overlay -> writeOverlayPrompt(overlayDialog, true)
            LiveStartPrompt.None -> Unit
        }
    }
    // Reached on every path past the early returns, whether the toggle started or stopped the
    // timer.
    LiveTimerLauncher.ensure(context)
}
