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

import android.Manifest
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.text.input.KeyboardType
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
import com.cyvador.bubbook.ui.components.OverlayPermissionDialog
import com.cyvador.bubbook.ui.components.PurposeDialog
import com.cyvador.bubbook.ui.components.AppDateTimePickerSheet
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
import kotlin.math.roundToLong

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
fun readSelectedBaby(state: MutableState<BabyEntity?>): BabyEntity? = state.value

/**
 * All three FormDetached checks read the editing flag through this accessor, so its value decides
 * whether a form counts as an edit.
 */
private fun readEditingFlag(state: MutableState<Boolean>): Boolean = state.value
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

private fun readPrefillDone(state: MutableState<Boolean>): Boolean = state.value
fun writeBoolean99(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * A category with no entry in this map yields null in prefillSwitchedBottle, and that null is what
 * bottleAmountForCategory receives as the saved amount.
 */
private fun readBottleRecords(state: MutableState<Map<String?, BottleRecordData>>): Map<String?, BottleRecordData> = state.value

/**
 * Presets the amount and prepared volume for [category] from its saved bottle record, unless
 * [switched] is set or [prefillDone] already holds `true`.
 */
fun prefillSwitchedBottle(
    switched: Boolean,
    draft: BottleDraft,
    prefillDone: MutableState<Boolean>,
    bottleRecordsState: MutableState<Map<String?, BottleRecordData>>,
    category: String?,
) {
    // Both guards are checked before any draft field changes, so a guarded call leaves the draft
    // untouched. prefillDone is only read here and never set.
    if (switched || readPrefillDone(prefillDone)) return
    // The saved record is looked up by the same category key. A missing record or a null amountMl
    // both pass null as the second argument.
    val target = bottleAmountForCategory(
        category,
        readBottleRecords(bottleRecordsState)[category]?.amountMl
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
    autoFillModeState: MutableState<BreastAutoFillMode?>,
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
        leftSecondsState.intValue = leftSeconds
        rightSecondsState.intValue = rightSeconds
    } else {
        // Binding runs first, so a session without a baby is restored paused under the selected
        // baby and this trace before the side seconds are written into FeedTimer.
        bindStaticBreastTimer(traceId, babyState, timerState)
        FeedTimer.setSideSeconds(FeedSide.LEFT, leftSeconds)
        FeedTimer.setSideSeconds(FeedSide.RIGHT, rightSeconds)
    }
    // The mode is stored on both branches, after the seconds, so the remembered mode matches the
    // split just applied.
    autoFillModeState.value = mode
}

private fun readLong167(state: MutableLongState): Long = state.longValue

private fun readLong174(state: MutableLongState): Long = state.longValue

private fun readLong187(state: MutableLongState): Long = state.longValue

/** True unless an edit of this form type, owning the timer session, is still tied to that session. */
fun breastFormDetached(formType: String, model: RecordFormViewModel, traceId: String?, editingState: MutableState<Boolean>, babyState: MutableState<BabyEntity?>, timerState: FeedTimerState): Boolean =
    !(formType == "breast" && readEditingFlag(editingState) && model.ownsTimerSession() &&
        !editDetachedFromTimer(traceId, timerState.shouldKeepSession(), timerState.sessionTraceId, readSelectedBaby(babyState)?.id?.toString(), timerState.sessionBabyId))

/**
 * Applies the same test as breastFormDetached to sleep. For example, formType "sleep" while
 * editing, with the model owning the session and editDetachedFromTimer returning false, gives
 * false; any other formType gives true.
 */
fun sleepFormDetached(formType: String, model: RecordFormViewModel, traceId: String?, editingState: MutableState<Boolean>, babyState: MutableState<BabyEntity?>, timerState: SleepTimerState): Boolean =
    !(formType == "sleep" && readEditingFlag(editingState) && model.ownsTimerSession() &&
        !editDetachedFromTimer(traceId, timerState.shouldKeepSession(), timerState.sessionTraceId, readSelectedBaby(babyState)?.id?.toString(), timerState.sessionBabyId))

/**
 * Differs from the other two checks only in the formType string and the WalkTimerState it
 * inspects. The baby id compared is the selected baby's id as a string, or null when no baby is
 * selected.
 */
private fun walkFormDetached(formType: String, model: RecordFormViewModel, traceId: String?, editingState: MutableState<Boolean>, babyState: MutableState<BabyEntity?>, timerState: WalkTimerState): Boolean =
    !(formType == "walk" && readEditingFlag(editingState) && model.ownsTimerSession() &&
        !editDetachedFromTimer(traceId, timerState.shouldKeepSession(), timerState.sessionTraceId, readSelectedBaby(babyState)?.id?.toString(), timerState.sessionBabyId))

/** When the timer session has no baby yet, restores it paused, bound to the selected baby and this trace. */
private fun bindStaticBreastTimer(traceId: String, babyState: MutableState<BabyEntity?>, timerState: FeedTimerState) {
    // Nothing happens once the session already has a baby id, so an existing binding is never
    // overwritten. Otherwise checkNotNull throws IllegalStateException when no baby is selected.
    if (timerState.sessionBabyId == null) FeedTimer.restorePaused(
        timerState.copy(sessionBabyId = checkNotNull(readSelectedBaby(babyState)).id.toString(), sessionTraceId = traceId),
    )
}

/**
 * The sleep counterpart of bindStaticBreastTimer. A copy of the state carrying the baby id string
 * and the trace id goes to sleepTimer.restorePaused, so the session comes back paused rather than
 * running.
 */
private fun bindStaticSleepTimer(traceId: String, babyState: MutableState<BabyEntity?>, timerState: SleepTimerState) {
    if (timerState.sessionBabyId == null) sleepTimer.restorePaused(
        timerState.copy(sessionBabyId = checkNotNull(readSelectedBaby(babyState)).id.toString(), sessionTraceId = traceId),
    )
}

/**
 * The walk counterpart, with the same null-session guard and checkNotNull precondition, restoring
 * through walkTimer.
 */
private fun bindStaticWalkTimer(traceId: String, babyState: MutableState<BabyEntity?>, timerState: WalkTimerState) {
    if (timerState.sessionBabyId == null) walkTimer.restorePaused(
        timerState.copy(sessionBabyId = checkNotNull(readSelectedBaby(babyState)).id.toString(), sessionTraceId = traceId),
    )
}

/*
 * Loads a saved trace into the record form's drafts and state holders, keeps the live timer
 * notification alive when the screen resumes, and gates photo picking behind membership.
 * populateForm decodes the stored record data and fills the labels, phrase and day first; a full
 * load then dispatches on the record type. For breast, sleep and walk records it also chooses
 * between writing durations into the form and loading them into the shared timer singleton. It
 * ends by snapshotting the loaded start, end and time into the marks so later edits can be
 * measured against them.
 */
/** 把已保存的记录回填进表单；partial 时只刷新归属标签与展示用的摘要、日期。 */
private fun populateForm(
    marks: PaperMarks,
    context: Context,
    bottleDraft: BottleDraft,
    supplyDraft: SupplyDraft,
    diaperDraft: DiaperDraft,
    careDraft: CareDraft,
    recordedByLabelState: MutableState<String?>,
    createdAtState: MutableLongState,
    updatedAtState: MutableLongState,
    noteState: MutableState<String>,
    photoPathState: MutableState<String>,
    formKey: String,
    model: RecordFormViewModel,
    traceId: String?,
    sessionBound: MutableState<Boolean>,
    babyState: MutableState<BabyEntity?>,
    leftDurationState: MutableIntState,
    rightDurationState: MutableIntState,
    lastSideState: MutableState<String?>,
    endTimeState: MutableLongState,
    resetSessionState: MutableState<Boolean>,
    startTimeState: MutableLongState,
    timeState: MutableLongState,
    sleepDurationState: MutableIntState,
    positionState: MutableState<String>,
    walkDurationState: MutableIntState,
    entity: TraceEntity,
    partial: Boolean
) {
    // The record data is decoded by the entity's type, so every branch below sees the concrete
    // record class that matches that type.
    val data = RecordDataCodec.decode(entity.type, entity.recordData)
    recordedByLabelState.value = entity.recordedByLabel
    // The phrase and display day are refreshed even on a partial load, so a re-entry updates what
    // the header shows without touching fields the user may be editing.
    val prefilled = savedTraceEntry(entity, data, UiCopy.from(context))
    marks.editPhrase = prefilled.phrase
    marks.editDayMillis = displayTimeMillis(entity, data)
    // A partial load stops here, so it never reaches the snapshot into marks at the end, and the
    // previously loaded start, end and time stay in place.
    if (partial) return
    createdAtState.longValue = entity.createdAt
    updatedAtState.longValue = entity.updatedAt
    noteState.value = entity.note
    photoPathState.value = entity.photoPath
    // Vaccine, diary and custom records throw IllegalStateException, so callers must never open
    // this form for those types.
    when (data) {
        is BreastRecordData -> {
            val state = FeedTimer.state.value
            // The detached result decides where durations go: into the form's own state, or into
            // the shared FeedTimer.
            val detached = breastFormDetached(formKey, model, traceId, sessionBound, babyState, state)
            // 表单已游离：时长直接写进表单；否则计时器空闲时绑定单例并把时长灌进去
            if (detached) {
                leftDurationState.intValue = data.leftDuration
                rightDurationState.intValue = data.rightDuration
            } else if (!state.started && state.leftSeconds == 0 && state.rightSeconds == 0) {
                bindStaticBreastTimer(traceId.orEmpty(), babyState, state)
                FeedTimer.setSideSeconds(FeedSide.LEFT, data.leftDuration)
                FeedTimer.setSideSeconds(FeedSide.RIGHT, data.rightDuration)
            }
            // The saved last side replaces the current value only when the form is detached or the
            // timer session is not kept; otherwise the existing value stays.
            if (detached || !state.shouldKeepSession()) lastSideState.value = data.lastSide
            endTimeState.longValue = data.endTime
            // The reset flag is set by the same condition used for lastSide, so the session is
            // reset exactly when the record's values won.
            resetSessionState.value = detached || !state.shouldKeepSession()
            val running = state.sessionStartedAtMs
            // 没有可用的计时起点时，用记录的开始时间；缺开始时间则由结束时间倒推两侧总时长
            startTimeState.longValue = if (!detached && state.started && running > 0) running
                else if (data.startTime > 0L) data.startTime
                else (data.leftDuration + data.rightDuration).let { total ->
                    if (total > 0) data.endTime - total * 1000L else 0L
                }
            // 会话仍保留时，以计时器里的备注为准
            state.note?.takeIf { !detached && state.shouldKeepSession() }?.let { noteState.value = it }
        }
        is BottleRecordData -> {
            // Only names in BOTTLE_PRESETS select a preset. Any other bottle type is loaded as a
            // custom name with customSelected set.
            if (data.bottleType in BOTTLE_PRESETS) {
                bottleDraft.bottlePreset = data.bottleType
                bottleDraft.customSelected = false
            } else {
                bottleDraft.customSelected = true
                bottleDraft.customName = data.bottleType
            }
            bottleDraft.amountMl = data.amountMl
            bottleDraft.preparedMl = data.effectivePreparedMl()
            // With prepared 120 and amount 90, the prepared value no longer follows the amount and
            // its section opens; with equal values it follows the amount and stays collapsed.
            bottleDraft.preparedFollowsAmount = bottleDraft.preparedMl == bottleDraft.amountMl
            bottleDraft.preparedExpanded = bottleDraft.preparedMl != bottleDraft.amountMl
            // The end-time section opens only when the saved start and end differ.
            bottleDraft.endExpanded = data.startTime != data.endTime
            bottleDraft.legacyWholeScoopPending = data.formulaWholeScoop
            endTimeState.longValue = data.endTime
            // Bottle records always reset the session; this branch does not read or bind any
            // timer.
            resetSessionState.value = true
            startTimeState.longValue = data.startTime
            bottleDraft.selectedLotId = data.lotId
            // The selected and loaded lot start out equal; the loaded lot and amount record what
            // the saved bottle held.
            bottleDraft.loadedLotId = data.lotId
            bottleDraft.loadedLotAmount = data.effectivePreparedMl()
            supplyDraft.selectedSupplyItemId = data.supplyItemId
            supplyDraft.loadedSupplyItemId = data.supplyItemId
            // A missing deduct quantity loads as 0.0.
            supplyDraft.loadedSupplyDeductQty = data.supplyDeductQty?.toDouble() ?: 0.0
        }
        is DiaperRecordData -> {
            diaperDraft.diaperType = data.diaperType; diaperDraft.peeColor = data.peeColor
            diaperDraft.poopColor = data.poopColor; diaperDraft.poopTexture = data.poopTexture
            diaperDraft.diaperAmount = data.amount
            supplyDraft.selectedSupplyItemId = data.supplyItemId
            supplyDraft.loadedSupplyItemId = data.supplyItemId
            // When diaperDeductQty returns null, the quantity falls back to 0.0.
            val deductQty = SupplyDeduct.diaperDeductQty(data.supplyItemId, data.supplyDeductQty) ?: 0.0
            supplyDraft.loadedSupplyDeductQty = deductQty
            // A quantity of 2.0 loads as 2 pieces. A quantity of 0.0 still shows 1 piece, and a
            // fraction such as 1.5 truncates to 1.
            diaperDraft.diaperPieces = if (deductQty > 0) deductQty.toInt() else 1
            // Diaper time comes from the entity itself, unlike the other kinds, which read their
            // time from the record data.
            timeState.longValue = entity.time
        }
        is GrowthRecordData -> {
            careDraft.heightCm = data.heightCm; careDraft.weightKg = data.weightKg; careDraft.headCm = data.headCm
            // Growth uses the measurement time as the form time.
            timeState.longValue = data.measuredAt
        }
        is SleepRecordData -> {
            val state = sleepTimer.state.value
            val detached = sleepFormDetached(formKey, model, traceId, sessionBound, babyState, state)
            if (detached) {
                sleepDurationState.intValue = data.durationSec
            } else if (!state.started && state.elapsedSec == 0 && !state.running) {
                bindStaticSleepTimer(traceId.orEmpty(), babyState, state)
                sleepTimer.setElapsedSec(data.durationSec)
            }
            // While a kept session holds a position, that position wins; if it is null, the saved
            // position is used.
            positionState.value = if (detached || !state.shouldKeepSession()) data.position else state.position ?: data.position
            // A kept, bound session's note replaces the saved note, as in the breast branch.
            state.note?.takeIf { !detached && state.shouldKeepSession() }?.let { noteState.value = it }
            endTimeState.longValue = data.endTime
            resetSessionState.value = detached || !state.shouldKeepSession()
            startTimeState.longValue = if (!detached && state.started && state.sessionStartedAtMs > 0) state.sessionStartedAtMs else data.startTime
        }
        is WalkRecordData -> {
            val state = walkTimer.state.value
            val detached = walkFormDetached(formKey, model, traceId, sessionBound, babyState, state)
            if (detached) {
                walkDurationState.intValue = data.durationSec
            } else if (!state.started && state.elapsedSec == 0 && !state.running) {
                bindStaticWalkTimer(traceId.orEmpty(), babyState, state)
                walkTimer.setElapsedSec(data.durationSec)
            }
            state.note?.takeIf { !detached && state.shouldKeepSession() }?.let { noteState.value = it }
            endTimeState.longValue = data.endTime
            resetSessionState.value = detached || !state.shouldKeepSession()
            startTimeState.longValue = if (!detached && state.started && state.sessionStartedAtMs > 0) state.sessionStartedAtMs else data.startTime
        }
        is FoodRecordData -> {
            // Foods are loaded through mealFoods() on the record instead of being read from a
            // field directly.
            careDraft.loadFoods(data.mealFoods())
            careDraft.meal = data.meal; careDraft.acceptance = data.acceptance
            careDraft.comfort = data.comfort
            timeState.longValue = data.time
        }
        is MedicineRecordData -> {
            // The medicine name is trimmed on load, so saving unedited can differ from the stored
            // text by surrounding whitespace.
            careDraft.medicineName = data.medicineName.trim()
            careDraft.medicineUnit = data.unit
            // The display unit and the record unit both start from the saved unit.
            careDraft.medicineRecordUnit = data.unit
            // A missing amount defaults to 1.0.
            careDraft.medicineAmount = data.amount ?: 1.0
            timeState.longValue = data.time
        }
        is TonicRecordData -> {
            // Each tonic item is copied with a trimmed name, and its other fields stay unchanged.
            careDraft.tonicItems = data.items.map { item -> item.copy(name = item.name.trim()) }
            timeState.longValue = data.time
        }
        is TemperatureRecordData -> {
            careDraft.celsius = data.celsius
            timeState.longValue = data.time
        }
        is PumpRecordData -> {
            bottleDraft.pumpLeftMl = data.leftMl
            bottleDraft.pumpRightMl = data.rightMl
            timeState.longValue = data.time
            bottleDraft.loadedPumpLotId = data.lotId
            // The lot location is cleared on load. Adding to inventory is switched on only when
            // the saved pump record has a lot id.
            bottleDraft.loadedPumpLotLocation = null
            bottleDraft.pumpAddInventory = data.lotId != null
        }
        is VaccineRecordData -> throw IllegalStateException("疫苗不走记录表单")
        is BathRecordData -> {
            timeState.longValue = data.time
            careDraft.bathSelectedTags = data.tags
        }
        is JaundiceRecordData -> {
            careDraft.loadJaundice(data)
            timeState.longValue = data.time
        }
        is DiaryRecordData -> throw IllegalStateException("日记不走通用记录表单")
        is FirstRecordData -> {
            // Events listed in FirstPresets.KEYS select a preset; any other event becomes custom
            // text.
            if (data.event in FirstPresets.KEYS) careDraft.selectFirstPreset(data.event)
            else { careDraft.selectFirstCustom(); careDraft.firstCustomText = data.event }
            timeState.longValue = data.time
        }
        is CustomRecordData -> throw IllegalStateException("自定义记录不走通用表单")
    }
    // These snapshots are taken after the branch has set start, end and time, so they capture the
    // values the user first sees.
    marks.loadedStart = startTimeState.longValue
    marks.loadedEnd = endTimeState.longValue
    marks.loadedTime = timeState.longValue
    // Clearing this flag marks that no duration has been recomputed since the load.
    marks.durationRecomputed = false
}

/** 回到前台时，若仍有常驻计时会话，确保实时计时通知在运行。 */
private fun DisposableEffectScope.resumeTimerEffect(
    lifecycleOwner: LifecycleOwner,
    context: Context
): DisposableEffectResult {
    // The observer reacts only to ON_RESUME, and only while some sticky timer session exists.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME &&
            LiveTimerLauncher.anyStickySession()
        ) LiveTimerLauncher.ensure(context)
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // Removing the observer on dispose pairs it with the addObserver call, so no observer remains
    // on the lifecycle after the effect leaves composition.
    return onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
}

