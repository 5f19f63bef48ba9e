/*
 * Loads a saved trace into the record form's drafts and state holders, keeps the live timer
 * notification alive when the screen resumes, and gates photo picking behind membership.
 * populateForm decodes the stored record data and fills the labels, phrase and day first; a full
 * load then dispatches on the record type. For breast, sleep and walk records it also chooses
 * between writing durations into the form and loading them into the shared timer singleton. It
 * ends by snapshotting the loaded start, end and time into the marks so later edits can be
 * measured against them.
 */
package com.cyvador.bubbook.ui.record

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.inventory.SupplyDeduct
import com.cyvador.bubbook.data.membership.MembershipAccess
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
import com.cyvador.bubbook.data.traces.TonicRecordData
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.data.traces.VaccineRecordData
import com.cyvador.bubbook.data.traces.WalkRecordData
import com.cyvador.bubbook.data.traces.effectivePreparedMl
import com.cyvador.bubbook.data.traces.mealFoods
import com.cyvador.bubbook.ui.feed.FeedTimer
import com.cyvador.bubbook.ui.home.displayTimeMillis
import com.cyvador.bubbook.ui.home.savedTraceEntry
import com.cyvador.bubbook.ui.i18n.UiCopy
import com.cyvador.bubbook.ui.sleep.sleepTimer
import com.cyvador.bubbook.ui.timer.LiveTimerLauncher
import com.cyvador.bubbook.ui.walk.walkTimer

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
    photoPathState: MutableState<String?>,
    formKey: String,
    model: RecordFormViewModel,
    babyId: String,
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
    positionState: MutableState<String?>,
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
            val detached = breastFormDetached(formKey, model, babyId, sessionBound, babyState, state)
            // 表单已游离：时长直接写进表单；否则计时器空闲时绑定单例并把时长灌进去
            if (detached) {
                leftDurationState.intValue = data.leftDuration
                rightDurationState.intValue = data.rightDuration
            } else if (!state.started && state.leftSeconds == 0 && state.rightSeconds == 0) {
                bindStaticBreastTimer(babyId, babyState, state)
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
            bottleDraft.preparedMl = effectivePreparedMl(data)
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
            bottleDraft.loadedLotAmount = effectivePreparedMl(data)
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
            val detached = sleepFormDetached(formKey, model, babyId, sessionBound, babyState, state)
            if (detached) {
                sleepDurationState.intValue = data.durationSec
            } else if (!state.started && state.elapsedSec == 0 && !state.running) {
                bindStaticSleepTimer(babyId, babyState, state)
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
            val detached = walkFormDetached(formKey, model, babyId, sessionBound, babyState, state)
            if (detached) {
                walkDurationState.intValue = data.durationSec
            } else if (!state.started && state.elapsedSec == 0 && !state.running) {
                bindStaticWalkTimer(babyId, babyState, state)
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
private fun pickPhoto(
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
