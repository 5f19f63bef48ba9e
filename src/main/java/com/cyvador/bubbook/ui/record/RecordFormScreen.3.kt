/*
 * Validates and saves one record form of a given type. trySave reads the form's Compose state
 * holders and stops any breast, sleep or walk timer the form still holds. It then works out
 * durations and start and end times, checks the inputs and stock for that type, and builds a
 * type-specific payload plus a TraceEntity, which it hands to the view model in a coroutine. Every
 * failed check writes a message into formErrorState and returns before anything is written, so
 * saving stays false. A stale-write conflict reloads the form from the latest stored trace through
 * populateForm instead of overwriting it.
 */
package com.cyvador.bubbook.ui.record

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.datastore.orderedCareTags
import com.cyvador.bubbook.data.datastore.requireCareTags
import com.cyvador.bubbook.data.datastore.withRememberedMedicineUnit
import com.cyvador.bubbook.data.inventory.MilkInventoryLogic
import com.cyvador.bubbook.data.inventory.SupplyDeduct
import com.cyvador.bubbook.data.inventory.displaySupplyRemaining
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.data.traces.BathRecordData
import com.cyvador.bubbook.data.traces.BottleRecordData
import com.cyvador.bubbook.data.traces.BreastRecordData
import com.cyvador.bubbook.data.traces.DiaperRecordData
import com.cyvador.bubbook.data.traces.FoodRecordData
import com.cyvador.bubbook.data.traces.GrowthRecordData
import com.cyvador.bubbook.data.traces.MedicineRecordData
import com.cyvador.bubbook.data.traces.PumpRecordData
import com.cyvador.bubbook.data.traces.SleepRecordData
import com.cyvador.bubbook.data.traces.TemperatureRecordData
import com.cyvador.bubbook.data.traces.TonicRecordData
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.data.traces.TraceStaleException
import com.cyvador.bubbook.data.traces.WalkRecordData
import com.cyvador.bubbook.data.traces.forSave
import com.cyvador.bubbook.data.traces.firstForSave
import com.cyvador.bubbook.data.traces.jaundiceForSave
import com.cyvador.bubbook.ui.feed.FeedTimer
import com.cyvador.bubbook.ui.sleep.sleepTimer
import com.cyvador.bubbook.ui.walk.walkTimer
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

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
    photoPathState: MutableState<String?>,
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
                    formError = parentError(
                        context, "Record", "奶粉扣减失败", e,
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
    // now8 is the one wall-clock value used when resolving the end time and as the creation and
    // update stamps of the trace.
    val now8 = System.currentTimeMillis()
    // 带区间的类型按开始/结束时间保存，其余类型只用单一时间点
    val endMillis = when (type) {
        "bottle", "breast", "walk", "sleep" -> resolveTimedEndMillis(
            wasLive, endTimeTouched, endTimeMillis, now8,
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
                    ?.let { snapTonicAmount(it) },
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
        "food" -> forSave(FoodRecordData(
            care.foods.firstOrNull().orEmpty(),
            timeMillis,
            care.foods,
            care.meal,
            care.acceptance,
            care.comfort,
        ))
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
    // its original creation time. A new record gets a random UUID and now8 for both creation and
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
        if (isEdit) originalCreatedAt else now8,
        now8,
    )
    // The write runs under NonCancellable, so cancelling the scope during the save does not
    // interrupt the write, the haptic or the navigation that follows.
    scope.launch {
        try {
            withContext(NonCancellable) {
                model.saveTrace(
                    traceEntity, data, isEdit, baseUpdatedAt, bottle, type,
                    breastDetached, currentBreast, sleepDetached, currentSleep,
                    walkDetached, currentWalk, effectiveStart, recordTs, endMillis,
                )
                // Success gives a long-press haptic. The stamp label and hold flag are set only
                // when motion is allowed, and then the screen pops.
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                if (!reducedMotion) {
                    stampLabel = type
                    stampHolding = true
                }
                saving = false
                navController.popBackStack()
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
                    savedWalkSecondsState, stale.latest,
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
            formError = parentError(context, "Record", "保存记录失败", e, R.string.record_save_failed)
            saving = false
        }
    }
    // This is called right after the save is launched, without waiting for it. The timer changes
    // made by the toggles above are therefore persisted whatever the outcome of the save.
    TimerSessions.persistCurrent()
}