/** 有权限时打开图片选择器，否则弹出会员提示。 */
internal fun pickPhoto(
    isMember: Boolean,
    isTrial: Boolean,
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    paywallState: MutableState<Boolean>
) {
    // MembershipAccess decides access from both membership and trial status.
    if (MembershipAccess.canAttachPhoto(isMember, isTrial)) {
        // The ImageOnly request limits the picker to images. The return skips the paywall when
        // access is allowed.
        launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        return
    }
    // Without access, no picker is launched, and raising this flag is the only effect.
    paywallState.value = true
}

/*
 * Validates and saves one record form of a given type. trySave reads the form's Compose state
 * holders and stops any breast, sleep or walk timer the form still holds. It then works out
 * durations and start and end times, checks the inputs and stock for that type, and builds a
 * type-specific payload plus a TraceEntity, which it hands to the view model in a coroutine. Every
 * failed check writes a message into formErrorState and returns before anything is written, so
 * saving stays false. A stale-write conflict reloads the form from the latest stored trace through
 * populateForm instead of overwriting it.
 */
/**
 * Takes state holders rather than plain values so it can read the current input and also write
 * back the error, saving, load-failure and stamp flags. The care, bottle, supply and diaper drafts
 * are passed as objects, and bottle.loadedPumpLotLocation is assigned after a pump conflict.
 */
