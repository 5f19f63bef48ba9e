/*
 * Draws the input section of a baby-care record form for one record type and connects each field
 * to state that the caller owns. The class only holds its constructor values. Its invoke picks one
 * *Fields composable by the type string and passes it two things: current values read from
 * MutableState holders and draft objects, and lambdas that write edits back into those same
 * holders. Timer types (breast, walk, sleep) read the live FeedTimer, walkTimer or sleepTimer
 * state unless the form is detached. Their start and stop toggles go through guardEditResume.
 * Bottle, diaper and pump build pick options from milk lots and household supplies. "vaccine" and
 * any unlisted type throw.
 */
package com.cyvador.bubbook.ui.record

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.inventory.HouseholdSupplyItemEntity
import com.cyvador.bubbook.data.inventory.MilkInventoryLogic
import com.cyvador.bubbook.data.inventory.MilkInventoryLotEntity
import com.cyvador.bubbook.data.inventory.MilkLocations
import com.cyvador.bubbook.data.inventory.SupplyDeduct
import com.cyvador.bubbook.data.inventory.SupplyUnits
import com.cyvador.bubbook.data.inventory.displaySupplyRemaining
import com.cyvador.bubbook.data.inventory.formatSupplyQty
import com.cyvador.bubbook.data.inventory.matchesDiaperSizeChip
import com.cyvador.bubbook.data.inventory.showDeductSection
import com.cyvador.bubbook.data.traces.BottleRecordData
import com.cyvador.bubbook.ui.feed.FeedTimer
import com.cyvador.bubbook.ui.feed.FeedTimerState
import com.cyvador.bubbook.ui.food.FoodLibraryViewModel
import com.cyvador.bubbook.ui.i18n.UiCopy
import com.cyvador.bubbook.ui.inventory.formulaStageBadge
import com.cyvador.bubbook.ui.sleep.SleepTimerState
import com.cyvador.bubbook.ui.sleep.sleepTimer
import com.cyvador.bubbook.ui.walk.WalkTimerState
import com.cyvador.bubbook.ui.walk.walkTimer

/**
 * The constructor values are of two kinds. Plain values such as leftSeconds, breastDetached,
 * visibleLots and shownDiapers are fixed when the instance is built. Holders such as the
 * MutableState values, the MutableLongState times and the bottle, supply, diaper and care drafts
 * are read at each invoke and written by the callbacks. Several holders, including baby,
 * bottleHistory, timerBindingReady, editResumeConfirmed and pendingEditResume, are only handed on
 * to helper functions from inside callbacks.
 */
