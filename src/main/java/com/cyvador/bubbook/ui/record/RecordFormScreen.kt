/*
 * Holds the record form's state plumbing: thin accessors over Compose MutableState,
 * MutableLongState and MutableIntState, and helpers that decide whether a feed, sleep or walk form
 * writes into its own state or into the shared timer. The three per-type detached checks all apply
 * the same test. When a form is not detached, a bindStatic helper attaches a paused timer session
 * to the selected baby and trace before values are pushed into that timer. applyBreastBackfill
 * follows that path for breast feeds: it splits the seconds, picks form state or FeedTimer, then
 * records the mode. prefillSwitchedBottle seeds a bottle draft from a category's saved record once
 * its guards allow it.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.traces.BottleRecordData
import com.cyvador.bubbook.ui.feed.FeedTimer
import com.cyvador.bubbook.ui.feed.FeedTimerState
import com.cyvador.bubbook.ui.sleep.SleepTimerState
import com.cyvador.bubbook.ui.sleep.sleepTimer
import com.cyvador.bubbook.ui.walk.WalkTimerState
import com.cyvador.bubbook.ui.walk.walkTimer

/**
 * Each accessor below only reads or writes the wrapped value. A read during composition subscribes
 * the caller to that state, and a write schedules recomposition of its readers, as Compose
 * snapshot state does.
 */
private fun readString5(state: MutableState<String>): String = state.value

private fun readBoolean8(state: MutableState<Boolean>): Boolean = state.value