private fun trySave(
    type: String,
    model: RecordFormViewModel,
    context: Context,
    care: CareDraft,
    bottle: BottleDraft,
    supply: SupplyDraft,
    diaper: DiaperDraft,
    traceId: String?,
    isEdit: Boolean,
    scope: CoroutineScope,
    canSaveState: MutableState<Boolean>,
    savingState: MutableState<Boolean>,
    loadFailedState: MutableState<Boolean>,
    babyState: MutableState<BabyEntity?>,
    formErrorState: MutableState<String?>,
    timerBindingReadyState: MutableState<Boolean>,
    savedLeftSecondsState: MutableIntState,
    savedRightSecondsState: MutableIntState,
    leftLiveOffsetState: MutableIntState,
    rightLiveOffsetState: MutableIntState,
    savedSleepSecondsState: MutableIntState,
    segmentLiveOffsetState: MutableIntState,
    savedWalkSecondsState: MutableIntState,
    sleepPositionState: MutableState<String>,
    endTimeTouchedState: MutableState<Boolean>,
    endTimeMillisState: MutableLongState,
    timeMillisState: MutableLongState,
    startTimeMillisState: MutableLongState,
    lastSideState: MutableState<String?>,
    catalogSaveMutex: Mutex,
    noteState: MutableState<String>,
    photoPathState: MutableState<String>,
    originalCreatedAtState: MutableLongState,
    navController: NavHostController,
    reducedMotion: Boolean,
    haptic: HapticFeedback,
    baseUpdatedAtState: MutableLongState,
    stampHoldingState: MutableState<Boolean>,
    stampLabelState: MutableState<String?>,
    marks: PaperMarks,
    recordedByLabelState: MutableState<String?>,
) {
    // Each delegated val reads the holder's value at the moment it is accessed. The var delegates
    // write straight back into the shared holders, so the screen observing them recomposes with
    // the new error or flag.
    val canSave by canSaveState
    var saving by savingState
    var loadFailed by loadFailedState
    val baby by babyState
    var formError by formErrorState
    val savedLeftSeconds by savedLeftSecondsState
    val savedRightSeconds by savedRightSecondsState
    val leftLiveOffset by leftLiveOffsetState
    val rightLiveOffset by rightLiveOffsetState
    val savedSleepSeconds by savedSleepSecondsState
    val segmentLiveOffset by segmentLiveOffsetState
    val savedWalkSeconds by savedWalkSecondsState
    val sleepPosition by sleepPositionState
    val endTimeTouched by endTimeTouchedState
    val endTimeMillis by endTimeMillisState
    val timeMillis by timeMillisState
    val startTimeMillis by startTimeMillisState
    val lastSide by lastSideState
    val note by noteState
    val photoPath by photoPathState
    val originalCreatedAt by originalCreatedAtState
    val baseUpdatedAt by baseUpdatedAtState
    var stampHolding by stampHoldingState
    var stampLabel by stampLabelState

    // Taps are ignored while the form cannot be saved, while a save is already in flight, or after
    // loading failed. This guard is what makes repeated taps on save harmless.
    if (!canSave || saving || loadFailed) {
        return
    }
    // Without a baby there is no owner id for the trace or for the timer calls below, so the user
    // is asked to create one first.
    val target = baby ?: run {
        formError = context.getString(R.string.common_create_baby_first)
        return
    }
    // 计时类记录必须仍由本表单持有计时会话
    if ((type == "breast" || type == "sleep" || type == "walk") && !model.ownsTimerSession()) {
        formError = context.getString(R.string.copy_account_switched_reopen_the_record)
        return
    }
    // The sessions are read before any toggle, so the detached checks and wasLive describe the
    // timers as they were when save was pressed.
    val breastSession = FeedTimer.state.value
    val sleepSession = sleepTimer.state.value
    val walkSession = walkTimer.state.value
    // A detached form takes the durations it saved earlier instead of the live global timer, both
    // for the duration values and for the last side and session data passed to saveTrace.
    val breastDetached = breastFormDetached(type, model, traceId, timerBindingReadyState, babyState, breastSession)
    val sleepDetached = sleepFormDetached(type, model, traceId, timerBindingReadyState, babyState, sleepSession)
    val walkDetached = walkFormDetached(type, model, traceId, timerBindingReadyState, babyState, walkSession)
    // 保存时本表单的计时器是否仍在运行
    val wasLive = when (type) {
        "breast" -> !breastDetached && breastSession.runningSide != null
        "walk" -> !walkDetached && walkSession.running
        "sleep" -> !sleepDetached && sleepSession.running
        else -> false
    }
    // Toggling the side that is currently running stops the breast timer, and sleep or walk are
    // only toggled while running, so each timer is frozen before its snapshot is taken. Detached
    // forms never touch the global timers.
    if (type == "breast" && !breastDetached) {
        breastSession.runningSide?.let {
            FeedTimer.toggleSide(it, babyId = target.id.toString())
        }
    }
    if (type == "sleep" && !sleepDetached && sleepSession.running) {
        sleepTimer.toggle(babyId = target.id.toString())
    }
    if (type == "walk" && !walkDetached && walkSession.running) {
        walkTimer.toggle(babyId = target.id.toString())
    }
    // The sessions are read again after the toggles, because stopping a timer changes the session
    // that the snapshots are computed from.
    val currentBreast = FeedTimer.state.value
    val currentSleep = sleepTimer.state.value
    val currentWalk = walkTimer.state.value
    // One timestamp serves every snapshot, so the left, right, sleep and walk durations are
    // measured at the same instant.
    val serviceNow = System.currentTimeMillis()
    // An attached form combines each side's live snapshot with the offset it keeps for that side
    // through applyLiveDurationOffset. A detached form uses the saved seconds unchanged.
    val (leftSeconds, rightSeconds) = if (breastDetached) {
        savedLeftSeconds to savedRightSeconds
    } else {
        val (liveLeft, liveRight) = FeedTimer.snapshot(currentBreast, serviceNow)
        applyLiveDurationOffset(liveLeft, leftLiveOffset) to
            applyLiveDurationOffset(liveRight, rightLiveOffset)
    }
    // Sleep and walk both apply segmentLiveOffset. Only the value matching type is used later, in
    // validation and in the record.
    val sleepSeconds = if (sleepDetached) savedSleepSeconds
        else applyLiveDurationOffset(sleepTimer.snapshot(currentSleep, serviceNow), segmentLiveOffset)
    val walkSeconds = if (walkDetached) savedWalkSeconds
        else applyLiveDurationOffset(walkTimer.snapshot(currentWalk, serviceNow), segmentLiveOffset)
    // Temperature is rounded once here, so validation and the saved TemperatureRecordData see the
    // same value.
    val celsius = roundCelsius(care.celsius)
    // Each validator returns a string resource id or null. Diaper and bath have no field checks
    // here, and vaccine or any unknown type throws through error() instead of producing a record.
    // For medicine, the amount passed is null when the trimmed unit is as-needed.
    val invalidMessage = when (type) {
        "growth" -> validateGrowthForm(care.heightCm, care.weightKg, care.headCm)
        "food" -> validateFoodForm(care.foods)
        "tonic" -> validateTonicForm(care.tonicItems)
        "medicine" -> validateMedicineForm(
            care.medicineName, care.medicineUnit,
            care.medicineAmount.takeUnless { TonicUnits.isAsNeeded(care.medicineUnit.trim()) },
        )
        "first" -> validateFirstForm(care.firstEvent())
        "jaundice" -> validateJaundiceForm(
            care.jaundiceMethod, care.jaundiceUnit, care.jaundiceDrafts(),
        )
        "temperature" -> validateTemperatureForm(celsius)
        "sleep" -> validateSleepForm(sleepSeconds, sleepPosition)
        "walk" -> validateWalkForm(walkSeconds)
        "diaper", "bath" -> null
        "bottle" -> validateBottleForm(
            bottle.customSelected, bottle.customName, bottle.amountMl, bottle.bottlePreset,
            bottle.preparedMl,
        )
        "breast" -> validateBreastForm(leftSeconds, rightSeconds)
        "pump" -> validatePumpForm(bottle.pumpLeftMl, bottle.pumpRightMl)
        "vaccine" -> error("疫苗不走记录表单")
        else -> error("未知记录类型: $type")
    }
    // The first validation message is shown and nothing is saved. saving has not been set yet, so
    // the form stays editable.
    if (invalidMessage != null) {
        formError = context.getString(invalidMessage)
        return
    }
    // 旧的整勺待换算数据：所选奶粉有每勺毫升数时按整勺重算冲调量
    val savePreparedMl = if (type == "bottle") {
        val formulaItemMlPerScoop =
            if (!bottle.customSelected && bottle.bottlePreset == "奶粉")
                supply.supplyOptions.find { it.id.toString() == supply.selectedSupplyItemId }
                    ?.mlPerScoop
            else null
        // The prepared amount is recomputed only when the legacy flag is set and the chosen
        // formula item exists with a per-scoop volume. In every other case bottle.preparedMl is
        // used as is.
        if (bottle.legacyWholeScoopPending && formulaItemMlPerScoop != null) {
            SupplyDeduct.preparedMlFromWholeScoop(bottle.amountMl, formulaItemMlPerScoop)
        } else {
            bottle.preparedMl
        }
    } else {
        bottle.preparedMl
    }
    // For a breast-milk bag, the prepared amount must not exceed the bag's remaining volume. That
    // volume is computed with the lot id and amount loaded with this record. If the selected lot
    // is no longer among the options, the check is skipped.
    if (type == "bottle" && !bottle.customSelected && bottle.bottlePreset == "母乳袋" &&
        bottle.selectedLotId != null
    ) {
        val lot = bottle.lotOptions.find { it.id.toString() == bottle.selectedLotId }
        if (lot != null && savePreparedMl >
            MilkInventoryLogic.displayRemainingMl(lot, bottle.loadedLotId, bottle.loadedLotAmount)
        ) {
            formError = context.getString(R.string.copy_more_than_this_bag_has_left)
            return
        }
    }
    // 奶粉：写入前确认所选物品仍在列表中且余量足够
    var (supplyItemId, supplyQuantity) = supply.selectedSupplyItemId to null as Double?
    if (type == "bottle" && !bottle.customSelected && bottle.bottlePreset == "奶粉" &&
        supplyItemId != null
    ) {
        // formulaSupplyPresence compares the selected id against the current option ids. A Missing
        // result carries its own message resource, which is shown directly.
        when (val presence = formulaSupplyPresence(
            supplyItemId, supply.supplyOptions.map { it.id.toString() },
        )) {
            is FormulaSupplyPresence.Missing -> {
                formError = context.getString(presence.messageRes)
                return
            }
            FormulaSupplyPresence.Listed -> {
                // Listed means the id was found among the option ids, so first is used to fetch
                // that item. Remaining stock accounts for the item and quantity loaded with this
                // record.
                val item = supply.supplyOptions.first { it.id.toString() == supplyItemId }
                val itemRemaining = displaySupplyRemaining(
                    item, supply.loadedSupplyItemId, supply.loadedSupplyDeductQty,
                )
                // Converting the prepared volume to grams may throw, for example on an invalid
                // scoop ratio. parentError turns the failure into a form message instead of
                // letting it end the save.
                val formulaGrams = try {
                    SupplyDeduct.formulaGrams(item, savePreparedMl)
                } catch (e: Exception) {
                    formError = context.parentError(
                        "Record", "奶粉扣减失败", e,
                        R.string.copy_invalid_scoop_ratio,
                    )
                    return
                }
                // For example, 30 g needed against 20 g remaining fails here, and nothing is
                // written.
                if (formulaGrams > itemRemaining) {
                    formError = context.getString(R.string.copy_more_than_this_item_has_left)
                    return
                }
                // The grams become the quantity stored with the bottle record as its supply
                // deduction.
                supplyQuantity = formulaGrams
            }
        }
    } else {
        // For any other type or bottle preset the item id is cleared, so only formula bottles
        // carry a supply link in BottleRecordData.
        supplyItemId = null
    }
    // Diapers deduct whole pieces; for example, 3 pieces with 2 remaining fails. If the selected
    // item is not in the options, the stock check is skipped but the id is still saved with the
    // record.
    if (type == "diaper" && supply.selectedSupplyItemId != null) {
        if (diaper.diaperPieces < 1) {
            formError = context.getString(R.string.copy_piece_count_must_be_a_positive_integer)
            return
        }
        val item = supply.supplyOptions.find { it.id.toString() == supply.selectedSupplyItemId }
        if (item != null) {
            val itemRemaining = displaySupplyRemaining(
                item, supply.loadedSupplyItemId, supply.loadedSupplyDeductQty,
            )
            if (diaper.diaperPieces > itemRemaining) {
                formError = context.getString(R.string.copy_more_than_this_item_has_left)
                return
            }
        }
    }
    // All checks have passed, so any earlier message is cleared before the record is built.
    formError = null
    // now is the one wall-clock value used when resolving the end time and as the creation and
    // update stamps of the trace.
    val now = System.currentTimeMillis()
    // 带区间的类型按开始/结束时间保存，其余类型只用单一时间点
    val endMillis = when (type) {
        "bottle", "breast", "walk", "sleep" -> resolveTimedEndMillis(
            wasLive, endTimeTouched, endTimeMillis, now,
        )
        "diaper", "growth", "medicine", "jaundice", "bath", "food", "pump", "first", "tonic", "vaccine", "temperature" -> timeMillis
        else -> error("未知记录类型: $type")
    }
    // Timed types start at startTimeMillis when it is positive. Otherwise they start at the end,
    // giving a zero-length interval: start 0 with end 5000 saves start 5000.
    val effectiveStart = when (type) {
        "bottle", "breast", "walk", "sleep" ->
            if (startTimeMillis > 0L) startTimeMillis else endMillis
        "diaper", "growth", "medicine", "jaundice", "bath", "food", "pump", "first", "tonic", "vaccine", "temperature" -> timeMillis
        else -> error("未知记录类型: $type")
    }
    // Only sleep and walk check that start does not come after end, and validateIntervalOrder is
    // told whether a start was chosen at all. The timers were already stopped above even if this
    // check fails.
    if (type == "sleep" || type == "walk") {
        val intervalErrorRes = validateIntervalOrder(
            startTimeMillis > 0L, effectiveStart, endMillis,
        )
        if (intervalErrorRes != null) {
            formError = context.getString(intervalErrorRes)
            return
        }
    }
    // saving is set only after every check, so early returns leave the form usable. From here on,
    // the coroutine is responsible for clearing it.
    saving = true
    val data = when (type) {
        "bottle" -> {
            // The bottle name is the trimmed custom name or the preset. The lot id is kept only
            // for the breast-milk bag preset, and the prepared amount goes through
            // bottlePreparedForSave depending on whether the preset shows it.
            val showsPrepared = bottleShowsPrepared(bottle.customSelected, bottle.bottlePreset)
            BottleRecordData(
                if (bottle.customSelected) bottle.customName.trim() else bottle.bottlePreset,
                bottle.amountMl,
                effectiveStart,
                endMillis,
                bottle.selectedLotId?.takeIf { !bottle.customSelected && bottle.bottlePreset == "母乳袋" },
                supplyItemId,
                supplyQuantity,
                false,
                bottlePreparedForSave(showsPrepared, bottle.amountMl, savePreparedMl),
            )
        }
        "breast" -> {
            // An attached form offers the live session's lastSide and a detached form offers none.
            // resolveBreastLastSide then picks the result using both durations and the form's own
            // lastSide.
            val resolvedLastSide = resolveBreastLastSide(
                leftSeconds, rightSeconds,
                if (breastDetached) null else currentBreast.lastSide,
                lastSide,
            )
            BreastRecordData(leftSeconds, rightSeconds, resolvedLastSide, effectiveStart, endMillis)
        }
        "diaper" -> {
            // Colours and texture are kept only for the diaper kinds that include them. A pee-only
            // diaper saves no poop fields and the reverse, while mixed keeps all three.
            val peeType = if (diaper.diaperType == "pee" || diaper.diaperType == "mixed") diaper.peeColor else null
            val poopType = if (diaper.diaperType == "poop" || diaper.diaperType == "mixed") diaper.poopColor else null
            val poopTex = if (diaper.diaperType == "poop" || diaper.diaperType == "mixed") diaper.poopTexture else null
            DiaperRecordData(
                diaper.diaperType,
                peeType,
                poopType,
                poopTex,
                diaper.diaperAmount,
                supply.selectedSupplyItemId,
                if (supply.selectedSupplyItemId != null) diaper.diaperPieces.toDouble() else null,
            )
        }
        "growth" -> GrowthRecordData(care.heightCm, care.weightKg, care.headCm, timeMillis)
        "medicine" -> {
            // The name and unit are trimmed once, so the catalog lookup, the remembered unit and
            // the saved record all agree.
            val medicineName = care.medicineName.trim()
            val medicineUnit = care.medicineUnit.trim()
            // 自定义药名首次带单位保存时记住该单位
            if (medicineName in care.medicineCustomNames &&
                care.medicineUnits[medicineName] == null && !TonicUnits.isAsNeeded(medicineUnit)) {
                // The unit is remembered only for a custom name that has no stored unit yet, and
                // never for an as-needed unit. persistCatalog receives the scope, the shared
                // catalogSaveMutex and the error state.
                val names = care.medicineCustomNames
                val units = withRememberedMedicineUnit(
                    care.medicineUnits, medicineName, medicineUnit,
                )
                persistCatalog(
                    care, scope, babyState, catalogSaveMutex, model, context, formErrorState,
                    "medicine", names, units,
                )
            }
            // When an amount is stored, it is passed through snapTonicAmount first.
            MedicineRecordData(
                medicineName,
                timeMillis,
                medicineUnit,
                // 按需用药不记剂量
                care.medicineAmount.takeUnless { TonicUnits.isAsNeeded(medicineUnit) }
                    ?.let { snapTonicAmount(it, medicineUnit) },
            )
        }
        "jaundice" -> jaundiceForSave(
            care.jaundiceMethod, care.jaundiceUnit, care.jaundiceDrafts(), timeMillis,
        )
        "bath" -> BathRecordData(
            timeMillis,
            orderedCareTags(
                requireCareTags(care.bathSelectedTags), BATH_PRESETS,
                care.bathCustomNames, care.bathOrphanTags,
            ),
        )
        // foodName 取第一个食物
        "food" -> FoodRecordData(
            care.foods.firstOrNull().orEmpty(),
            timeMillis,
            care.foods,
            care.meal,
            care.acceptance,
            care.comfort,
        ).forSave()
        "temperature" -> TemperatureRecordData(celsius, timeMillis)
        "first" -> firstForSave(care.firstEvent(), timeMillis)
        "tonic" -> TonicRecordData(
            care.tonicItems.map { it.copy(name = it.name.trim()) }, timeMillis,
        )
        "vaccine" -> error("疫苗不走记录表单")
        "pump" -> PumpRecordData(
            timeMillis, bottle.pumpLeftMl, bottle.pumpRightMl,
            bottle.pumpLeftMl + bottle.pumpRightMl,
            // 加入库存时沿用已载入的批次 id，否则新建
            if (bottle.pumpAddInventory)
                bottle.loadedPumpLotId ?: UUID.randomUUID().toString()
            else null,
        )
        "walk" -> WalkRecordData(effectiveStart, endMillis, walkSeconds)
        "sleep" -> SleepRecordData(effectiveStart, endMillis, sleepSeconds, sleepPosition)
        else -> error("未知记录类型: $type")
    }
    // Timed records are stamped with their end time and all others with their single time point.
    // The vaccine case is listed but never reached, because it already threw above.
    val recordTs = when (type) {
        "bottle", "breast", "walk", "sleep" -> endMillis
        "diaper", "growth", "medicine", "jaundice", "bath", "food", "pump", "first", "tonic", "vaccine", "temperature" -> timeMillis
        else -> error("未知记录类型: $type")
    }
    // An edit reuses its id through UUID.fromString, which throws on a malformed string, and keeps
    // its original creation time. A new record gets a random UUID and now for both creation and
    // update.
    val traceEntity = TraceEntity(
        traceId?.let(UUID::fromString) ?: UUID.randomUUID(),
        target.id,
        type,
        recordTs,
        "",
        note.trim(),
        photoPath,
        false,
        if (isEdit) originalCreatedAt else now,
        now,
    )
    // The write runs under NonCancellable, so cancelling the scope during the save does not
    // interrupt the write, the haptic or the navigation that follows.
    scope.launch {
        try {
            withContext(NonCancellable) {
                // Stores the record, then the haptic, the stamp and the pop (see saveRecordForm).
                saveRecordForm(
                    model, traceEntity, data, isEdit, bottle, type,
                    breastDetached, currentBreast, sleepDetached, currentSleep,
                    walkDetached, currentWalk, context, effectiveStart, recordTs, navController,
                    reducedMotion, endMillis, haptic, baseUpdatedAtState, stampHoldingState,
                    stampLabelState, savingState,
                )
            }
        } catch (cancellation: CancellationException) {
            // 取消照常抛出，不当作保存失败
            throw cancellation
        } catch (stale: TraceStaleException) {
            // The exception carries the latest stored trace, and its deleted flag decides between
            // blocking the form and reloading it.
            if (stale.latest.deleted) {
                // 目标已被删除：提示并禁用后续写入
                formError = context.getString(R.string.copy_a_family_member_deleted_this_record)
                // Once loadFailed is set, every later trySave returns at the first guard.
                loadFailed = true
            } else {
                // 记录已被他人改过：用最新值刷新表单基线，再由用户确认保存
                populateForm(
                    marks, context, bottle, supply, diaper, care, recordedByLabelState,
                    originalCreatedAtState, baseUpdatedAtState, noteState, photoPathState, type, model,
                    traceId, timerBindingReadyState, babyState, savedLeftSecondsState,
                    savedRightSecondsState, lastSideState, endTimeMillisState, endTimeTouchedState,
                    startTimeMillisState, timeMillisState, savedSleepSecondsState, sleepPositionState,
                    savedWalkSecondsState, stale.latest, partial = false,
                )
                // After repopulating, the pump lot's location is loaded separately, using the lot
                // id the reload produced.
                if (type == "pump" && bottle.loadedPumpLotId != null) {
                    bottle.loadedPumpLotLocation =
                        model.loadPumpLotLocation(bottle.loadedPumpLotId!!)
                }
                formError = context.getString(R.string.copy_a_family_member_updated_this_check_then_)
            }
            // saving is cleared in both stale branches, so a reloaded form can be saved again
            // after the user checks it.
            saving = false
        } catch (e: Exception) {
            // Any other failure is reported through parentError with a generic save-failed
            // fallback. The screen stays open, so the user can retry.
            formError = context.parentError("Record", "保存记录失败", e, R.string.record_save_failed)
            saving = false
        }
    }
    // This is called right after the save is launched, without waiting for it. The timer changes
    // made by the toggles above are therefore persisted whatever the outcome of the save.
    TimerSessions.persistCurrent()
}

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
/**
 * Maps the form type to None, Running or Paused. A detached form, or a timer with no session worth
 * keeping, gives None; otherwise the timer's running flag decides. For breast that flag is
 * runningSide, so a kept session with runningSide null yields Paused. Any other type always gives
 * None.
 */