internal class RecordFormBody(
    private val type: String,
    private val leftSeconds: Int,
    private val rightSeconds: Int,
    private val breastDetached: Boolean,
    private val isEdit: Boolean,
    private val marks: PaperMarks,
    private val editResumeConfirmed: MutableState<Boolean>,
    private val endTimeMillis: MutableLongState,
    private val breastToggle: (FeedSide) -> Unit,
    private val lastSide: MutableState<String?>,
    private val note: MutableState<String>,
    private val viewModel: RecordFormViewModel,
    private val traceId: String,
    private val isMember: Boolean,
    private val babyOnMemberPlan: Boolean,
    private val pickImage: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val photoPath: MutableState<String>,
    private val savedLeftSeconds: MutableIntState,
    private val savedRightSeconds: MutableIntState,
    private val breastAutoFillMode: MutableState<BreastAutoFillMode?>,
    private val bottle: BottleDraft,
    private val showLotPicker: Boolean,
    private val visibleLots: List<MilkInventoryLotEntity>,
    private val showFormulaPicker: Boolean,
    private val visibleSupplies: List<HouseholdSupplyItemEntity>,
    private val supply: SupplyDraft,
    private val formulaChoices: List<HouseholdSupplyItemEntity>,
    private val bottleAmountTouched: MutableState<Boolean>,
    private val diaper: DiaperDraft,
    private val shownDiapers: List<HouseholdSupplyItemEntity>,
    private val diaperSizeKeys: List<String>,
    private val care: CareDraft,
    private val sleepSeconds: Int,
    private val sleepDetached: Boolean,
    private val sleepToggle: () -> Unit,
    private val sleepPosition: MutableState<String>,
    private val walkSeconds: Int,
    private val walkDetached: Boolean,
    private val walkToggle: () -> Unit,
    private val context: Context,
    private val timerState: State<FeedTimerState>,
    private val previousBreastLastSide: MutableState<String>,
    private val startTimeMillis: MutableLongState,
    private val pendingEditResume: MutableState<(() -> Unit)?>,
    private val editMinutesSide: MutableState<FeedSide?>,
    private val timePickerTarget: MutableState<String?>,
    private val timerBindingReady: MutableState<Boolean>,
    private val baby: MutableState<BabyEntity?>,
    private val showPhotoPaywall: MutableState<Boolean>,
    private val bottleHistory: MutableState<Map<String, BottleRecordData>>,
    private val timeMillis: MutableLongState,
    private val sleepTimerState: State<SleepTimerState>,
    private val editDurationType: MutableState<String?>,
    private val navController: NavHostController,
    private val walkTimerState: State<WalkTimerState>,
    private val formReady: MutableState<Boolean>,
) {
    // 按记录类型绘制对应的输入区并接好回调。
    @Composable
    operator fun invoke() {
        // Every branch follows the same rule for showing time rows: they appear only in edit mode,
        // and only when the time differs from the mark loaded with the record. For breast, walk
        // and sleep, the end time must also be above 0. For example, with loadedEnd = 5000 and
        // endTimeMillis = 0, the bottle end row still shows, but the breast end row stays hidden.
        // Bottle leftover is prepared minus amount, floored at 0. Prepared edits are clamped to
        // amountMl..400, so with an amount of 120, entering 90 stores 120 and sets
        // preparedFollowsAmount back to true.
        when (type) {
        "bottle" -> BottleFields(
            preset = bottle.bottlePreset,
            customSelected = bottle.customSelected,
            customName = bottle.customName,
            amountMl = bottle.amountMl,
            preparedMl = bottle.preparedMl,
            showPrepared = bottleShowsPrepared(bottle.customSelected, bottle.bottlePreset),
            leftoverMl = (bottle.preparedMl - bottle.amountMl).coerceAtLeast(0),
            startMillis = startTimeMillis.longValue,
            endMillis = endTimeMillis.longValue,
            note = note.value,
            photoPath = photoPath.value,
            onPresetChanged = { preset ->
                changeBottlePreset(bottle, supply, isEdit, bottleAmountTouched, bottleHistory, preset)
            },
            onPresetConfirmed = { confirmBottlePreset(bottle, supply, isEdit, bottleAmountTouched, bottleHistory) },
            onCustomNameChanged = { bottle.customName = it },
            onAmountChanged = { amount -> changeBottleAmount(bottle, bottleAmountTouched, amount) },
            onPreparedChanged = { ml ->
                val prepared = ml.coerceIn(bottle.amountMl, 400)
                bottle.preparedMl = prepared
                bottle.preparedFollowsAmount = prepared == bottle.amountMl
            },
            onPreparedReset = {
                bottle.preparedMl = bottle.amountMl
                bottle.preparedFollowsAmount = true
            },
            onEditPrepared = { bottle.editPrepared = true },
            onStartPicker = { timePickerTarget.value = "start" },
            onEndPicker = { timePickerTarget.value = "end" },
            onNoteChanged = { note.value = it },
            onPhotoPick = { pickPhoto(isMember, babyOnMemberPlan, pickImage, showPhotoPaywall) },
            onPhotoClear = { photoPath.value = "" },
            showStart = isEdit && startTimeMillis.longValue != marks.loadedStart,
            showEndTime = isEdit && endTimeMillis.longValue != marks.loadedEnd,
            showMilkLots = if (showLotPicker && bottle.lotListReady) {
                // The milk lot section is shown only when the caller enables the lot picker and
                // the draft reports the lot list as loaded. showDeductSection also gets a flag for
                // an edited record that already names a lot, so it can decide even when no lots
                // are visible. Choosing a lot clears selectedSupplyItemId, so a bottle never holds
                // both a lot and a formula item.
                showDeductSection(
                    visibleLots = visibleLots.isNotEmpty(),
                    hasCurrentLot = isEdit && !bottle.loadedLotId.isNullOrBlank(),
                )
            } else {
                // This stays false while lotListReady is false, whatever visibleLots contains.
                false
            },
            milkLots = visibleLots.map { entity ->
                MilkLotPickOption(
                    id = entity.id.toString(),
                    locationLabel = stringResource(MilkLocations.label(entity.location)),
                    remainingMl = MilkInventoryLogic.displayRemainingMl(entity, bottle.loadedLotId, bottle.loadedLotAmount),
                    expiryLabel = MilkInventoryLogic.remainingExpiryText(
                        entity.expiresAt,
                        System.currentTimeMillis(),
                        UiCopy.from(context),
                    ),
                    isFrozen = entity.location == "freezer",
                )
            },
            selectedLotId = bottle.selectedLotId,
            onLotSelected = { id ->
                bottle.selectedLotId = id
                if (id != null) supply.selectedSupplyItemId = null
            },
            showSupplies = if (showFormulaPicker && bottle.formulaListReady) {
                // The formula section uses the same showDeductSection rule, fed with
                // visibleSupplies and the supply draft's loaded item. Selecting a formula clears
                // selectedLotId, which mirrors the lot callback so that only one deduction source
                // is ever selected.
                showDeductSection(
                    visibleLots = visibleSupplies.isNotEmpty(),
                    hasCurrentLot = isEdit && !supply.loadedSupplyItemId.isNullOrBlank(),
                )
            } else {
                // This stays false until formulaListReady is set, even when showFormulaPicker is
                // true.
                false
            },
            supplies = formulaChoices.map { entity ->
                val remaining = displaySupplyRemaining(
                    entity = entity,
                    loadedSupplyItemId = supply.loadedSupplyItemId,
                    loadedDeductQty = supply.loadedSupplyDeductQty,
                )
                // A null badge leaves the plain item name; otherwise the option reads as the name,
                // a middle dot, then the stage.
                val stage = entity.size.formulaStageBadge()
                // The deduction is computed from preparedMl, not amountMl, so the label follows
                // the prepared volume that the user sets.
                val deductG = try {
                    // This is recomputed on every invoke, so changing the prepared amount updates
                    // every option's deduct label at once.
                    SupplyDeduct.formulaGrams(entity, bottle.preparedMl)
                } catch (e: Exception) {
                    // Any exception from formulaGrams for one entity becomes a zero deduction, so
                    // the rest of the list still renders.
                    0.0
                }
                // The remaining quantity comes from displaySupplyRemaining, which is given the
                // loaded item id and loaded deduct quantity. That lets it adjust the item this
                // record already drew from when editing. Both labels are built with
                // context.getString rather than stringResource.
                SupplyPickOption(
                    id = entity.id.toString(),
                    name = if (stage == null) entity.name else "${entity.name} · $stage",
                    remainingLabel = context.getString(R.string.record_remaining_g, formatSupplyQty(remaining)),
                    deductLabel = context.getString(R.string.record_deduct_g, formatSupplyQty(deductG)),
                )
            },
            selectedSupplyItemId = supply.selectedSupplyItemId,
            onSupplySelected = { id ->
                supply.selectedSupplyItemId = id
                if (id != null) bottle.selectedLotId = null
            },
            preparedExpanded = bottle.preparedExpanded,
            onExpandPrepared = { bottle.preparedExpanded = true },
            endTimeExpanded = bottle.endExpanded,
            onExpandEndTime = { bottle.endExpanded = true },
        )
        "breast" -> BreastFields(
            leftSeconds = leftSeconds,
            rightSeconds = rightSeconds,
            runningSide = if (breastDetached) null else timerState.value.runningSide,
            lastSide = lastSide.value.orEmpty(),
            started = if (breastDetached) {
                // When detached, the live timer is ignored, and started only means that either
                // saved side holds time. For example, left 0 and right 90 gives true, and both at
                // 0 gives false. runningSide and timerLastSide are null on this path for the same
                // reason.
                savedLeftSeconds.intValue > 0 || savedRightSeconds.intValue > 0
            } else {
                // When attached, started comes straight from the shared FeedTimer state.
                timerState.value.started
            },
            timerLastSide = if (breastDetached) null else timerState.value.lastSide,
            previousLastSide = previousBreastLastSideMark(isEdit, previousBreastLastSide.value),
            startTimeMillis = startTimeMillis.longValue,
            endTimeMillis = endTimeMillis.longValue,
            showStart = isEdit && startTimeMillis.longValue != marks.loadedStart,
            showEndTime = isEdit && endTimeMillis.longValue > 0L &&
                endTimeMillis.longValue != marks.loadedEnd,
            note = note.value,
            photoPath = photoPath.value,
            onSideToggle = { side ->
                guardEditResume(
                    isEdit,
                    editResumeConfirmed,
                    endTimeMillis,
                    pendingEditResume,
                    FeedTimer.state.value.started,
                ) { breastToggle(side) }
            },
            onEditMinutes = { side -> editMinutesSide.value = side },
            onLastSideChanged = { lastSide.value = it },
            onStartPicker = { timePickerTarget.value = "start" },
            onEndPicker = { timePickerTarget.value = "end" },
            onNoteChanged = { next ->
                note.value = next
                val value = FeedTimer.state.value
                if (!breastFormDetached(type, viewModel, traceId, timerBindingReady, baby, value) &&
                    value.shouldKeepSession()
                ) {
                    // The note always goes into the form first. It is copied into FeedTimer only
                    // when the form is bound to the timer and the timer session is one to keep, so
                    // the running session carries the same note text.
                    FeedTimer.rememberNote(next)
                }
            },
            onPhotoPick = { pickPhoto(isMember, babyOnMemberPlan, pickImage, showPhotoPaywall) },
            onPhotoClear = { photoPath.value = "" },
            autoFillMode = breastAutoFillMode.value,
            onAutoFill = { nextMode ->
                val totalSeconds = leftSeconds + rightSeconds
                if (totalSeconds > 0) {
                    // Auto-fill runs only when the displayed sides add up to a positive total. For
                    // example, left 300 and right 0 gives 300 and applies the backfill; 0 and 0
                    // does nothing. It passes a snapshot of the FeedTimer state read at tap time,
                    // along with the saved-second holders it may overwrite.
                    applyBreastBackfill(
                        type,
                        viewModel,
                        traceId,
                        timerBindingReady,
                        baby,
                        savedLeftSeconds,
                        savedRightSeconds,
                        breastAutoFillMode,
                        FeedTimer.state.value,
                        totalSeconds,
                        nextMode,
                    )
                }
            },
        )
        "diaper" -> DiaperFields(
            type = diaper.diaperType,
            peeColor = diaper.peeColor,
            poopColor = diaper.poopColor,
            poopTexture = diaper.poopTexture,
            amount = diaper.diaperAmount,
            timeMillis = timeMillis.longValue,
            note = note.value,
            photoPath = photoPath.value,
            showTime = isEdit && timeMillis.longValue != marks.loadedTime,
            onTypeChanged = { diaper.diaperType = it },
            onPeeColorChanged = { diaper.peeColor = it },
            onPoopColorChanged = { diaper.poopColor = it },
            onPoopTextureChanged = { diaper.poopTexture = it },
            onAmountChanged = { diaper.diaperAmount = it },
            onSinglePicker = { timePickerTarget.value = "single" },
            onNoteChanged = { note.value = it },
            onPhotoPick = { pickPhoto(isMember, babyOnMemberPlan, pickImage, showPhotoPaywall) },
            onPhotoClear = { photoPath.value = "" },
            showDiaperSupplies = supply.diaperListReady && showDeductSection(
                visibleLots = visibleSupplies.isNotEmpty(),
                hasCurrentLot = isEdit && !supply.loadedSupplyItemId.isNullOrBlank(),
            ),
            diaperSupplies = shownDiapers.map { entity ->
                val remaining = displaySupplyRemaining(
                    entity = entity,
                    loadedSupplyItemId = supply.loadedSupplyItemId,
                    loadedDeductQty = supply.loadedSupplyDeductQty,
                )
                // A null or blank size is replaced by the localized unset label, so every diaper
                // option reads as the name, a middle dot, then the size.
                val rawSize = entity.size
                // This uses stringResource here rather than context.getString, which works because
                // the mapping lambda runs inside the composable invoke.
                val size = if (rawSize.isNullOrBlank()) stringResource(R.string.supply_size_unset) else rawSize
                // The remaining label pairs the formatted quantity with a unit label from
                // SupplyUnits.labelFor, using the item's usedIn and unit. The deduct label is
                // fixed text, because the amount taken is the separate diaperPieces count rather
                // than a per-item figure.
                SupplyPickOption(
                    id = entity.id.toString(),
                    name = "${entity.name} · $size",
                    remainingLabel = stringResource(
                        R.string.record_remaining_unit,
                        formatSupplyQty(remaining),
                        stringResource(SupplyUnits.labelFor(entity.usedIn, entity.unit)),
                    ),
                    deductLabel = stringResource(R.string.copy_pieces_this_time),
                )
            },
            selectedSupplyItemId = supply.selectedSupplyItemId,
            onSupplySelected = { id ->
                supply.selectedSupplyItemId = id
                if (id != null && diaper.diaperPieces < 1) {
                    // Picking a supply while pieces is below 1 raises it to 1. For example, 0
                    // becomes 1, so a linked diaper record never deducts zero pieces. Clearing the
                    // selection with null leaves pieces as it was.
                    diaper.diaperPieces = 1
                }
            },
            sizeChipKeys = diaperSizeKeys,
            selectedSizeKey = supply.diaperSizeFilter,
            onSizeChipChanged = { key ->
                val stillValid = visibleSupplies.any { item ->
                    item.id.toString() == supply.selectedSupplyItemId && matchesDiaperSizeChip(item.size, key)
                }
                if (supply.selectedSupplyItemId != null && !stillValid) {
                    // Before the filter changes, the current selection is checked against the new
                    // chip among visibleSupplies. If the selected item does not match, it is
                    // cleared. For example, a selected item of size "M" is dropped when the chip
                    // changes to one that matchesDiaperSizeChip rejects for "M". With nothing
                    // selected, only the filter key changes.
                    supply.selectedSupplyItemId = null
                }
                supply.diaperSizeFilter = key
            },
            showFilteredEmpty = visibleSupplies.isNotEmpty() && shownDiapers.isEmpty(),
            showSizeFilter = visibleSupplies.isEmpty(),
            pieces = diaper.diaperPieces,
            onPiecesChanged = { diaper.diaperPieces = it },
            onEditPieces = { diaper.editDiaperPieces = true },
        )
        "growth" -> GrowthFields(
            growthData = care.lastGrowthData,
            growthAge = care.lastGrowthDate,
            heightCm = care.heightCm,
            weightKg = care.weightKg,
            headCm = care.headCm,
            timeMillis = timeMillis.longValue,
            note = note.value,
            onHeightChanged = { care.heightCm = it },
            onWeightChanged = { care.weightKg = it },
            onHeadChanged = { care.headCm = it },
            onSinglePicker = { timePickerTarget.value = "single" },
            onNoteChanged = { note.value = it },
            photoPath = photoPath.value,
            onPhotoPick = { pickPhoto(isMember, babyOnMemberPlan, pickImage, showPhotoPaywall) },
            onPhotoClear = { photoPath.value = "" },
            showTime = isEdit && timeMillis.longValue != marks.loadedTime,
        )
        "medicine" -> MedicineFields(
            customNames = if (formReady.value) care.medicineCustomNames else emptyList(),
            customName = care.medicineOrphanName,
            medicineName = care.medicineName,
            amount = care.medicineAmount,
            unit = care.medicineUnit,
            timeMillis = timeMillis.longValue,
            note = note.value,
            photoPath = photoPath.value,
            tip = stringResource(R.string.copy_e_g_fever_38_2_gave_half_a_tablet),
            onCustomNameChanged = { name -> changeMedicineCustomName(care, formReady, name) },
            onCustomNameReset = { resetMedicineCustomName(care, formReady) },
            onMedicineNameChanged = { name -> changeMedicineName(care, formReady, name) },
            onAmountChanged = { amount -> changeMedicineAmount(care, formReady, amount) },
            onAmountReset = { resetMedicineAmount(care, formReady) },
            onSinglePicker = { timePickerTarget.value = "single" },
            onNoteChanged = { note.value = it },
            onPhotoPick = { pickPhoto(isMember, babyOnMemberPlan, pickImage, showPhotoPaywall) },
            onPhotoClear = { photoPath.value = "" },
            showTime = isEdit && timeMillis.longValue != marks.loadedTime,
            asNeeded = if (formReady.value) {
                // Once the form is ready, as-needed mode follows the medicine's base unit through
                // TonicUnits.isAsNeeded. A null base unit counts as as-needed. customNames is
                // likewise empty until formReady is true.
                medicineBaseUnit(care)?.let { TonicUnits.isAsNeeded(it) } ?: true
            } else {
                // Before formReady, the field is always treated as as-needed.
                true
            },
            onUnitReset = { resetMedicineUnit(care, formReady) },
        )
        "jaundice" -> JaundiceFields(
            method = care.jaundiceMethod,
            unit = care.jaundiceUnit,
            sites = care.jaundiceNames,
            values = care.jaundiceValues,
            active = care.jaundiceActive,
            timeMillis = timeMillis.longValue,
            note = note.value,
            photoPath = photoPath.value,
            onMethodChanged = { care.chooseJaundiceMethod(it) },
            onUnitChanged = { care.chooseJaundiceUnit(it) },
            onActiveChanged = { care.jaundiceActive = it },
            onValueChanged = { index, value -> care.setJaundiceValue(index, value) },
            onSiteNameChanged = { index, site -> care.setJaundiceSiteName(index, site) },
            onAddSite = { care.addJaundiceSite() },
            onSinglePicker = { timePickerTarget.value = "single" },
            onNoteChanged = { note.value = it },
            onPhotoPick = { pickPhoto(isMember, babyOnMemberPlan, pickImage, showPhotoPaywall) },
            onPhotoClear = { photoPath.value = "" },
            onRemoveSite = { index -> care.removeJaundiceSite(index) },
        )
        "bath" -> BathFields(
            selectedTags = care.bathSelectedTags.toSet(),
            customNames = care.bathCustomNames,
            orphanTags = care.bathOrphanTags,
            timeMillis = timeMillis.longValue,
            note = note.value,
            photoPath = photoPath.value,
            onToggleTag = { name ->
                care.bathSelectedTags = if (name in care.bathSelectedTags) {
                    // Removing a tag drops every equal entry from the list.
                    care.bathSelectedTags.filterNot { it == name }
                } else {
                    // Adding appends to the end, so the list keeps the order of selection.
                    // BathFields receives it as a set.
                    care.bathSelectedTags + name
                }
            },
            onAddBathTag = { care.addCareKind = "bath" },
            onEditTag = { name -> care.editBathTag = name },
            onSinglePicker = { timePickerTarget.value = "single" },
            onNoteChanged = { note.value = it },
            onPhotoPick = { pickPhoto(isMember, babyOnMemberPlan, pickImage, showPhotoPaywall) },
            onPhotoClear = { photoPath.value = "" },
        )
        "food" -> {
            // viewModel() returns the FoodLibraryViewModel held by the nearest
            // ViewModelStoreOwner. It is requested only when the type is food, so other types
            // never create it.
            val foodLibraryVm: FoodLibraryViewModel = viewModel()
            // The baby id can be null while no baby is loaded, and null still serves as a valid
            // effect key.
            val babyId = baby.value?.id
            // The effect restarts whenever babyId changes, which reruns recordFormFoodEffect with
            // the baby holder. A change of baby therefore reloads the food library for that baby.
            LaunchedEffect(babyId) { recordFormFoodEffect(foodLibraryVm, baby) }
            // collectAsStateWithLifecycle collects uiState only while the lifecycle is at least
            // STARTED. Between collections it holds the last value.
            val foodLibrary by foodLibraryVm.uiState.collectAsStateWithLifecycle()
            // The foods, meal, acceptance and comfort values all live in the care draft, and the
            // callbacks write straight back into it. Adding a food kind only sets addCareKind to
            // "food"; other code reacts to that.
            FoodFields(
                fridgeFoodBuckets = foodLibrary,
                customNames = care.foodCustomNames,
                foods = care.foods,
                meal = care.meal,
                acceptance = care.acceptance,
                comfort = care.comfort,
                timeMillis = timeMillis.longValue,
                showTime = isEdit && timeMillis.longValue != marks.loadedTime,
                note = note.value,
                photoPath = photoPath.value,
                onToggleFood = { name -> care.toggleFood(name) },
                onAddFood = { name -> care.addFood(name) },
                onMealChanged = { care.meal = it },
                onAcceptanceChanged = { care.acceptance = it },
                onComfortChanged = { care.comfort = it },
                onAddFoodKind = { care.addCareKind = "food" },
                onSinglePicker = { timePickerTarget.value = "single" },
                onNoteChanged = { note.value = it },
                onPhotoPick = { pickPhoto(isMember, babyOnMemberPlan, pickImage, showPhotoPaywall) },
                onPhotoClear = { photoPath.value = "" },
            )
        }
        "pump" -> PumpFields(
            timeMillis = timeMillis.longValue,
            leftMl = bottle.pumpLeftMl,
            rightMl = bottle.pumpRightMl,
            addToInventory = bottle.pumpAddInventory,
            pumpLotLinked = bottle.loadedPumpLotId != null,
            location = bottle.pumpLocation,
            onLocationChanged = { bottle.pumpLocation = it },
            note = note.value,
            photoPath = photoPath.value,
            onSinglePicker = { timePickerTarget.value = "single" },
            onLeftMlChanged = { bottle.pumpLeftMl = it },
            onRightMlChanged = { bottle.pumpRightMl = it },
            onAddInventoryChanged = { bottle.pumpAddInventory = it },
            onNoteChanged = { note.value = it },
            onPhotoPick = { pickPhoto(isMember, babyOnMemberPlan, pickImage, showPhotoPaywall) },
            onPhotoClear = { photoPath.value = "" },
            storeHint = pumpStoreHint(
                storageWritable = bottle.loadedPumpLotId != null,
                lotLocation = bottle.loadedPumpLotLocation,
                pumpDraftLocation = bottle.pumpLocation,
                timeMillis = timeMillis.longValue,
                fridgeTtlDays = baby.value?.fridgeTtlDays,
                copy = UiCopy.from(context),
            ),
            showTime = isEdit && timeMillis.longValue != marks.loadedTime,
        )
        "walk" -> WalkFields(
            secondsElapsed = walkSeconds,
            running = if (walkDetached) false else walkTimerState.value.running,
            started = durationSessionResumable(walkDetached, walkTimerState.value.started),
            isEdit = isEdit,
            startTimeMillis = startTimeMillis.longValue,
            endTimeMillis = endTimeMillis.longValue,
            showStart = isEdit && startTimeMillis.longValue != marks.loadedStart,
            showEndTime = isEdit && endTimeMillis.longValue > 0L &&
                endTimeMillis.longValue != marks.loadedEnd,
            durationRecomputed = marks.durationRecomputed,
            note = note.value,
            photoPath = photoPath.value,
            onToggleTimer = {
                guardEditResume(
                    isEdit,
                    editResumeConfirmed,
                    endTimeMillis,
                    pendingEditResume,
                    walkTimer.state.value.started,
                ) { walkToggle() }
            },
            onEditDuration = { editDurationType.value = "walk" },
            onStartPicker = { timePickerTarget.value = "start" },
            onEndPicker = { timePickerTarget.value = "end" },
            onNoteChanged = { note.value = it },
            onPhotoPick = { pickPhoto(isMember, babyOnMemberPlan, pickImage, showPhotoPaywall) },
            onPhotoClear = { photoPath.value = "" },
        )
        "first" -> FirstFields(
            preset = care.firstPreset,
            custom = care.firstCustom,
            customText = care.firstCustomText,
            usedFirsts = care.usedFirsts,
            timeMillis = timeMillis.longValue,
            note = note.value,
            photoPath = photoPath.value,
            onPresetChanged = { care.selectFirstPreset(it) },
            onCustomChanged = {
                care.selectFirstCustom()
                care.firstCustomText = it
            },
            onSinglePicker = { timePickerTarget.value = "single" },
            onNoteChanged = { note.value = it },
            onPhotoPick = { pickPhoto(isMember, babyOnMemberPlan, pickImage, showPhotoPaywall) },
            onPhotoClear = { photoPath.value = "" },
        )
        "sleep" -> SleepFields(
            sleepSeconds = sleepSeconds,
            running = if (sleepDetached) false else sleepTimerState.value.running,
            started = durationSessionResumable(sleepDetached, sleepTimerState.value.started),
            isEdit = isEdit,
            position = sleepPosition.value,
            startTimeMillis = startTimeMillis.longValue,
            endTimeMillis = endTimeMillis.longValue,
            showStart = isEdit && startTimeMillis.longValue != marks.loadedStart,
            showEndTime = isEdit && endTimeMillis.longValue > 0L &&
                endTimeMillis.longValue != marks.loadedEnd,
            durationRecomputed = marks.durationRecomputed,
            note = note.value,
            photoPath = photoPath.value,
            onToggleTimer = {
                guardEditResume(
                    isEdit,
                    editResumeConfirmed,
                    endTimeMillis,
                    pendingEditResume,
                    sleepTimer.state.value.started,
                ) { sleepToggle() }
            },
            onEditDuration = { editDurationType.value = "sleep" },
            onPositionChanged = { next ->
                sleepPosition.value = next
                val value = sleepTimer.state.value
                if (!sleepFormDetached(type, viewModel, traceId, timerBindingReady, baby, value) &&
                    value.shouldKeepSession()
                ) {
                    // This throws IllegalStateException for a position outside SleepPositions.ALL.
                    // The check runs only on the bound, keep-session path; a detached form stores
                    // any value in sleepPosition without checking it.
                    check(next in SleepPositions.ALL) { "未知睡姿取值: $next" }
                    // This happens after the form's own sleepPosition is set, so the timer's
                    // remembered position always matches what the form shows.
                    sleepTimer.rememberPosition(next)
                }
            },
            onStartPicker = { timePickerTarget.value = "start" },
            onEndPicker = { timePickerTarget.value = "end" },
            onNoteChanged = { next ->
                note.value = next
                val value = sleepTimer.state.value
                if (!sleepFormDetached(type, viewModel, traceId, timerBindingReady, baby, value) &&
                    value.shouldKeepSession()
                ) {
                    // This mirrors the breast note rule: the note is always kept in the form and
                    // is copied to sleepTimer only when the form is bound to it and the session is
                    // kept.
                    sleepTimer.rememberNote(next)
                }
            },
            onPhotoPick = { pickPhoto(isMember, babyOnMemberPlan, pickImage, showPhotoPaywall) },
            onPhotoClear = { photoPath.value = "" },
            footer = { SleepFormFooter(navController, baby) },
        )
        "tonic" -> TonicFields(
            items = care.tonicItems,
            customNames = care.tonicCustomNames,
            units = care.tonicUnits,
            timeMillis = timeMillis.longValue,
            note = note.value,
            photoPath = photoPath.value,
            onItemsChanged = { care.tonicItems = it },
            onAddTonic = { care.addCareKind = "tonic" },
            onEditName = { care.editTonicName = it },
            onSinglePicker = { timePickerTarget.value = "single" },
            onNoteChanged = { note.value = it },
            onPhotoPick = { pickPhoto(isMember, babyOnMemberPlan, pickImage, showPhotoPaywall) },
            onPhotoClear = { photoPath.value = "" },
            onEditAmountIndexChanged = { care.editTonicAmountIndex = it },
            showTime = isEdit && timeMillis.longValue != marks.loadedTime,
        )
        "vaccine" -> error("疫苗不走记录表单")
        "temperature" -> TemperatureFields(
            celsius = care.celsius,
            timeMillis = timeMillis.longValue,
            note = note.value,
            photoPath = photoPath.value,
            onCelsiusChanged = { care.celsius = it },
            onSinglePicker = { timePickerTarget.value = "single" },
            onNoteChanged = { note.value = it },
            onPhotoPick = { pickPhoto(isMember, babyOnMemberPlan, pickImage, showPhotoPaywall) },
            onPhotoClear = { photoPath.value = "" },
        )
        else -> error("未知记录类型: $type")
        }
    }
}