fun writeBoolean9(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Yields null when no baby is selected. The detached checks turn that into a null baby id, and the
 * bind helpers reject it through checkNotNull.
 */
fun readBaby12(state: MutableState<BabyEntity?>): BabyEntity? = state.value

/**
 * All three FormDetached checks read the editing flag through this accessor, so its value decides
 * whether a form counts as an edit.
 */
private fun readBoolean16(state: MutableState<Boolean>): Boolean = state.value
private fun writeBoolean17(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readBoolean20(state: MutableState<Boolean>): Boolean = state.value
private fun writeBoolean21(state: MutableState<Boolean>, value: Boolean) { state.value = value }

fun readBoolean23(state: MutableState<Boolean>): Boolean = state.value
private fun writeBoolean24(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readString27(state: MutableState<String>): String = state.value

private fun readString30(state: MutableState<String>): String = state.value

private fun readBoolean33(state: MutableState<Boolean>): Boolean = state.value
fun writeBoolean34(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * The Long and Int variants read longValue or intValue, the primitive accessors, so no boxed value
 * is created on each read.
 */
private fun readLong37(state: MutableLongState): Long = state.longValue

fun readLong41(state: MutableLongState): Long = state.longValue

private fun readFormLeavePrompt44(state: MutableState<FormLeavePrompt>): FormLeavePrompt = state.value

private fun readFormLeaveSnapshot48(state: MutableState<FormLeaveSnapshot>): FormLeaveSnapshot = state.value

private fun readString51(state: MutableState<String>): String = state.value

private fun readBoolean54(state: MutableState<Boolean>): Boolean = state.value
private fun writeBoolean55(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readBoolean57(state: MutableState<Boolean>): Boolean = state.value
private fun writeBoolean58(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readBoolean60(state: MutableState<Boolean>): Boolean = state.value
private fun writeBoolean61(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Returns the stored lambda itself without invoking it; calling it is left to the caller.
 */
private fun readAction63(state: MutableState<() -> Unit>): () -> Unit = state.value

private fun readBoolean67(state: MutableState<Boolean>): Boolean = state.value
private fun writeBoolean68(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readString70(state: MutableState<String>): String = state.value

private fun readBoolean73(state: MutableState<Boolean>): Boolean = state.value
private fun writeBoolean74(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readString76(state: MutableState<String>): String = state.value

private fun readFeedSide79(state: MutableState<FeedSide>): FeedSide = state.value

private fun readString82(state: MutableState<String>): String = state.value

fun readString86(state: MutableState<String>): String = state.value

fun readString90(state: MutableState<String>): String = state.value

/**
 * Reads the mode that applyBreastBackfill stores after each backfill.
 */
fun readBreastAutoFillMode94(state: MutableState<BreastAutoFillMode>): BreastAutoFillMode = state.value

private fun readBoolean98(state: MutableState<Boolean>): Boolean = state.value
fun writeBoolean99(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * A category with no entry in this map yields null in prefillSwitchedBottle, and that null is what
 * bottleAmountForCategory receives as the saved amount.
 */
private fun readBottleRecords101(state: MutableState<Map<String, BottleRecordData>>): Map<String, BottleRecordData> = state.value

/**
 * Presets the amount and prepared volume for [category] from its saved bottle record, unless
 * [switched] is set or [prefillDone] already holds `true`.
 */
fun prefillSwitchedBottle(
    switched: Boolean,
    draft: BottleDraft,
    prefillDone: MutableState<Boolean>,
    bottleRecordsState: MutableState<Map<String, BottleRecordData>>,
    category: String,
) {
    // Both guards are checked before any draft field changes, so a guarded call leaves the draft
    // untouched. prefillDone is only read here and never set.
    if (switched || readBoolean98(prefillDone)) return
    // The saved record is looked up by the same category key. A missing record or a null amountMl
    // both pass null as the second argument.
    val target = bottleAmountForCategory(
        category,
        readBottleRecords101(bottleRecordsState)[category]?.amountMl
    )
    // Amount and prepared volume start equal, and preparedFollowsAmount marks the prepared volume
    // as following the amount. For a target of 120, both fields become 120.
    draft.amountMl = target
    draft.preparedMl = target
    draft.preparedFollowsAmount = true
}

fun readLong105(state: MutableLongState): Long = state.longValue

fun readLong109(state: MutableLongState): Long = state.longValue

private fun readBoolean113(state: MutableState<Boolean>): Boolean = state.value
private fun writeBoolean114(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readBoolean117(state: MutableState<Boolean>): Boolean = state.value
private fun writeBoolean118(state: MutableState<Boolean>, value: Boolean) { state.value = value }

fun readString120(state: MutableState<String>): String = state.value

fun readLong124(state: MutableLongState): Long = state.longValue

fun readString128(state: MutableState<String>): String = state.value

private fun readString131(state: MutableState<String>): String = state.value

fun readString135(state: MutableState<String>): String = state.value

fun readInt139(state: MutableIntState): Int = state.intValue

fun readInt143(state: MutableIntState): Int = state.intValue

private fun readInt147(state: MutableIntState): Int = state.intValue

private fun readInt151(state: MutableIntState): Int = state.intValue

private fun readInt155(state: MutableIntState): Int = state.intValue

private fun readInt159(state: MutableIntState): Int = state.intValue

private fun readInt163(state: MutableIntState): Int = state.intValue

/** Splits [seconds] over both sides by [mode]; a detached form keeps them in its own state,
 * otherwise they go to the FeedTimer after binding it. The chosen mode is remembered. */
fun applyBreastBackfill(
    formType: String,
    model: RecordFormViewModel,
    traceId: String,
    editingState: MutableState<Boolean>,
    babyState: MutableState<BabyEntity?>,
    leftSecondsState: MutableIntState,
    rightSecondsState: MutableIntState,
    autoFillModeState: MutableState<BreastAutoFillMode>,
    timerState: FeedTimerState,
    seconds: Int,
    mode: BreastAutoFillMode,
) {
    // The pair is destructured in order, so the first value from allocateBreastBackfill always
    // goes to the left side and the second to the right.
    val (leftSeconds, rightSeconds) = allocateBreastBackfill(seconds, mode)
    // For a new record this check is true because editing is false. The split then stays in
    // leftSecondsState and rightSecondsState, and FeedTimer is not touched.
    if (breastFormDetached(formType, model, traceId, editingState, babyState, timerState)) {
        writeInt140(leftSecondsState, leftSeconds)
        writeInt144(rightSecondsState, rightSeconds)
    } else {
        // Binding runs first, so a session without a baby is restored paused under the selected
        // baby and this trace before the side seconds are written into FeedTimer.
        bindStaticBreastTimer(traceId, babyState, timerState)
        FeedTimer.setSideSeconds(FeedSide.LEFT, leftSeconds)
        FeedTimer.setSideSeconds(FeedSide.RIGHT, rightSeconds)
    }
    // The mode is stored on both branches, after the seconds, so the remembered mode matches the
    // split just applied.
    writeBreastAutoFillMode95(autoFillModeState, mode)
}

private fun readLong167(state: MutableLongState): Long = state.longValue

private fun readLong174(state: MutableLongState): Long = state.longValue

private fun readLong187(state: MutableLongState): Long = state.longValue

/** True unless an edit of this form type, owning the timer session, is still tied to that session. */
fun breastFormDetached(formType: String, model: RecordFormViewModel, traceId: String, editingState: MutableState<Boolean>, babyState: MutableState<BabyEntity?>, timerState: FeedTimerState): Boolean =
    !(formType == "breast" && readBoolean16(editingState) && model.ownsTimerSession() &&
        !editDetachedFromTimer(traceId, timerState.shouldKeepSession(), timerState.sessionTraceId, readBaby12(babyState)?.id?.toString(), timerState.sessionBabyId))

/**
 * Applies the same test as breastFormDetached to sleep. For example, formType "sleep" while
 * editing, with the model owning the session and editDetachedFromTimer returning false, gives
 * false; any other formType gives true.
 */
fun sleepFormDetached(formType: String, model: RecordFormViewModel, traceId: String, editingState: MutableState<Boolean>, babyState: MutableState<BabyEntity?>, timerState: SleepTimerState): Boolean =
    !(formType == "sleep" && readBoolean16(editingState) && model.ownsTimerSession() &&
        !editDetachedFromTimer(traceId, timerState.shouldKeepSession(), timerState.sessionTraceId, readBaby12(babyState)?.id?.toString(), timerState.sessionBabyId))

/**
 * Differs from the other two checks only in the formType string and the WalkTimerState it
 * inspects. The baby id compared is the selected baby's id as a string, or null when no baby is
 * selected.
 */
private fun walkFormDetached(formType: String, model: RecordFormViewModel, traceId: String, editingState: MutableState<Boolean>, babyState: MutableState<BabyEntity?>, timerState: WalkTimerState): Boolean =
    !(formType == "walk" && readBoolean16(editingState) && model.ownsTimerSession() &&
        !editDetachedFromTimer(traceId, timerState.shouldKeepSession(), timerState.sessionTraceId, readBaby12(babyState)?.id?.toString(), timerState.sessionBabyId))

/** When the timer session has no baby yet, restores it paused, bound to the selected baby and this trace. */
private fun bindStaticBreastTimer(traceId: String, babyState: MutableState<BabyEntity?>, timerState: FeedTimerState) {
    // Nothing happens once the session already has a baby id, so an existing binding is never
    // overwritten. Otherwise checkNotNull throws IllegalStateException when no baby is selected.
    if (timerState.sessionBabyId == null) FeedTimer.restorePaused(
        timerState.copy(sessionBabyId = checkNotNull(readBaby12(babyState)).id.toString(), sessionTraceId = traceId),
    )
}

/**
 * The sleep counterpart of bindStaticBreastTimer. A copy of the state carrying the baby id string
 * and the trace id goes to sleepTimer.restorePaused, so the session comes back paused rather than
 * running.
 */
private fun bindStaticSleepTimer(traceId: String, babyState: MutableState<BabyEntity?>, timerState: SleepTimerState) {
    if (timerState.sessionBabyId == null) sleepTimer.restorePaused(
        timerState.copy(sessionBabyId = checkNotNull(readBaby12(babyState)).id.toString(), sessionTraceId = traceId),
    )
}

/**
 * The walk counterpart, with the same null-session guard and checkNotNull precondition, restoring
 * through walkTimer.
 */
private fun bindStaticWalkTimer(traceId: String, babyState: MutableState<BabyEntity?>, timerState: WalkTimerState) {
    if (timerState.sessionBabyId == null) walkTimer.restorePaused(
        timerState.copy(sessionBabyId = checkNotNull(readBaby12(babyState)).id.toString(), sessionTraceId = traceId),
    )
}