private fun currentLiveLeaveState(
    type: String,
    model: RecordFormViewModel,
    traceId: String,
    timerFormDetached: MutableState<Boolean>,
    timerBaby: MutableState<BabyEntity?>
): LiveLeaveState {
    return when (type) {
        "breast" -> {
            val timer = FeedTimer.state.value
            if (breastFormDetached(type, model, traceId, timerFormDetached, timerBaby, timer)) {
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
            if (sleepFormDetached(type, model, traceId, timerFormDetached, timerBaby, timer)) {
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
            if (walkFormDetached(type, model, traceId, timerFormDetached, timerBaby, timer)) {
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
    traceId: String,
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
    val leaveState = currentLiveLeaveState(type, model, traceId, timerFormDetached, timerBaby)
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
            if (breastFormDetached(type, model, traceId, timerFormDetached, timerBaby, feedTimerState) || !feedTimerState.shouldKeepSession()) {
                // Only an attached form may reset the timer. When resetIfUnchanged returns true
                // the timer was cleared and the user is notified; in every other case the current
                // sessions are just persisted.
                if (!breastFormDetached(type, model, traceId, timerFormDetached, timerBaby, feedTimerState) &&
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
            if (sleepFormDetached(type, model, traceId, timerFormDetached, timerBaby, sleepState) || !sleepState.shouldKeepSession()) {
                if (!sleepFormDetached(type, model, traceId, timerFormDetached, timerBaby, sleepState) &&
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
            if (walkFormDetached(type, model, traceId, timerFormDetached, timerBaby, walkState) || !walkState.shouldKeepSession()) {
                if (!walkFormDetached(type, model, traceId, timerFormDetached, timerBaby, walkState) &&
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
        isRecordFormOfType(
            navController.currentBackStackEntry?.destination?.route,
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
        supplyForm.selectedSupplyItemId.orEmpty(),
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
    traceId: String,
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
    val liveLeaveState = currentLiveLeaveState(type, model, traceId, timerFormDetached, timerBaby)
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
        isEdit = edit,
        opened = initialLeaveSnapshot.value,
        note = timerNote.value,
        photo = timerTitle.value,
        content = currentLeaveContent(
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
        liveTimer = liveLeave,
        manualEndPending = supplyFormOpen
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
        traceId = traceId,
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

/*
 * Private helpers behind the record form screen change Compose state holders, the shared CareDraft
 * and TimerSessions, and then either navigate or start coroutine work. Removing a tonic edits the
 * draft's names, units and items and then persists the catalog. Session reset zeroes the counters
 * and pops back past stacked forms of the same type. The live-timer helpers require an occupying
 * live session and clear the pending label and timer before they act. RecordFormLayout picks at
 * most one footer action and passes everything to RecordPaperLayout.
 */
private fun removeTonicEntry(
    draft: CareDraft,
    s: String,
    state: MutableState<BabyEntity?>,
    scope: CoroutineScope,
    mutex: Mutex,
    model: RecordFormViewModel,
    context: Context,
    state1: MutableState<String?>
) {
    // Precondition: a baby must be loaded. Otherwise this throws before the draft or catalog is
    // touched.
    if (state.value == null) {
        throw IllegalStateException("请先在首页创建宝宝档案")
    }
    // The new custom-name list and unit map for s are computed from the draft. They are later
    // persisted together under the "tonic" tag.
    val list = tryDeleteCareName(emptyList(), draft.tonicCustomNames, s)
    val map = withoutMedicineUnit(draft.tonicUnits, s)
    draft.tonicItems = draft.tonicItems.filter { it.name != s }
    // Clearing editTonicName leaves no entry selected for editing after the removal.
    draft.editTonicName = null
    persistCatalog(draft, scope, state, mutex, model, context, state1, "tonic", list, map)
}

private fun closeAndInvoke(
    function: () -> Unit,
    state: MutableState<(() -> Unit)?>,
    state1: MutableState<Boolean>
) {
    // The stored action is cleared and the flag is set before function runs. If function stores a
    // new pending action, it is not overwritten afterwards.
    state.value = null
    state1.value = true
    function()
}

private fun resetSessionAndPop(
    context: Context,
    s: String,
    controller: NavHostController,
    state: MutableState<Boolean>,
    state1: MutableState<Boolean>,
    state2: MutableIntState,
    state3: MutableIntState,
    state4: MutableIntState,
    state5: MutableIntState
) {
    state.value = true
    state1.value = false
    resetSession(context, s)
    state2.intValue = 0
    state3.intValue = 0
    state4.intValue = 0
    state5.intValue = 0
    // The first pop always removes the current form. For example, with a stack of home, form of
    // type s, form of type s, both forms are popped and the loop stops at home.
    controller.popBackStack()
    // Keep popping while the top entry is still a record form of the same type.
    while (isRecordFormOfType(
            controller.currentBackStackEntry?.destination?.route,
            controller.currentBackStackEntry?.arguments?.getString("type"),
            s
        ) && controller.popBackStack()) {
    }
}



private fun startLiveTimer(
    s: String,
    scope: CoroutineScope,
    state: MutableState<String?>,
    state1: MutableState<String?>,
    context: Context,
    function: () -> Unit,
    function1: () -> Unit,
    function2: (FeedSide) -> Unit,
    state2: MutableState<String>
) {
    // Both a live session for s and a pending timer are required. Either missing throws before any
    // state is cleared.
    val live = TimerSessions.occupyingLive(s)
    live ?: throw IllegalStateException("没有进行中的活动")
    val pending = state.value
    pending ?: throw IllegalStateException("没有待开始的计时")
    // The pending holders are cleared right away, while the captured pending value still goes to
    // runTimerStart inside the coroutine.
    state1.value = null
    state.value = null
    scope.launch {
        saveAndToggleLiveTimer(context, live, pending, function, function1, function2, state2)
    }
}

private fun resumeLiveEdit(
    s: String,
    controller: NavHostController,
    state: MutableState<String?>,
    state1: MutableState<String?>,
    z: Boolean,
    context: Context,
    function: (LiveLeaveState) -> Unit,
    model: RecordFormViewModel,
    s1: String,
    state2: MutableState<Boolean>,
    state3: MutableState<BabyEntity?>,
    state4: MutableIntState,
    state5: MutableIntState,
    state6: MutableState<String>,
    state7: MutableIntState,
    state8: MutableIntState
) {
    // The live session is read before the form closes, so its type, traceId and babyId are still
    // available to build the route afterwards.
    val live = TimerSessions.occupyingLive(s)
    live ?: throw IllegalStateException("没有进行中的活动")
    state.value = null
    state1.value = null
    closeFormWithoutSave(
        s,
        z,
        context,
        function,
        controller,
        model,
        s1,
        state2,
        state3,
        state4,
        state5,
        state6,
        state7,
        state8
    )
    // The custom type id is passed only when liveCustomTypeIdOrNull yields one for the live type.
    controller.navigate(
        Routes.record(
            live.type,
            live.traceId,
            live.babyId,
            liveCustomTypeIdOrNull(live.type)
        )
    )
}

private fun openMembership(controller: NavHostController, state: MutableState<Boolean>) {
    // The flag is cleared first, so the membership prompt does not reappear when the user
    // navigates back.
    state.value = false
    controller.navigate("membership")
}

private fun requestNotificationPermission(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    state: MutableState<Boolean>
) {
    // Records that the purpose was explained and that the permission was asked before the system
    // dialog launches. The grant result arrives only through the launcher's own callback.
    markPurposeExplained(context, PurposeKind.Notification)
    state.value = false
    FeedOverlayLauncher.markNotificationAsked(context)
    launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
}

/**
 * Builds the form chrome. It chooses the footer action link from the flags and delegates the
 * title, date, close and save handling to RecordPaperLayout.
 */
@Composable
private fun RecordFormLayout(
    formTitle: String,
    formSubtitle: String,
    showDelete: Boolean,
    showAbandonLive: Boolean,
    showUndoResume: Boolean,
    onUndoEditResume: () -> Unit,
    expanded: Boolean,
    dimmed: Boolean,
    headerContent: (@Composable () -> Unit)? = null,
    onClose: () -> Unit,
    onDelete: () -> Unit,
    onAbandonLive: () -> Unit,
    onSave: () -> Unit,
    title: String,
    caption: String,
    abandonCaption: String,
    content: @Composable () -> Unit
) {
    // Read from the system clock in the default zone on every recomposition.
    val date = LocalDate.now()
    // Priority is undo-resume, then delete, then abandon-live. showUndoResume counts only with
    // showDelete. For example, showDelete=false with showUndoResume=true and showAbandonLive=true
    // gives the abandon link, and all false gives no actions.
    val actions: (@Composable () -> Unit)? = when {
        showDelete && showUndoResume -> {
            {
                RecordBadLink(
                    stringResource(R.string.form_edit_resume_undo),
                    stringResource(R.string.form_edit_resume_undo_caption),
                    onUndoEditResume,
                    "action_record_undo_resume"
                )
            }
        }
        showDelete -> {
            {
                RecordBadLink(
                    stringResource(R.string.form_delete),
                    stringResource(R.string.form_delete_caption),
                    onDelete,
                    "action_record_delete"
                )
            }
        }
        showAbandonLive -> {
            {
                RecordBadLink(
                    stringResource(R.string.copy_abandon_live),
                    abandonCaption,
                    onAbandonLive,
                    "action_record_abandon_live"
                )
            }
        }
        else -> null
    }
    // The content parameter is wrapped in a new lambda rather than passed directly.
    RecordPaperLayout(
        title = formTitle,
        subtitle = title.ifBlank { formSubtitle },
        today = date,
        footerNote = caption.ifBlank { null },
        dirty = false,
        canSave = !dimmed,
        saveLabel = stringResource(R.string.action_save),
        onClose = onClose,
        onSave = onSave,
        enabled = expanded,
        header = headerContent,
        footer = actions,
        content = { content() }
    )
}

/*
 * Renders a centered, full-width attribution line whose wording comes from a localized format
 * string and whose color comes from the app palette provided through composition.
 */
// Shows who recorded the entry; nothing is drawn when the name is missing or blank.
@Composable
fun RecordedByLine(recordedBy: String?) {
    // The early return emits no layout, so for null, empty or whitespace-only names neither the
    // padding nor the tagged text appears in the tree.
    if (recordedBy.isNullOrBlank()) return
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 20.dp, bottom = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // After the blank check, Kotlin smart-casts recordedBy to a non-null String, which fills
        // the format argument of relation_recorded_by.
        Text(
            text = stringResource(R.string.relation_recorded_by, recordedBy),
            modifier = Modifier.testTag("record_recorded_by"),
            style = MaterialTheme.typography.labelMedium,
            color = LocalAppPalette.current.ink3,
        )
    }
}

/*
 * Handles the add-care dialogs of the record form for medicines and tonics, and saves the catalog
 * of remembered care names and units. Each confirm function checks the name and then the unit, and
 * returns a message string for the dialog, or null on success. On success it writes the chosen
 * name or tonic item into the shared CareDraft and clears addCareKind. A newly appended name, or a
 * medicine that had no remembered unit, goes through persistCatalog. That function updates the
 * draft at once, then saves in a coroutine that holds persistMutex, so saves run one at a time.
 */
// Updates the draft's remembered care names and units for one kind, then saves them for the current baby.
private fun persistCatalog(
    draft: CareDraft,
    scope: CoroutineScope,
    babyState: MutableState<BabyEntity?>,
    persistMutex: Mutex,
    model: RecordFormViewModel,
    context: Context,
    formError: MutableState<String?>,
    kind: String,
    names: List<String>,
    units: Map<String, String>,
) {
    draft.catalogTouched = true
    when (kind) {
        "medicine" -> {
            draft.medicineCustomNames = names
            draft.medicineUnits = units
        }
        "bath" -> {
            // Bath and food keep only names, so any units passed for them fail this check with an
            // IllegalStateException.
            check(units.isEmpty()) { "洗澡没有单位" }
            draft.bathCustomNames = names
        }
        "food" -> {
            check(units.isEmpty()) { "辅食没有单位" }
            draft.foodCustomNames = names
        }
        "tonic" -> {
            draft.tonicCustomNames = names
            draft.tonicUnits = units
        }
        else -> error("未知常用名种类: $kind")
    }
    // With no baby selected, the draft still holds the new names but nothing is saved.
    val baby = babyState.value ?: return
    scope.launch {
        // Holding the shared mutex means two quick additions never write the catalog at the same
        // time.
        persistMutex.withLock {
            try {
                model.saveCatalog(kind, baby.id, names, units)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Other failures only set formError, and the draft keeps the names it was already
                // given.
                formError.value = context.parentError("Record", "保存常用名失败", e, R.string.record_care_save_failed)
            }
        }
    }
}

internal fun showMedicineUnit(draft: CareDraft, unit: String) {
    draft.medicineUnit = unit
}

// Unit of the chosen medicine: the recorded unit for a name missing from the catalog, otherwise the catalog's.
internal fun medicineBaseUnit(draft: CareDraft): String? {
    val name = draft.medicineName.trim()
    // A blank or whitespace-only name has no unit.
    if (name.isEmpty()) return null
    if (name == draft.medicineOrphanName) return draft.medicineRecordUnit
    return catalogMedicineUnit(draft.medicineUnits, name)
}

// Returns an error message to show, or null when the medicine was added or selected.
private fun confirmAddMedicine(
    draft: CareDraft,
    context: Context,
    scope: CoroutineScope,
    babyState: MutableState<BabyEntity?>,
    persistMutex: Mutex,
    model: RecordFormViewModel,
    formError: MutableState<String?>,
    name: String,
    unit: String,
): String? {
    // Passes an empty list first and the draft's custom medicine names second, so the result comes
    // from the custom list alone.
    val result = tryAddCareName(emptyList(), draft.medicineCustomNames, name)
    if (result is CareNameAddResult.Rejected) {
        return context.getString(result.messageRes)
    }
    // The name is checked before the unit, so a rejected name's message is shown even when the
    // unit is also bad.
    val unitError = validateMedicineUnit(unit)
    if (unitError != null) {
        return context.getString(unitError)
    }
    val trimmedUnit = unit.trim()
    // Rejected was already returned above, and this branch only makes the when exhaustive.
    when (result) {
        is CareNameAddResult.Rejected -> error("药名已通过校验")
        is CareNameAddResult.AlreadyKnown -> {
            draft.medicineName = result.name
            // A remembered unit wins over the typed one. If the catalog maps a name to ml and the
            // user typed drops, the field shows ml and nothing is saved.
            val remembered = draft.medicineUnits[result.name.trim()]
            if (remembered != null) {
                showMedicineUnit(draft, remembered)
            } else {
                draft.medicineUnitTouched = true
                showMedicineUnit(draft, trimmedUnit)
                persistCatalog(
                    draft, scope, babyState, persistMutex, model, context, formError, "medicine",
                    draft.medicineCustomNames,
                    withRememberedMedicineUnit(draft.medicineUnits, result.name, trimmedUnit),
                )
            }
            draft.addCareKind = null
            return null
        }
        is CareNameAddResult.Appended -> {
            // Only appending a new name needs a baby; choosing a known name works without one.
            // This return leaves addCareKind set.
            if (babyState.value == null) {
                return context.getString(R.string.common_create_baby_first)
            }
            draft.medicineName = result.name
            draft.medicineUnitTouched = true
            showMedicineUnit(draft, trimmedUnit)
            draft.addCareKind = null
            // result.custom is the extended list, which replaces the draft's custom names.
            persistCatalog(
                draft, scope, babyState, persistMutex, model, context, formError, "medicine",
                result.custom,
                withRememberedMedicineUnit(draft.medicineUnits, result.name, trimmedUnit),
            )
            return null
        }
    }
}

// Returns an error message to show, or null when the tonic was added or selected.
private fun confirmAddTonic(
    draft: CareDraft,
    context: Context,
    babyState: MutableState<BabyEntity?>,
    scope: CoroutineScope,
    persistMutex: Mutex,
    model: RecordFormViewModel,
    formError: MutableState<String?>,
    name: String,
    unit: String,
): String? {
    val result = tryAddCareName(emptyList(), draft.tonicCustomNames, name)
    if (result is CareNameAddResult.Rejected) {
        return context.getString(result.messageRes)
    }
    val unitError = validateMedicineUnit(unit)
    if (unitError != null) {
        return context.getString(unitError)
    }
    val trimmedUnit = unit.trim()
    when (result) {
        is CareNameAddResult.Rejected -> error("补剂名已通过校验")
        is CareNameAddResult.AlreadyKnown -> {
            // A known tonic must already have a unit in tonicUnits, otherwise this throws.
            val knownUnit = draft.tonicUnits[result.name.trim()]
                ?: error("补剂没有单位: ${result.name}")
            // For a known tonic the stored unit is used and the typed unit is ignored.
            confirmAddTonicSelect(draft, result.name, knownUnit)
            draft.addCareKind = null
            return null
        }
        is CareNameAddResult.Appended -> {
            if (babyState.value == null) {
                return context.getString(R.string.common_create_baby_first)
            }
            val units = withRememberedMedicineUnit(draft.tonicUnits, result.name, trimmedUnit)
            confirmAddTonicSelect(draft, result.name, trimmedUnit)
            draft.addCareKind = null
            persistCatalog(
                draft, scope, babyState, persistMutex, model, context, formError, "tonic",
                result.custom, units,
            )
            return null
        }
    }
}

// Adds the tonic with a default amount of 1 unless it is already in the list.
private fun confirmAddTonicSelect(draft: CareDraft, name: String, unit: String) {
    // Items are matched by exact name. With items [A 2.0 ml], adding A changes nothing, while
    // adding B appends B 1.0 with the given unit.
    if (draft.tonicItems.any { it.name == name }) return
    draft.tonicItems = draft.tonicItems + TonicItem(name, 1.0, unit)
}

/*
 * Helpers behind the record form: trashing a record while handling version conflicts, undoing a
 * resumed edit, starting the live timer with any permission prompt it needs, and holding back a
 * resume until it is confirmed. They share state with the screen only through the Compose state
 * holders the caller passes in, read and written through small accessor functions. Busy flags keep
 * actions from overlapping: trashFromForm refuses to start while another trash, save or load runs,
 * and undoEditResume raises its own flag before leaving. trashFromForm runs its work in a
 * coroutine and moves to the main thread only to navigate.
 */
/**
 * Soft-deletes the record so it can be undone, then leaves the form. Does
 * nothing while a trash, a save or a load is already under way. A stale
 * conflict either reports that the record was deleted elsewhere or reloads
 * the latest copy into the form and tells the parent to check it.
 */
private fun trashFromForm(
    recordId: String?,
    scope: CoroutineScope,
    trashing: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    viewModel: RecordFormViewModel,
    recordType: String,
    context: Context,
    baseUpdatedAt: MutableLongState,
    navController: NavHostController,
    formError: MutableState<String?>,
    loadFailed: MutableState<Boolean>,
    marks: PaperMarks,
    bottle: BottleDraft,
    supply: SupplyDraft,
    diaper: DiaperDraft,
    care: CareDraft,
    recordedByLabel: MutableState<String?>,
    originalCreatedAt: MutableLongState,
    note: MutableState<String>,
    photoPath: MutableState<String>,
    timerBindingReady: MutableState<Boolean>,
    baby: MutableState<BabyEntity?>,
    savedLeftSeconds: MutableIntState,
    savedRightSeconds: MutableIntState,
    lastSide: MutableState<String?>,
    endTimeMillis: MutableLongState,
    endTimeTouched: MutableState<Boolean>,
    startTimeMillis: MutableLongState,
    timeMillis: MutableLongState,
    savedSleepSeconds: MutableIntState,
    sleepPosition: MutableState<String>,
    savedWalkSeconds: MutableIntState,
) {
    // The trashing flag is raised below before the coroutine starts, so a second tap that arrives
    // before the first trash finishes returns here.
    if (trashing.value || saving.value || loading.value) return
    // A form with no record id has nothing to trash, and requireNotNull throws
    // IllegalArgumentException outside the coroutine and its catch blocks.
    val id = requireNotNull(recordId)
    // Raised synchronously, before launch, so the guard above already sees it on the next call.
    trashing.value = true
    scope.launch {
        try {
            // The base updated-at is the version the form loaded, so a newer copy elsewhere
            // surfaces as TraceStaleException. A malformed id makes UUID.fromString throw inside
            // the try, so it ends in the generic error branch.
            val result = viewModel.trashForUndo(UUID.fromString(id), baseUpdatedAt.longValue)
            // Refresh the home-screen widget that shows this record type.
            if (recordType == "bottle") {
                // Only bottle and diaper records refresh a widget; every other type skips both
                // calls.
                WidgetRefresh.bottle(context)
            } else if (recordType == "diaper") {
                WidgetRefresh.diaper(context)
            }
            // Leave the form on the main thread, handing on what the undo needs.
            withContext(Dispatchers.Main.immediate) {
                // The two parts of the pair from trashForUndo go to navigateAfterTrash unchanged.
                // On success the trashing flag stays set because the form is being left.
                navigateAfterTrash(navController, result.first, result.second)
            }
        } catch (ce: CancellationException) {
            trashing.value = false
            throw ce
        } catch (staleEx: TraceStaleException) {
            trashing.value = false
            if (staleEx.latest.deleted) {
                // Already deleted elsewhere: say so and mark the form as failed to load.
                formError.value = context.getString(R.string.copy_a_family_member_deleted_this_record)
                loadFailed.value = true
            } else {
                // Every form holder, including baseUpdatedAt, is filled from staleEx.latest rather
                // than from the copy that was first loaded.
                populateForm(
                    marks,
                    context,
                    bottle,
                    supply,
                    diaper,
                    care,
                    recordedByLabel,
                    originalCreatedAt,
                    baseUpdatedAt,
                    note,
                    photoPath,
                    recordType,
                    viewModel,
                    id,
                    timerBindingReady,
                    baby,
                    savedLeftSeconds,
                    savedRightSeconds,
                    lastSide,
                    endTimeMillis,
                    endTimeTouched,
                    startTimeMillis,
                    timeMillis,
                    savedSleepSeconds,
                    sleepPosition,
                    savedWalkSeconds,
                    staleEx.latest,
                    partial = false,
                )
                // The notice is set after the form is repopulated, so the parent reads it next to
                // the values it is asked to check.
                formError.value = context.getString(R.string.copy_a_family_member_updated_this_check_then__2)
            }
        } catch (e: Exception) {
            // Any other failure clears the flag so the user can try again. parentError builds the
            // message from the context, a tag, a fallback text, the exception and the
            // record_delete_failed resource.
            trashing.value = false
            formError.value =
                context.parentError(
                    "Record",
                    "删除记录失败",
                    e,
                    R.string.record_delete_failed,
                )
        }
    }
}

/**
 * Undoes a resumed edit: resets the timing session, clears every saved
 * timer duration and leaves the form.
 */
private fun undoEditResume(
    context: Context,
    type: String,
    navController: NavHostController,
    undoing: MutableState<Boolean>,
    savedLeftSeconds: MutableIntState,
    savedRightSeconds: MutableIntState,
    savedSleepSeconds: MutableIntState,
    savedWalkSeconds: MutableIntState,
    savedPumpSeconds: MutableIntState,
    savedTummySeconds: MutableIntState,
    savedBathSeconds: MutableIntState,
) {
    // The undoing flag is set first and never cleared here, because the form is popped at the end.
    undoing.value = true
    // The session tied to this record id is reset before the saved durations are zeroed. All seven
    // counters go to 0 so nothing from the resumed edit remains in the form state.
    resetSession(context, type)
    savedLeftSeconds.intValue = 0
    savedRightSeconds.intValue = 0
    savedSleepSeconds.intValue = 0
    savedWalkSeconds.intValue = 0
    savedPumpSeconds.intValue = 0
    savedTummySeconds.intValue = 0
    savedBathSeconds.intValue = 0
    // Every step runs synchronously on the caller's thread, and nothing is launched.
    navController.popBackStack()
}

/**
 * Plain read and write accessors for a prompt's visibility flag.
 */
private fun isPromptShown(state: MutableState<Boolean>): Boolean = state.value
private fun setPromptShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Makes sure the live timer session runs, first asking for the notification
 * permission or the overlay grant when one of them is still needed.
 */
private fun ensureLiveTimerSession(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    notificationPrompt: MutableState<Boolean>,
    overlayPrompt: MutableState<Boolean>,
    recordType: String,
) {
    // The notification permission only matters while live timers are enabled.
    val prompt = liveStartPrompt(
        askNotification =
            LiveTimerStore.isEnabled() && FeedOverlayLauncher.shouldAskNotificationPermission(context),
        askOverlay = FeedOverlayLauncher.shouldPromptFor(context, recordType),
    )
    // liveStartPrompt picks at most one prompt, so only one of the two requests is shown per call.
    when (prompt) {
        LiveStartPrompt.Notification -> {
            // Once the purpose has been explained, ask the system directly;
            // otherwise show the explanation first.
            if (purposeExplained(context, PurposeKind.Notification)) {
                FeedOverlayLauncher.markNotificationAsked(context)
                // The ask is recorded before the system dialog opens, so it counts as asked
                // however the user answers.
                launcher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            } else {
                notificationPrompt.value = true
            }
        }
        // The overlay grant is only flagged for display here, and the parent's prompt acts on it.
        LiveStartPrompt.Overlay -> overlayPrompt.value = true
        LiveStartPrompt.None -> Unit
    }
    // The live timer is ensured whatever prompt was chosen, even while a permission request is
    // still pending.
    LiveTimerLauncher.ensure(context)
}

/**
 * Runs [onResume] right away, unless an edit that is not busy and not yet
 * confirmed needs a confirmation first; then the action is parked until the
 * parent confirms.
 */
internal fun guardEditResume(
    isEditing: Boolean,
    resumeConfirmShown: MutableState<Boolean>,
    lastEditedAt: MutableLongState,
    pendingResumeAction: MutableState<(() -> Unit)?>,
    isBusy: Boolean,
    onResume: () -> Unit,
) {
    // For example, while editing and not busy, with the dialog not yet shown and
    // editResumeNeedsConfirm returning true for the last edit time and now, the action is parked.
    // If the dialog is already showing, or the form is busy, it runs at once.
    val needsGate = isEditing &&
        !isBusy &&
        !resumeConfirmShown.value &&
        editResumeNeedsConfirm(
            lastEditedAt = lastEditedAt.longValue,
            nowMillis = System.currentTimeMillis(),
        )
    if (needsGate) {
        // Only one action is kept, and a newer call replaces any action still pending.
        pendingResumeAction.value = onResume
    } else {
        onResume()
    }
}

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
// Starts or pauses the breast timer on the tapped side and keeps the form's timer state in step.
private fun feedSideAction(
    context: Context,
    restarting: Boolean,
    traceId: String,
    baby: MutableState<BabyEntity?>,
    errorMessage: MutableState<String?>,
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
        nowMs = now,
        babyId = babyValue.id.toString(),
        sessionTraceId = traceId.ifEmpty { null },
        startedAtMs = accumulatedTimerStartMillis.longValue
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
            launcher = notificationPermissionLauncher,
            notificationPrompt = liveTimerSessionPrepared,
            overlayPrompt = pendingLiveTimerSave,
            recordType = "breast",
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
    errorMessage: MutableState<String?>,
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
        nowMs = now,
        babyId = babyValue.id.toString(),
        sessionTraceId = traceId.ifEmpty { null },
        startedAtMs = accumulatedTimerStartMillis.longValue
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
            launcher = notificationPermissionLauncher,
            notificationPrompt = liveTimerSessionPrepared,
            overlayPrompt = pendingLiveTimerSave,
            recordType = "sleep",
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
    errorMessage: MutableState<String?>,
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
        nowMs = now,
        babyId = babyValue.id.toString(),
        sessionTraceId = traceId.ifEmpty { null },
        startedAtMs = accumulatedTimerStartMillis.longValue
            .takeIf { it > 0L },
    )
    // shouldKeepSession after the toggle decides whether the live timer session is ensured or the
    // launcher is asked to stop if idle.
    if (walkTimer.state.value.shouldKeepSession()) {
        ensureLiveTimerSession(
            context = context,
            launcher = notificationPermissionLauncher,
            notificationPrompt = liveTimerSessionPrepared,
            overlayPrompt = pendingLiveTimerSave,
            recordType = "walk",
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




/**
 * A tag is added at most once. The list is reassigned rather than mutated in place.
 */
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
    traceId: String,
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
    val startBefore = startMillisState.longValue
    val endBefore = endMillisState.longValue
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
            if (!breastFormDetached(kind, model, traceId, detachedState, babyState, t) && t.started) {
                FeedTimer.adjustStartedAt(newMs)
                TimerSessions.persistCurrent()
                // The action is launched only after persistCurrent has returned, so it starts from
                // the saved session.
                scope.launch { WidgetRefresh.breast(context) }
            }
        } else if (isLive && kind == "breast") {
            val t = FeedTimer.state.value
            if (!breastFormDetached(kind, model, traceId, detachedState, babyState, t) && t.started) {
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
                                    displaySec = applyLiveDurationOffset(displayLeftSec, leftOffsetState.intValue),
                                    baseSec = leftSec,
                                    startBefore = startBefore,
                                    startAfter = newMs,
                                    nowMs = nowMs,
                                )
                                leftOffsetState.intValue += next
                                marks.durationRecomputed = true
                            }
                            FeedSide.RIGHT -> {
                                val next = editLiveDurationOffsetOnStartEdit(
                                    displaySec = applyLiveDurationOffset(displayRightSec, rightOffsetState.intValue),
                                    baseSec = rightSec,
                                    startBefore = startBefore,
                                    startAfter = newMs,
                                    nowMs = nowMs,
                                )
                                rightOffsetState.intValue += next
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
            if (breastFormDetached(kind, model, traceId, detachedState, babyState, t) || !t.started) {
                // A null mode means auto-fill does not apply, and no seconds are written.
                val mode = breastAutoFillModeOnTimeEdit(
                    leftBaseSec = leftSec,
                    rightBaseSec = rightSec,
                    previousMode = breastModeState.value,
                    sideText = breastTextState.value,
                    previousStartMillis = startBefore,
                    previousEndMillis = endBefore,
                )
                if (mode != null) {
                    // A null result (for example, no usable window) writes nothing.
                    val sec = breastBackfillDurationSec(previewStart, previewEnd, endFilled)
                    if (sec != null) {
                        applyBreastBackfill(
                            formType = kind,
                            model = model,
                            traceId = traceId,
                            editingState = detachedState,
                            babyState = babyState,
                            leftSecondsState = leftSecState,
                            rightSecondsState = rightSecState,
                            autoFillModeState = breastModeState,
                            timerState = t,
                            seconds = sec,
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
                !sleepFormDetached(kind, model, traceId, detachedState, babyState, t) && t.started
            } else {
                val t = walkTimer.state.value
                !walkFormDetached(kind, model, traceId, detachedState, babyState, t) && t.started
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
                    scope.launch { WidgetRefresh.sleep(context) }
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
                        displaySec = applyLiveDurationOffset(displayedSec, durationOffsetState.intValue),
                        baseSec = baseSec,
                        startBefore = startBefore,
                        startAfter = previewStart,
                        nowMs = nowMs,
                    )
                    durationOffsetState.intValue += next
                    marks.durationRecomputed = true
                }
            } else {
                // Backfill runs when no running bound timer owns the duration; a null sec leaves
                // the duration untouched.
                val sec = backfillDurationSec(previewStart, previewEnd, endFilled)
                if (sec != null) {
                    applyBackfillDuration(
                        markRecomputed = isLive,
                        marks = marks,
                        backfillSec = durationOffsetState,
                        formKey = kind,
                        model = model,
                        traceId = traceId,
                        timerReady = detachedState,
                        baby = babyState,
                        sleepBackfillSec = sleepSecState,
                        walkBackfillSec = walkSecState,
                        type = kind,
                        durationSec = sec,
                    )
                }
            }
        }
    }
    // Every path ends by clearing the time-edit error; nothing here rejects the edit.
    timeEditError.value = null
}

/**
 * Returns null on success or a message for the caller to show. A blank input gets the "enter
 * minutes" message, a non-integer gets the integer message, and an integer that parseFeedMinutes
 * still rejects gets the range message. E.g. " 90 " parses to 90 and stores 5400 seconds.
 */
private fun validateSleepWalkMinutes(
    mins: String,
    isSleep: Boolean,
    isEdit: Boolean,
    kind: String,
    model: RecordFormViewModel,
    traceId: String,
    detachedState: MutableState<Boolean>,
    babyState: MutableState<BabyEntity?>,
    sleepSecState: MutableIntState,
    walkSecState: MutableIntState,
    durationOffsetState: MutableIntState,
    minutesErrorState: MutableState<String?>,
    scope: CoroutineScope,
    context: Context,
    marks: PaperMarks,
): String? {
    val n = parseFeedMinutes(mins)
    if (n == null) {
        val trimmed = mins.trim()
        if (trimmed.isEmpty()) {
            return context.getString(R.string.record_enter_minutes)
        }
        if (trimmed.toIntOrNull() == null) {
            return context.getString(R.string.record_enter_int_minutes)
        }
        return context.getString(R.string.copy_minutes_must_be_0_1440)
    }
    if (isSleep) {
        val t = sleepTimer.state.value
        if (sleepFormDetached(kind, model, traceId, detachedState, babyState, t)) {
            // A detached form keeps the minutes in its own state and leaves the shared timer
            // untouched.
            sleepSecState.intValue = n * 60
        } else {
            // The timer is bound to this baby before its elapsed time is overwritten.
            bindStaticSleepTimer(traceId, babyState, t)
            sleepTimer.setElapsedSec(n * 60)
            // Only new records persist the session, and only when shouldKeepSession holds; sleep
            // also launches sleepElapsedAction.
            if (!isEdit) {
                val after = sleepTimer.state.value
                if (after.shouldKeepSession()) {
                    TimerSessions.persistCurrent()
                    scope.launch { WidgetRefresh.sleep(context) }
                }
            }
        }
    } else {
        val t = walkTimer.state.value
        if (walkFormDetached(kind, model, traceId, detachedState, babyState, t)) {
            walkSecState.intValue = n * 60
        } else {
            bindStaticWalkTimer(traceId, babyState, t)
            walkTimer.setElapsedSec(n * 60)
            if (!isEdit) {
                val after = walkTimer.state.value
                if (after.shouldKeepSession()) {
                    TimerSessions.persistCurrent()
                }
            }
        }
    }
    // Typed minutes replace any offset. Only edits reset durationRecomputed, and the offset is
    // zeroed so it is not added on top of the typed value.
    if (isEdit) {
        marks.durationRecomputed = false
    }
    durationOffsetState.intValue = 0
    // On failure this function returns a message but never sets minutesErrorState; the caller must
    // store it.
    minutesErrorState.value = null
    return null
}

/**
 * Same parse and messages as the sleep/walk version, but it writes only the given side, either in
 * form state or through FeedTimer.setSideSeconds.
 */
private fun validateBreastMinutes(
    mins: String,
    side: FeedSide,
    kind: String,
    model: RecordFormViewModel,
    traceId: String,
    detachedState: MutableState<Boolean>,
    babyState: MutableState<BabyEntity?>,
    leftSecState: MutableIntState,
    rightSecState: MutableIntState,
    leftOffsetState: MutableIntState,
    rightOffsetState: MutableIntState,
    breastModeState: MutableState<BreastAutoFillMode?>,
    breastSideState: MutableState<FeedSide?>,
    context: Context,
): String? {
    val n = parseFeedMinutes(mins)
    if (n == null) {
        val trimmed = mins.trim()
        if (trimmed.isEmpty()) {
            return context.getString(R.string.record_enter_minutes)
        }
        if (trimmed.toIntOrNull() == null) {
            return context.getString(R.string.record_enter_int_minutes)
        }
        return context.getString(R.string.copy_minutes_must_be_0_1440)
    }
    val t = FeedTimer.state.value
    if (breastFormDetached(kind, model, traceId, detachedState, babyState, t)) {
        if (side == FeedSide.LEFT) leftSecState.intValue = n * 60
        else rightSecState.intValue = n * 60
    } else {
        bindStaticBreastTimer(traceId, babyState, t)
        FeedTimer.setSideSeconds(side, n * 60)
    }
    // Only the edited side's offset is cleared. Auto-fill mode and editing side are also reset, so
    // the next time edit passes a null previous mode.
    if (side == FeedSide.LEFT) leftOffsetState.intValue = 0 else rightOffsetState.intValue = 0
    breastModeState.value = null
    breastSideState.value = null
    return null
}

/** Adds a bath or food name to its catalog and picks it; returns the message to show, or null. */
private fun confirmAddPlainName(
    kind: String,
    draft: CareDraft,
    context: Context,
    scope: CoroutineScope,
    babyState: MutableState<BabyEntity?>,
    persistMutex: Mutex,
    model: RecordFormViewModel,
    formError: MutableState<String?>,
    name: String,
): String? {
    val bath = kind == "bath"
    val picked = when (val result = tryAddCareName(
        if (bath) BATH_PRESETS else FOOD_PRESETS,
        if (bath) draft.bathCustomNames else draft.foodCustomNames,
        name,
    )) {
        is CareNameAddResult.Rejected -> return context.getString(result.messageRes)
        is CareNameAddResult.AlreadyKnown -> result.name
        is CareNameAddResult.Appended -> {
            persistCatalog(draft, scope, babyState, persistMutex, model, context, formError, kind, result.custom, emptyMap())
            result.name
        }
    }
    if (bath) addBathTag(draft, picked) else draft.addFood(picked)
    return null
}

private fun addBathTag(draft: CareDraft, tag: String) {
    if (tag !in draft.bathSelectedTags) {
        draft.bathSelectedTags = draft.bathSelectedTags + tag
    }
}



private fun deleteBathName(
    draft: CareDraft,
    name: String,
    scope: CoroutineScope,
    context: Context,
    babyState: MutableState<BabyEntity?>,
    model: RecordFormViewModel,
    mutex: Mutex,
    errorState: MutableState<String?>,
) {
    // error() throws IllegalStateException when no baby is loaded, before any draft field changes.
    babyState.value ?: error("请先在首页创建宝宝档案")
    // Bath deletion checks against BATH_PRESETS, and the returned list becomes the customNames
    // that are saved.
    val list = tryDeleteCareName(BATH_PRESETS, draft.bathCustomNames, name)
    // A deleted name is also dropped from the selected tags, so selection never points at a
    // removed name.
    draft.bathSelectedTags = draft.bathSelectedTags.filter { it != name }
    draft.editBathTag = null
    persistCatalog(
        draft = draft,
        scope = scope,
        babyState = babyState,
        persistMutex = mutex,
        model = model,
        context = context,
        formError = errorState,
        kind = "bath",
        names = list,
        units = emptyMap(),
    )
}

/**
 * The medicine counterpart also removes the name's unit and moves the current selection off the
 * deleted name.
 */
private fun deleteMedicineName(
    draft: CareDraft,
    name: String,
    scope: CoroutineScope,
    context: Context,
    babyState: MutableState<BabyEntity?>,
    model: RecordFormViewModel,
    mutex: Mutex,
    errorState: MutableState<String?>,
) {
    babyState.value ?: error("请先在首页创建宝宝档案")
    // Medicine has no presets, so an empty list is passed.
    val list = tryDeleteCareName(emptyList(), draft.medicineCustomNames, name)
    val nextUnits = withoutMedicineUnit(draft.medicineUnits, name)
    // If the deleted name was selected, the first remaining custom name is selected and its unit
    // is looked up in nextUnits; if none remain, the name and unit become empty.
    if (draft.medicineName == name) {
        draft.medicineName = list.firstOrNull().orEmpty()
        if (draft.medicineName.isEmpty()) {
            showMedicineUnit(draft, "")
        } else {
            showMedicineUnit(draft, catalogMedicineUnit(nextUnits, draft.medicineName))
        }
    }
    draft.editMedicineName = null
    // nextUnits is saved with the list, so the deleted name's unit does not remain in the catalog.
    persistCatalog(
        draft = draft,
        scope = scope,
        babyState = babyState,
        persistMutex = mutex,
        model = model,
        context = context,
        formError = errorState,
        kind = "medicine",
        names = list,
        units = nextUnits,
    )
}

/**
 * 内置类型（奶瓶、亲喂、吸奶、尿布……）的记录表单。持有全部表单状态，加载、保存、关闭和删除都交给
 * 上面那些以状态持有者为参数的帮手函数。
 */
@Composable
fun RecordFormScreen(
    navController: NavHostController,
    type: String,
    traceId: String?,
    babyId: String?,
    initialBottleMl: Int?,
    initialStockShort: Boolean,
    onLiveTimerLeft: (LiveLeaveState) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    val reducedMotion = LocalReducedMotion.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val model: RecordFormViewModel = viewModel()
    val isEdit = traceId != null
    // 新记录没有 id 时，计时会话以类型为键。
    val formTraceId = traceId ?: liveFormTraceId(type, babyId) ?: ""
    val formKey = traceId ?: type

    val marks = rememberPaperMarks(formKey)
    val bottle = rememberBottleDraft()
    val supply = rememberSupplyDraft()
    val diaper = rememberDiaperDraft()
    val care = rememberCareDraft(formKey)

    val baby = remember { mutableStateOf<BabyEntity?>(null) }
    val note = rememberSaveable { mutableStateOf("") }
    val photoPath = rememberSaveable { mutableStateOf("") }
    val recordedByLabel = remember { mutableStateOf<String?>(null) }
    val originalCreatedAt = remember { mutableLongStateOf(0L) }
    val baseUpdatedAt = remember { mutableLongStateOf(0L) }
    val now = remember { System.currentTimeMillis() }
    val startTimeMillis = rememberSaveable { mutableLongStateOf(now) }
    val endTimeMillis = rememberSaveable { mutableLongStateOf(now) }
    val timeMillis = rememberSaveable { mutableLongStateOf(now) }
    val endTimeTouched = rememberSaveable { mutableStateOf(false) }
    val savedLeftSeconds = rememberSaveable { mutableIntStateOf(0) }
    val savedRightSeconds = rememberSaveable { mutableIntStateOf(0) }
    val savedSleepSeconds = rememberSaveable { mutableIntStateOf(0) }
    val savedWalkSeconds = rememberSaveable { mutableIntStateOf(0) }
    val leftLiveOffset = remember { mutableIntStateOf(0) }
    val rightLiveOffset = remember { mutableIntStateOf(0) }
    val segmentLiveOffset = remember { mutableIntStateOf(0) }
    val lastSide = rememberSaveable { mutableStateOf<String?>(null) }
    val previousBreastLastSide = remember { mutableStateOf("") }
    val sleepPosition = rememberSaveable { mutableStateOf(SleepPositions.NONE) }
    val breastAutoFillMode = remember { mutableStateOf<BreastAutoFillMode?>(null) }
    val canSave = remember { mutableStateOf(true) }
    val saving = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(isEdit) }
    val loadFailed = remember { mutableStateOf(false) }
    val trashing = remember { mutableStateOf(false) }
    val undoing = remember { mutableStateOf(false) }
    val leaving = remember { mutableStateOf(false) }
    val activitySaved = remember { mutableStateOf(false) }
    val formError = remember { mutableStateOf<String?>(null) }
    val timerBindingReady = remember { mutableStateOf(false) }
    val formReady = remember { mutableStateOf(!isEdit) }
    val stampHolding = remember { mutableStateOf(false) }
    val stampLabel = remember { mutableStateOf<String?>(null) }
    val bottleAmountTouched = rememberSaveable { mutableStateOf(initialBottleMl != null) }
    val bottleHistory = remember { mutableStateOf<Map<String?, BottleRecordData>>(emptyMap()) }
    val editResumeConfirmed = remember { mutableStateOf(false) }
    val pendingEditResume = remember { mutableStateOf<(() -> Unit)?>(null) }
    val editMinutesSide = remember { mutableStateOf<FeedSide?>(null) }
    val timePickerTarget = remember { mutableStateOf<String?>(null) }
    val editDurationType = remember { mutableStateOf<String?>(null) }
    val showPhotoPaywall = remember { mutableStateOf(false) }
    val notificationPrompt = remember { mutableStateOf(false) }
    val overlayPrompt = remember { mutableStateOf(false) }
    val showTrashConfirm = remember { mutableStateOf(false) }
    val pendingFormLeave = remember { mutableStateOf<FormLeavePrompt?>(null) }
    val initialLeaveSnapshot = remember { mutableStateOf<FormLeaveSnapshot?>(null) }
    val feedDraftVersion = remember { mutableIntStateOf(0) }
    val sleepDraftVersion = remember { mutableIntStateOf(0) }
    val timerDraftVersion = remember { mutableIntStateOf(0) }
    val walkStatsDraftVersion = remember { mutableIntStateOf(0) }
    val unusedSeconds = remember { mutableIntStateOf(0) }
    val unusedLong = remember { mutableLongStateOf(0L) }
    val unusedFlag = remember { mutableStateOf(false) }
    val unusedText = remember { mutableStateOf("") }
    val pendingTimerType = remember { mutableStateOf<String?>(null) }
    val timerConflictMessage = remember { mutableStateOf("") }
    val timerStartMillis = remember { mutableLongStateOf(0L) }
    val timerPaused = remember { mutableStateOf(false) }
    val pauseStartMillis = remember { mutableLongStateOf(0L) }
    val resumeWhenTimerReady = remember { mutableStateOf(false) }
    val pauseEdited = remember { mutableStateOf(false) }
    val catalogSaveMutex = remember { Mutex() }

    val timerState = FeedTimer.state.collectAsStateWithLifecycle()
    val sleepTimerState = sleepTimer.state.collectAsStateWithLifecycle()
    val walkTimerState = walkTimer.state.collectAsStateWithLifecycle()
    val breastDetached = breastFormDetached(type, model, formTraceId, timerBindingReady, baby, timerState.value)
    val sleepDetached = sleepFormDetached(type, model, formTraceId, timerBindingReady, baby, sleepTimerState.value)
    val walkDetached = walkFormDetached(type, model, formTraceId, timerBindingReady, baby, walkTimerState.value)

    val isMember = rememberIsMember()
    val babyOnMemberPlan = rememberBabyOnMemberPlan(baby.value?.id)
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) photoPath.value = uri.toString()
    }
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        LiveTimerLauncher.ensure(context)
    }

    // 先确定宝宝并绑定计时会话，编辑时再回填已存的记录。
    LaunchedEffect(type, traceId, babyId) {
        model.bindType(type)
        try {
            baby.value = model.resolveBaby(babyId)
            if (type == "bottle" && initialBottleMl != null) {
                bottle.amountMl = snapBottleMl(initialBottleMl)
                bottle.preparedMl = bottle.amountMl
            }
            timerBindingReady.value = model.awaitTimerSession(baby.value?.id?.toString(), formTraceId)
            if (traceId != null) {
                val entity = model.loadTrace(UUID.fromString(traceId))
                if (entity == null) {
                    loadFailed.value = true
                } else {
                    baseUpdatedAt.longValue = entity.updatedAt
                    note.value = entity.note
                    photoPath.value = entity.photoPath
                    populateForm(
                        marks, context, bottle, supply, diaper, care, recordedByLabel, originalCreatedAt,
                        baseUpdatedAt, note, photoPath, type, model, traceId, timerBindingReady, baby,
                        savedLeftSeconds, savedRightSeconds, lastSide, endTimeMillis, endTimeTouched,
                        startTimeMillis, timeMillis, savedSleepSeconds, sleepPosition, savedWalkSeconds,
                        entity, partial = false,
                    )
                }
            } else {
                baby.value?.let { bottleHistory.value = model.latestBottlesByCategory(it.id) }
                if (type == "pump" && !bottle.pumpLocationApplied) {
                    model.lastPumpLocation()?.let { bottle.pumpLocation = it }
                    bottle.pumpLocationApplied = true
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            loadFailed.value = true
            formError.value = context.parentError("Record", "加载记录失败", e, R.string.record_load_failed)
        } finally {
            loading.value = false
            formReady.value = true
        }
        initialLeaveSnapshot.value = FormLeaveSnapshot(
            note = note.value,
            photo = photoPath.value,
            content = currentLeaveContent(
                isEdit, type, marks, bottle, care, diaper, supply, unusedLong, unusedLong, unusedFlag,
                unusedLong, unusedText, note, unusedFlag, false,
            ),
        )
    }
    DisposableEffect(lifecycleOwner) { resumeTimerEffect(lifecycleOwner, context) }
    // 奶瓶扣母乳批次；奶瓶（奶粉）与尿布扣家庭用品。
    val currentBaby = baby.value
    LaunchedEffect(currentBaby?.id, type) {
        if (currentBaby == null) return@LaunchedEffect
        when (type) {
            "bottle" -> launch {
                val lotRepo = MilkInventoryRepository(context)
                lotRepo.observeAvailableByBaby(currentBaby.id).collect(LotOptionsCollector(bottle, lotRepo))
            }
        }
        if (type == "bottle" || type == "diaper") {
            val supplyRepo = HouseholdSupplyRepository(context)
            supplyRepo.observeByOwner(currentBaby.ownerUserId).collect(
                SupplyOptionsCollector(supply, type == "bottle", bottle, type == "diaper", if (type == "bottle") "bottle_formula" else "diaper", supplyRepo),
            )
        }
    }
    // The baby's care-name catalogs and the hints a new record starts from.
    LaunchedEffect(currentBaby?.id, type) {
        val id = currentBaby?.id ?: return@LaunchedEffect
        try {
            when (type) {
                "medicine" -> model.loadCatalog("medicine", id).let { (names, units) ->
                    care.medicineCustomNames = names
                    care.medicineUnits = units
                }
                "tonic" -> model.loadCatalog("tonic", id).let { (names, units) ->
                    care.tonicCustomNames = names
                    care.tonicUnits = units
                }
                "bath" -> care.bathCustomNames = model.loadCatalog("bath", id).first
                "food" -> care.foodCustomNames = model.loadCatalog("food", id).first
                "first" -> care.usedFirsts = model.usedFirstEvents(id)
                "breast" -> if (!isEdit) previousBreastLastSide.value = model.latestBreastLastSide(id).orEmpty()
                "growth" -> model.latestGrowth(id, traceId?.let(UUID::fromString) ?: UUID(0L, 0L))?.let { (data, day) ->
                    care.lastGrowthData = data
                    care.lastGrowthDate = day
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            formError.value = context.parentError("Record", "加载常用名失败", e, R.string.record_load_failed)
        }
    }
    val diaperSizeKeys = diaperSizeChipKeys(supply.supplyOptions.map { it.size.orEmpty() })
    val shownDiapers = supply.supplyOptions.filter { matchesDiaperSizeChip(it.size, supply.diaperSizeFilter) }

    val close = {
        requestClose(
            isEdit, type, saving, activitySaved, leaving, model, formTraceId, timerBindingReady, baby,
            unusedFlag, unusedLong, initialLeaveSnapshot, note, photoPath, marks, bottle, care, diaper,
            supply, unusedLong, unusedFlag, unusedLong, unusedText, note, pendingFormLeave, context,
            onLiveTimerLeft, navController, feedDraftVersion, sleepDraftVersion, timerDraftVersion,
            walkStatsDraftVersion,
        )
    }
    BackHandler(onBack = close)
    val save = {
        trySave(
            type, model, context, care, bottle, supply, diaper, traceId, isEdit, scope, canSave, saving,
            loadFailed, baby, formError, timerBindingReady, savedLeftSeconds, savedRightSeconds,
            leftLiveOffset, rightLiveOffset, savedSleepSeconds, segmentLiveOffset, savedWalkSeconds,
            sleepPosition, endTimeTouched, endTimeMillis, timeMillis, startTimeMillis, lastSide,
            catalogSaveMutex, note, photoPath, originalCreatedAt, navController, reducedMotion, haptic,
            baseUpdatedAt, stampHolding, stampLabel, marks, recordedByLabel,
        )
    }
    val sideAction = { side: FeedSide ->
        guardEditResume(isEdit, editResumeConfirmed, baseUpdatedAt, pendingEditResume, saving.value) {
            feedSideAction(
                context, false, formTraceId, baby, formError, type, model, timerBindingReady, pendingTimerType,
                timerConflictMessage, timerStartMillis, timerPaused, note, notificationLauncher, notificationPrompt,
                overlayPrompt, breastAutoFillMode, lastSide, pauseStartMillis, resumeWhenTimerReady, side,
            )
        }
    }
    val sleepToggle = {
        guardEditResume(isEdit, editResumeConfirmed, baseUpdatedAt, pendingEditResume, saving.value) {
            sleepStartAction(
                context, false, formTraceId, baby, formError, type, model, timerBindingReady, pendingTimerType,
                timerConflictMessage, timerStartMillis, timerPaused, sleepPosition, note, notificationLauncher,
                notificationPrompt, overlayPrompt, pauseStartMillis, resumeWhenTimerReady,
            )
        }
    }
    val walkToggle = {
        guardEditResume(isEdit, editResumeConfirmed, baseUpdatedAt, pendingEditResume, saving.value) {
            walkStartAction(
                context, false, formTraceId, baby, formError, type, model, timerBindingReady, pendingTimerType,
                timerConflictMessage, timerStartMillis, timerPaused, notificationLauncher, notificationPrompt,
                overlayPrompt, pauseStartMillis, resumeWhenTimerReady,
            )
        }
    }
    val live = currentLiveLeaveState(type, model, formTraceId, timerBindingReady, baby) != LiveLeaveState.None

    RecordFormLayout(
        formTitle = stringResource(recordFormTitle(type)),
        formSubtitle = formatHm(timeMillis.longValue),
        showDelete = isEdit && !loadFailed.value,
        showAbandonLive = !isEdit && live,
        showUndoResume = isEdit && editResumeConfirmed.value,
        onUndoEditResume = {
            undoEditResume(
                context, type, navController, undoing, savedLeftSeconds, savedRightSeconds,
                savedSleepSeconds, savedWalkSeconds, unusedSeconds, unusedSeconds, unusedSeconds,
            )
        },
        expanded = formReady.value,
        dimmed = saving.value || trashing.value,
        onClose = close,
        onDelete = { showTrashConfirm.value = true },
        onAbandonLive = {
            resetSessionAndPop(
                context, type, navController, leaving, activitySaved, feedDraftVersion,
                sleepDraftVersion, timerDraftVersion, walkStatsDraftVersion,
            )
        },
        onSave = save,
        title = marks.editPhrase.orEmpty(),
        caption = formError.value.orEmpty(),
        abandonCaption = stringResource(R.string.copy_abandon_live),
    ) {
        // The photo line reads whether attaching a photo needs membership (the inverse of canAttachPhoto).
        CompositionLocalProvider(
            LocalPhotoNeedsMembership provides !MembershipAccess.canAttachPhoto(isMember, babyOnMemberPlan),
        ) {
        RecordFormBody(
            type, timerState.value.leftSeconds, timerState.value.rightSeconds, breastDetached, isEdit, marks,
            editResumeConfirmed, endTimeMillis, sideAction, lastSide, note, model, formTraceId, isMember,
            babyOnMemberPlan, pickImage, photoPath, savedLeftSeconds, savedRightSeconds, breastAutoFillMode,
            bottle, !initialStockShort, bottle.lotOptions, true, supply.supplyOptions, supply,
            supply.supplyOptions, bottleAmountTouched, diaper, shownDiapers, diaperSizeKeys, care,
            sleepTimerState.value.elapsedSec, sleepDetached, sleepToggle, sleepPosition,
            walkTimerState.value.elapsedSec, walkDetached, walkToggle, context, timerState,
            previousBreastLastSide, startTimeMillis, pendingEditResume, editMinutesSide, timePickerTarget,
            timerBindingReady, baby, showPhotoPaywall, bottleHistory, timeMillis, sleepTimerState,
            editDurationType, navController, walkTimerState, formReady,
        )()
        }
    }

    // Time rows: the picked start, end or single time goes through onEditTimeConfirmed, which also
    // moves or backfills a bound timer.
    timePickerTarget.value?.let { target ->
        val current = when (target) {
            "start" -> startTimeMillis.longValue
            "end" -> endTimeMillis.longValue
            else -> timeMillis.longValue
        }
        val nowTime = LocalDateTime.now()
        AppDateTimePickerSheet(
            (if (current > 0L) current else System.currentTimeMillis()).toLocalDateTime(),
            nowTime.minusYears(1),
            nowTime,
            { timePickerTarget.value = null },
        ) { picked ->
            timePickerTarget.value = null
            onEditTimeConfirmed(
                target, picked, type, scope, context, formTraceId, model, baby, live, timerBindingReady,
                endTimeTouched, pauseEdited, savedLeftSeconds, savedRightSeconds, savedSleepSeconds,
                savedWalkSeconds, savedLeftSeconds.intValue, savedRightSeconds.intValue,
                savedSleepSeconds.intValue, savedWalkSeconds.intValue, leftLiveOffset, rightLiveOffset,
                segmentLiveOffset, breastAutoFillMode, previousBreastLastSide, startTimeMillis,
                endTimeMillis, timeMillis, formError, marks,
            )
        }
    }
    // Minutes typed for one breast side, or for the sleep/walk duration.
    editMinutesSide.value?.let { side ->
        NumberInputDialog(
            title = stringResource(R.string.copy_edit_duration),
            hint = stringResource(R.string.record_enter_minutes),
            confirmText = stringResource(R.string.action_save),
            onDismiss = { editMinutesSide.value = null },
            onConfirm = { text ->
                validateBreastMinutes(
                    text, side, type, model, formTraceId, timerBindingReady, baby, savedLeftSeconds,
                    savedRightSeconds, leftLiveOffset, rightLiveOffset, breastAutoFillMode, editMinutesSide,
                    context,
                )
            },
            suffix = stringResource(R.string.stats_unit_minute),
        )
    }
    editDurationType.value?.let { durationType ->
        NumberInputDialog(
            title = stringResource(R.string.copy_edit_duration),
            hint = stringResource(R.string.record_enter_minutes),
            confirmText = stringResource(R.string.action_save),
            onDismiss = { editDurationType.value = null },
            onConfirm = { text ->
                validateSleepWalkMinutes(
                    text, durationType == "sleep", isEdit, type, model, formTraceId, timerBindingReady,
                    baby, savedSleepSeconds, savedWalkSeconds, segmentLiveOffset, formError, scope, context,
                    marks,
                ).also { if (it == null) editDurationType.value = null }
            },
            suffix = stringResource(R.string.stats_unit_minute),
        )
    }
    // A dose typed for the medicine, or an amount typed for one tonic row.
    if (care.editMedicineAmount) {
        NumberInputDialog(
            title = stringResource(R.string.form_medicine_amount),
            hint = stringResource(R.string.copy_enter_a_number_greater_than_0),
            confirmText = stringResource(R.string.action_save),
            onDismiss = { care.editMedicineAmount = false },
            onConfirm = { text ->
                typedCareAmount(text, care.medicineUnit, context) {
                    care.medicineAmount = it
                    care.editMedicineAmount = false
                }
            },
            keyboardType = KeyboardType.Decimal,
        )
    }
    care.editTonicAmountIndex?.let { index ->
        val item = care.tonicItems[index]
        NumberInputDialog(
            title = item.name,
            hint = stringResource(R.string.copy_enter_a_number_greater_than_0),
            confirmText = stringResource(R.string.action_save),
            onDismiss = { care.editTonicAmountIndex = null },
            onConfirm = { text ->
                typedCareAmount(text, item.unit, context) { amount ->
                    care.tonicItems = care.tonicItems.mapIndexed { i, old -> if (i == index) old.copy(amount = amount) else old }
                    care.editTonicAmountIndex = null
                }
            },
            keyboardType = KeyboardType.Decimal,
        )
    }
    // Care-name catalogs: adding a medicine, tonic, bath or food name, and deleting a custom one.
    care.addCareKind?.let { kind ->
        NumberInputDialog(
            title = stringResource(
                when (kind) {
                    "bath" -> R.string.form_bath_new_tag
                    "tonic" -> R.string.form_tonic_add_more
                    "food" -> R.string.form_title_food
                    else -> R.string.form_title_medicine
                },
            ),
            hint = stringResource(R.string.care_name_empty),
            confirmText = stringResource(R.string.packs_add),
            onDismiss = { care.addCareKind = null },
            onConfirm = { text ->
                when (kind) {
                    "medicine" -> confirmAddMedicine(
                        care, context, scope, baby, catalogSaveMutex, model, formError, text, care.medicineUnit,
                    )
                    "tonic" -> confirmAddTonic(
                        care, context, baby, scope, catalogSaveMutex, model, formError, text, TonicUnits.ML,
                    )
                    else -> confirmAddPlainName(
                        kind, care, context, scope, baby, catalogSaveMutex, model, formError, text,
                    ).also { if (it == null) care.addCareKind = null }
                }
            },
            keyboardType = KeyboardType.Text,
        )
    }
    val editedName = care.editBathTag ?: care.editMedicineName ?: care.editTonicName
    if (editedName != null) {
        AppConfirmDialog(
            title = editedName,
            message = "",
            confirmText = stringResource(R.string.action_delete),
            confirmIsDanger = true,
            onConfirm = {
                when {
                    care.editBathTag != null ->
                        deleteBathName(care, editedName, scope, context, baby, model, catalogSaveMutex, formError)
                    care.editMedicineName != null ->
                        deleteMedicineName(care, editedName, scope, context, baby, model, catalogSaveMutex, formError)
                    else -> removeTonicEntry(care, editedName, baby, scope, catalogSaveMutex, model, context, formError)
                }
            },
            onDismiss = {
                care.editBathTag = null
                care.editMedicineName = null
                care.editTonicName = null
            },
        )
    }
    // Starting a live timer may first explain the notification permission or the overlay grant.
    if (notificationPrompt.value) {
        PurposeDialog(
            PurposeKind.Notification,
            { requestNotificationPermission(context, notificationLauncher, notificationPrompt) },
            { notificationPrompt.value = false },
        )
    }
    if (overlayPrompt.value) {
        OverlayPermissionDialog { overlayPrompt.value = false }
    }
    // Another live timer blocks this start: end and save that one, then start this one.
    if (timerConflictMessage.value.isNotEmpty()) {
        AppConfirmDialog(
            title = timerConflictMessage.value,
            message = "",
            confirmText = stringResource(R.string.home_activity_end_start),
            onConfirm = {
                timerConflictMessage.value = ""
                startLiveTimer(
                    type, scope, pendingTimerType, formError, context, sleepToggle, walkToggle, sideAction,
                    timerConflictMessage,
                )
            },
            onDismiss = {
                timerConflictMessage.value = ""
                pendingTimerType.value = null
            },
        )
    }
    // A parked timer resume on an edited record runs at once and offers the undo link.
    LaunchedEffect(pendingEditResume.value) {
        pendingEditResume.value?.let { closeAndInvoke(it, pendingEditResume, editResumeConfirmed) }
    }
    // Picking a photo without membership opens the membership page.
    LaunchedEffect(showPhotoPaywall.value) {
        if (showPhotoPaywall.value) openMembership(navController, showPhotoPaywall)
    }
    if (showTrashConfirm.value) {
        AppConfirmDialog(
            title = stringResource(R.string.form_delete),
            message = stringResource(R.string.form_delete_caption),
            confirmText = stringResource(R.string.form_delete),
            confirmIsDanger = true,
            onConfirm = {
                showTrashConfirm.value = false
                trashFromForm(
                    traceId, scope, trashing, saving, loading, model, type, context, baseUpdatedAt,
                    navController, formError, loadFailed, marks, bottle, supply, diaper, care,
                    recordedByLabel, originalCreatedAt, note, photoPath, timerBindingReady, baby,
                    savedLeftSeconds, savedRightSeconds, lastSide, endTimeMillis, endTimeTouched,
                    startTimeMillis, timeMillis, savedSleepSeconds, sleepPosition, savedWalkSeconds,
                )
            },
            onDismiss = { showTrashConfirm.value = false },
        )
    }
    if (pendingFormLeave.value != null && pendingFormLeave.value != FormLeavePrompt.None) {
        AppConfirmDialog(
            title = stringResource(if (live) R.string.form_leave_live_title else R.string.form_leave_title),
            message = stringResource(if (live) R.string.form_leave_live_body_running else R.string.form_leave_body),
            confirmText = stringResource(if (live) R.string.form_leave_live_confirm else R.string.form_leave_discard),
            dismissText = stringResource(if (live) R.string.form_leave_live_stay else R.string.form_leave_stay),
            confirmIsDanger = !live,
            onConfirm = {
                pendingFormLeave.value = null
                closeFormWithoutSave(
                    type, false, context, onLiveTimerLeft, navController, model, formTraceId,
                    timerBindingReady, baby, feedDraftVersion, sleepDraftVersion, note, timerDraftVersion,
                    walkStatsDraftVersion,
                )
            },
            onDismiss = { pendingFormLeave.value = null },
        )
    }
}

/** 表单标题：按内置记录类型取对应文案。 */
private fun recordFormTitle(type: String): Int = when (type) {
    "bottle" -> R.string.form_title_bottle
    "breast" -> R.string.form_title_breast
    "pump" -> R.string.form_title_pump
    "diaper" -> R.string.form_title_diaper
    "growth" -> R.string.form_title_growth
    "sleep" -> R.string.form_title_sleep
    "walk" -> R.string.form_title_walk
    "food" -> R.string.form_title_food
    "medicine" -> R.string.form_title_medicine
    "tonic" -> R.string.form_title_tonic
    "temperature" -> R.string.form_title_temperature
    "bath" -> R.string.form_title_bath
    "jaundice" -> R.string.form_title_jaundice
    else -> R.string.form_title_first
}

/*
 * Small value rules the built-in record form and its fields share: bottle prepared volume and
 * prefill amounts, tonic/medicine dose steps, temperature rounding, the breast hints and backfill,
 * and the notice after a form resets its live timer.
 */
/** The prepared volume (and so a leftover) applies to formula and breast-milk bags, not water or a custom bottle. */
internal fun bottleShowsPrepared(customSelected: Boolean, preset: String?): Boolean =
    !customSelected && preset != "水"

/** Prepared volume to store: only when the preset shows it and it exceeds the amount drunk. */
internal fun bottlePreparedForSave(showsPrepared: Boolean, amountMl: Int, preparedMl: Int): Int? =
    preparedMl.takeIf { showsPrepared && it > amountMl }

/** Amount a bottle of [category] starts with: its last saved amount, else the default 120 ml. */
internal fun bottleAmountForCategory(category: String?, savedAmountMl: Int?): Int =
    snapBottleMl(savedAmountMl ?: 120)

/** Side the previous feed ended on, shown as a hint on a new breast record only. */
internal fun previousBreastLastSideMark(isEdit: Boolean, previous: String): String? =
    previous.takeIf { !isEdit && it.isNotBlank() }

/** A detached form ignores the live session; otherwise the session's started flag. */
internal fun durationSessionResumable(detached: Boolean, started: Boolean): Boolean =
    !detached && started

/** Unit the catalog remembers for a medicine name; the form's starting unit (ml) when it has none. */
internal fun catalogMedicineUnit(units: Map<String, String>, name: String): String =
    units[name.trim()] ?: TonicUnits.ML

internal fun amountFloor(unit: String): Double =
    if (unit == TonicUnits.DROP) TonicUnits.DROP_MIN else TonicUnits.MIN

internal fun amountCeiling(unit: String): Double =
    if (unit == TonicUnits.DROP) TonicUnits.DROP_MAX else TonicUnits.MAX

private fun amountStep(unit: String): Double =
    if (unit == TonicUnits.DROP) TonicUnits.DROP_STEP else TonicUnits.STEP

/** Rounds a dose to the unit's step and keeps it inside the unit's range. */
internal fun snapTonicAmount(amount: Double, unit: String): Double {
    val step = amountStep(unit)
    return ((amount / step).roundToLong() * step).coerceIn(amountFloor(unit), amountCeiling(unit))
}

internal fun nextTonicAmountPlus(amount: Double, unit: String): Double =
    snapTonicAmount(snapTonicAmount(amount, unit) + amountStep(unit), unit)

internal fun nextTonicAmountMinus(amount: Double, unit: String): Double =
    snapTonicAmount(snapTonicAmount(amount, unit) - amountStep(unit), unit)

/** A typed dose above 0, snapped to [unit]'s step and range, goes to [apply]; otherwise the error to show. */
internal fun typedCareAmount(text: String, unit: String, context: Context, apply: (Double) -> Unit): String? {
    val amount = text.trim().toDoubleOrNull()?.takeIf { it > 0.0 }
        ?: return context.getString(R.string.copy_enter_a_number_greater_than_0)
    apply(snapTonicAmount(amount, unit))
    return null
}

/** Body temperature kept to one decimal. */
internal fun roundCelsius(celsius: Double): Double = Math.round(celsius * 10) / 10.0

/** After a form cleared its [type] live timer: write the sessions and let the service stop when nothing runs. */
internal fun notifyTimerReset(context: Context, type: String) {
    TimerSessions.persistCurrent()
    LiveTimerLauncher.stopIfIdle(context.applicationContext)
}

/** Splits a breast duration over the sides: all to one side, or halves (the odd second goes left). */
internal fun allocateBreastBackfill(seconds: Int, mode: BreastAutoFillMode): Pair<Int, Int> = when (mode) {
    BreastAutoFillMode.LEFT -> seconds to 0
    BreastAutoFillMode.RIGHT -> 0 to seconds
    BreastAutoFillMode.SPLIT -> (seconds - seconds / 2) to seconds / 2
}

/** A form is detached from a live timer only while that timer holds a kept session of another trace or baby. */
internal fun editDetachedFromTimer(
    traceId: String?,
    keepSession: Boolean,
    sessionTraceId: String?,
    babyId: String?,
    sessionBabyId: String?,
): Boolean = keepSession && (sessionTraceId.orEmpty() != traceId.orEmpty() || sessionBabyId != babyId)

/** A live duration with the form's manual offset added, never below zero. */
internal fun applyLiveDurationOffset(liveSeconds: Int, offsetSeconds: Int): Int =
    (liveSeconds + offsetSeconds).coerceAtLeast(0)

/** Sleep and walk: a chosen start may not come after the end. */
internal fun validateIntervalOrder(startChosen: Boolean, startMillis: Long, endMillis: Long): Int? =
    if (startChosen && endMillis > 0L && startMillis > endMillis) com.cyvador.bubbook.R.string.custom_end_before_start else null

/** Whether the picked formula item is still among the listed supplies; a missing one can't be opened. */
internal fun formulaSupplyPresence(supplyItemId: String, optionIds: List<String>): FormulaSupplyPresence =
    if (supplyItemId in optionIds) FormulaSupplyPresence.Listed
    else FormulaSupplyPresence.Missing(com.cyvador.bubbook.R.string.copy_couldn_t_open_the_item)

/** Last side to store: the side the form picked, else the live session's, else "unknown". */
internal fun resolveBreastLastSide(leftSeconds: Int, rightSeconds: Int, timerLastSide: FeedSide?, formLastSide: String?): String =
    formLastSide?.takeIf { it.isNotBlank() }
        ?: timerLastSide?.name?.lowercase()
        ?: when {
            leftSeconds > 0 && rightSeconds == 0 -> "left"
            rightSeconds > 0 && leftSeconds == 0 -> "right"
            else -> "unknown"
        }

/** A medicine unit may be a preset code or the user's own word, but not blank. */
internal fun validateMedicineUnit(unit: String): Int? =
    if (unit.isBlank()) com.cyvador.bubbook.R.string.record_medicine_unit_hint else null

/** Resuming the timer of a record that already ended (its end lies in the past) asks first. */
internal fun editResumeNeedsConfirm(lastEditedAt: Long, nowMillis: Long): Boolean =
    lastEditedAt in 1L..nowMillis

/** Leaves the form after a trash, handing the trashed id and time to the entry below for its undo toast. */
internal fun navigateAfterTrash(navController: androidx.navigation.NavHostController, traceId: java.util.UUID, trashedAt: Long) {
    navController.previousBackStackEntry?.savedStateHandle?.apply {
        set("undo_delete_id", traceId.toString())
        set("undo_delete_at", trashedAt)
    }
    navController.popBackStack()
}

/** Start of a fresh timer run: the start already recorded, else now less the seconds already counted. */
internal fun newTimerStartMillis(recordedStartMillis: Long, countedSeconds: Int, nowMillis: Long): Long =
    if (recordedStartMillis > 0L) recordedStartMillis else nowMillis - countedSeconds * 1000L

/** Seconds a paused segment timer keeps: the elapsed snapshot, never below zero. */
internal fun elapsedSecKeptOnPause(elapsedSec: Int): Int = elapsedSec.coerceAtLeast(0)

/** Duration a closed time window gives: only once the end is filled and lies after the start. */
internal fun backfillDurationSec(startMillis: Long, endMillis: Long, endFilled: Boolean): Int? =
    if (endFilled && startMillis > 0L && endMillis > startMillis) ((endMillis - startMillis) / 1000L).toInt() else null

/** The breast form backfills its sides from the window by the same rule. */
internal fun breastBackfillDurationSec(startMillis: Long, endMillis: Long, endFilled: Boolean): Int? =
    backfillDurationSec(startMillis, endMillis, endFilled)

/**
 * Offset a live screen keeps after its start moved from [startBefore] to [startAfter]: an earlier
 * start adds the shift to the displayed seconds, a later one takes it off, never below zero.
 */
internal fun editLiveDurationOffsetOnStartEdit(displaySec: Int, baseSec: Int, startBefore: Long, startAfter: Long, nowMs: Long): Int {
    val target = (displaySec + ((startBefore - startAfter) / 1000L).toInt()).coerceAtLeast(0)
    return target - displaySec
}

/**
 * Auto-fill mode after the breast window was edited: the mode already chosen, else the only side
 * that holds time, else (no time yet) the side the form names, else a split; null when both sides
 * already hold time and nothing was chosen.
 */
internal fun breastAutoFillModeOnTimeEdit(
    leftBaseSec: Int,
    rightBaseSec: Int,
    previousMode: BreastAutoFillMode?,
    sideText: String,
    previousStartMillis: Long,
    previousEndMillis: Long,
): BreastAutoFillMode? = previousMode ?: when {
    leftBaseSec > 0 && rightBaseSec == 0 -> BreastAutoFillMode.LEFT
    rightBaseSec > 0 && leftBaseSec == 0 -> BreastAutoFillMode.RIGHT
    leftBaseSec == 0 && rightBaseSec == 0 -> when (sideText) {
        "left" -> BreastAutoFillMode.LEFT
        "right" -> BreastAutoFillMode.RIGHT
        else -> BreastAutoFillMode.SPLIT
    }
    else -> null
}
