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
import com.cyvador.bubbook.ui.food.FoodLibraryUi
import com.cyvador.bubbook.ui.food.FoodLibraryViewModel
import com.cyvador.bubbook.ui.i18n.UiCopy
import com.cyvador.bubbook.ui.inventory.formulaStageBadge
import com.cyvador.bubbook.ui.sleep.SleepTimerState
import com.cyvador.bubbook.ui.sleep.sleepTimer
import com.cyvador.bubbook.ui.walk.WalkTimerState
import com.cyvador.bubbook.ui.walk.walkTimer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.data.traces.FoodAcceptance
import com.cyvador.bubbook.data.traces.FoodComfort
import com.cyvador.bubbook.data.traces.FoodMeals
import com.cyvador.bubbook.ui.components.sketch.LinedField
import com.cyvador.bubbook.ui.components.sketch.SketchChip
import com.cyvador.bubbook.ui.food.recentFoods
import com.cyvador.bubbook.ui.i18n.foodPresetLabelRes
import com.cyvador.bubbook.ui.food.FoodPickerDialog
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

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
    private val bottleHistory: MutableState<Map<String?, BottleRecordData>>,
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
            prepared = bottleShowsPrepared(bottle.customSelected, bottle.bottlePreset),
            leftoverMl = (bottle.preparedMl - bottle.amountMl).coerceAtLeast(0),
            startTime = startTimeMillis.longValue,
            endTime = endTimeMillis.longValue,
            note = note.value,
            photoPath = photoPath.value,
            onPresetSelect = { preset ->
                onBottlePresetChanged(bottle, supply, isEdit, bottleAmountTouched, bottleHistory, preset)
            },
            onCustomSelect = { onCustomBottleSelected(bottle, supply, isEdit, bottleAmountTouched, bottleHistory) },
            onCustomNameChange = { bottle.customName = it },
            onAmountChange = { amount -> onBottleAmountChanged(bottle, bottleAmountTouched, amount) },
            onPreparedChange = { ml ->
                val prepared = ml.coerceIn(bottle.amountMl, 400)
                bottle.preparedMl = prepared
                bottle.preparedFollowsAmount = prepared == bottle.amountMl
            },
            onPreparedReset = {
                bottle.preparedMl = bottle.amountMl
                bottle.preparedFollowsAmount = true
            },
            onPreparedClick = { bottle.editPrepared = true },
            onStartTimeClick = { timePickerTarget.value = "start" },
            onEndTimeClick = { timePickerTarget.value = "end" },
            onNoteChange = { note.value = it },
            onPickPhoto = { pickPhoto(isMember, babyOnMemberPlan, pickImage, showPhotoPaywall) },
            onRemovePhoto = { photoPath.value = "" },
            startSet = isEdit && startTimeMillis.longValue != marks.loadedStart,
            endSet = isEdit && endTimeMillis.longValue != marks.loadedEnd,
            showMilk = if (showLotPicker && bottle.lotListReady) {
                // The milk lot section is shown only when the caller enables the lot picker and
                // the draft reports the lot list as loaded. showDeductSection also gets a flag for
                // an edited record that already names a lot, so it can decide even when no lots
                // are visible. Choosing a lot clears selectedSupplyItemId, so a bottle never holds
                // both a lot and a formula item.
                showDeductSection(
                    hasVisibleStock = visibleLots.isNotEmpty(),
                    editingAlreadyDeducted = isEdit && !bottle.loadedLotId.isNullOrBlank(),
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
                    expiryText = MilkInventoryLogic.remainingExpiryText(
                        entity.expiresAt,
                        System.currentTimeMillis(),
                        UiCopy.from(context),
                    ),
                    freezer = entity.location == "freezer",
                )
            },
            milkLotId = bottle.selectedLotId,
            onMilkLotSelect = { id ->
                bottle.selectedLotId = id
                if (id != null) supply.selectedSupplyItemId = null
            },
            showSupply = if (showFormulaPicker && bottle.formulaListReady) {
                // The formula section uses the same showDeductSection rule, fed with
                // visibleSupplies and the supply draft's loaded item. Selecting a formula clears
                // selectedLotId, which mirrors the lot callback so that only one deduction source
                // is ever selected.
                showDeductSection(
                    hasVisibleStock = visibleSupplies.isNotEmpty(),
                    editingAlreadyDeducted = isEdit && !supply.loadedSupplyItemId.isNullOrBlank(),
                )
            } else {
                // This stays false until formulaListReady is set, even when showFormulaPicker is
                // true.
                false
            },
            supplies = formulaChoices.map { entity ->
                val remaining = displaySupplyRemaining(
                    item = entity,
                    loadedItemId = supply.loadedSupplyItemId,
                    loadedQty = supply.loadedSupplyDeductQty,
                )
                // A null badge leaves the plain item name; otherwise the option reads as the name,
                // a middle dot, then the stage.
                val stage = formulaStageBadge(entity.size)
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
                    remainingText = context.getString(R.string.record_remaining_g, formatSupplyQty(remaining)),
                    deductText = context.getString(R.string.record_deduct_g, formatSupplyQty(deductG)),
                )
            },
            supplyId = supply.selectedSupplyItemId,
            onSupplySelect = { id ->
                supply.selectedSupplyItemId = id
                if (id != null) bottle.selectedLotId = null
            },
            preparedMore = bottle.preparedExpanded,
            onPreparedMore = { bottle.preparedExpanded = true },
            durationMore = bottle.endExpanded,
            onDurationMore = { bottle.endExpanded = true },
        )
        "breast" -> BreastFields(
            leftDuration = leftSeconds,
            rightDuration = rightSeconds,
            side = if (breastDetached) null else timerState.value.runningSide,
            lastSide = lastSide.value.orEmpty(),
            resumable = if (breastDetached) {
                // When detached, the live timer is ignored, and started only means that either
                // saved side holds time. For example, left 0 and right 90 gives true, and both at
                // 0 gives false. runningSide and timerLastSide are null on this path for the same
                // reason.
                savedLeftSeconds.intValue > 0 || savedRightSeconds.intValue > 0
            } else {
                // When attached, started comes straight from the shared FeedTimer state.
                timerState.value.started
            },
            lastFeedSide = if (breastDetached) null else timerState.value.lastSide,
            breastSide = previousBreastLastSideMark(isEdit, previousBreastLastSide.value),
            startMillis = startTimeMillis.longValue,
            endMillis = endTimeMillis.longValue,
            startAuto = !isEdit || startTimeMillis.longValue == marks.loadedStart,
            endAuto = !(isEdit && endTimeMillis.longValue > 0L &&
                endTimeMillis.longValue != marks.loadedEnd),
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
            onDurationClick = { side -> editMinutesSide.value = side },
            onLastSideChange = { lastSide.value = it },
            onStartTimeClick = { timePickerTarget.value = "start" },
            onEndTimeClick = { timePickerTarget.value = "end" },
            onNoteChange = { next ->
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
            onPickPhoto = { pickPhoto(isMember, babyOnMemberPlan, pickImage, showPhotoPaywall) },
            onRemovePhoto = { photoPath.value = "" },
            mode = breastAutoFillMode.value,
            onModeChange = { nextMode ->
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
            diaperType = diaper.diaperType,
            peeColor = diaper.peeColor,
            poopColor = diaper.poopColor,
            poopTexture = diaper.poopTexture,
            amount = diaper.diaperAmount,
            time = timeMillis.longValue,
            note = note.value,
            photoPath = photoPath.value,
            timeActive = isEdit && timeMillis.longValue != marks.loadedTime,
            onTypeChange = { diaper.diaperType = it },
            onPeeColorChange = { diaper.peeColor = it },
            onPoopColorChange = { diaper.poopColor = it },
            onPoopTextureChange = { diaper.poopTexture = it },
            onAmountChange = { diaper.diaperAmount = it.orEmpty() },
            onTimeClick = { timePickerTarget.value = "single" },
            onNoteChange = { note.value = it },
            onPickPhoto = { pickPhoto(isMember, babyOnMemberPlan, pickImage, showPhotoPaywall) },
            onRemovePhoto = { photoPath.value = "" },
            deductFromStock = supply.diaperListReady && showDeductSection(
                hasVisibleStock = visibleSupplies.isNotEmpty(),
                editingAlreadyDeducted = isEdit && !supply.loadedSupplyItemId.isNullOrBlank(),
            ),
            supplies = shownDiapers.map { entity ->
                val remaining = displaySupplyRemaining(
                    item = entity,
                    loadedItemId = supply.loadedSupplyItemId,
                    loadedQty = supply.loadedSupplyDeductQty,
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
                    remainingText = stringResource(
                        R.string.record_remaining_unit,
                        formatSupplyQty(remaining),
                        stringResource(SupplyUnits.labelFor(entity.usedIn, entity.unit)),
                    ),
                    deductText = stringResource(R.string.copy_pieces_this_time),
                )
            },
            selectedSupplyId = supply.selectedSupplyItemId,
            onSupplySelect = { id ->
                supply.selectedSupplyItemId = id
                if (id != null && diaper.diaperPieces < 1) {
                    // Picking a supply while pieces is below 1 raises it to 1. For example, 0
                    // becomes 1, so a linked diaper record never deducts zero pieces. Clearing the
                    // selection with null leaves pieces as it was.
                    diaper.diaperPieces = 1
                }
            },
            sizes = diaperSizeKeys,
            selectedSize = supply.diaperSizeFilter,
            onSizeChange = { key ->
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
            noStock = visibleSupplies.isNotEmpty() && shownDiapers.isEmpty(),
            noNappy = visibleSupplies.isEmpty(),
            diaperPieces = diaper.diaperPieces,
            onDiaperPiecesChange = { diaper.diaperPieces = it },
            onDiaperPiecesClick = { diaper.editDiaperPieces = true },
        )
        "growth" -> GrowthFields(
            lastGrowth = care.lastGrowthData,
            lastGrowthDate = care.lastGrowthDate,
            heightCm = care.heightCm,
            weightKg = care.weightKg,
            headCm = care.headCm,
            measuredAt = timeMillis.longValue,
            note = note.value,
            onHeightChange = { care.heightCm = it },
            onWeightChange = { care.weightKg = it },
            onHeadChange = { care.headCm = it },
            onMeasuredAtClick = { timePickerTarget.value = "single" },
            onNoteChange = { note.value = it },
            photoPath = photoPath.value,
            onPickPhoto = { pickPhoto(isMember, babyOnMemberPlan, pickImage, showPhotoPaywall) },
            onRemovePhoto = { photoPath.value = "" },
            showTime = isEdit && timeMillis.longValue != marks.loadedTime,
        )
        "medicine" -> MedicineFields(
            names = if (formReady.value) care.medicineCustomNames else emptyList(),
            orphanName = care.medicineOrphanName,
            selected = care.medicineName,
            amount = care.medicineAmount,
            unit = care.medicineUnit,
            time = timeMillis.longValue,
            note = note.value,
            photoPath = photoPath.value,
            notePlaceholder = stringResource(R.string.copy_e_g_fever_38_2_gave_half_a_tablet),
            onSelect = { name -> onMedicineNameChanged(care, formReady, name) },
            onAddClick = { onMedicineAddClick(care, formReady) },
            onLongClickName = { name -> onEditMedicineNameChanged(care, formReady, name) },
            onAmountChange = { amount -> onMedicineAmountChanged(care, formReady, amount) },
            onAmountClick = { onEditMedicineAmountTouched(care, formReady) },
            onTimeClick = { timePickerTarget.value = "single" },
            onNoteChange = { note.value = it },
            onPickPhoto = { pickPhoto(isMember, babyOnMemberPlan, pickImage, showPhotoPaywall) },
            onRemovePhoto = { photoPath.value = "" },
            timeSet = isEdit && timeMillis.longValue != marks.loadedTime,
            asNeededNoted = if (formReady.value) {
                // Once the form is ready, as-needed mode follows the medicine's base unit through
                // TonicUnits.isAsNeeded. A null base unit counts as as-needed. customNames is
                // likewise empty until formReady is true.
                medicineBaseUnit(care)?.let { TonicUnits.isAsNeeded(it) } ?: true
            } else {
                // Before formReady, the field is always treated as as-needed.
                true
            },
            onUnitClick = { onMedicineUnitConfirmed(care, formReady) },
        )
        "jaundice" -> JaundiceFields(
            method = care.jaundiceMethod,
            unit = care.jaundiceUnit,
            names = care.jaundiceNames,
            values = care.jaundiceValues,
            activeIndex = care.jaundiceActive,
            time = timeMillis.longValue,
            note = note.value,
            photoPath = photoPath.value,
            onMethod = { care.chooseJaundiceMethod(it) },
            onUnit = { care.chooseJaundiceUnit(it) },
            onActive = { care.jaundiceActive = it },
            onValue = { index, value -> care.setJaundiceValue(index, value) },
            onName = { index, site -> care.setJaundiceSiteName(index, site) },
            onAddSite = { care.addJaundiceSite() },
            onTimeClick = { timePickerTarget.value = "single" },
            onNoteChange = { note.value = it },
            onPickPhoto = { pickPhoto(isMember, babyOnMemberPlan, pickImage, showPhotoPaywall) },
            onRemovePhoto = { photoPath.value = "" },
            onRemoveSite = { index -> care.removeJaundiceSite(index) },
        )
        "bath" -> BathFields(
            selectedTags = care.bathSelectedTags.toSet(),
            customNames = care.bathCustomNames,
            extraTags = care.bathOrphanTags,
            time = timeMillis.longValue,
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
            onAddClick = { care.addCareKind = "bath" },
            onLongClickCustom = { name -> care.editBathTag = name },
            onTimeClick = { timePickerTarget.value = "single" },
            onNoteChange = { note.value = it },
            onPickPhoto = { pickPhoto(isMember, babyOnMemberPlan, pickImage, showPhotoPaywall) },
            onRemovePhoto = { photoPath.value = "" },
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
            LaunchedEffect(babyId) { bindFoodLibrary(foodLibraryVm, baby) }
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
                onTimeClick = { timePickerTarget.value = "single" },
                onNoteChange = { note.value = it },
                onPickPhoto = { pickPhoto(isMember, babyOnMemberPlan, pickImage, showPhotoPaywall) },
                onRemovePhoto = { photoPath.value = "" },
            )
        }
        "pump" -> PumpFields(
            timeMillis = timeMillis.longValue,
            leftMl = bottle.pumpLeftMl,
            rightMl = bottle.pumpRightMl,
            addInventory = bottle.pumpAddInventory,
            alreadyStored = bottle.loadedPumpLotId != null,
            storeLocation = bottle.pumpLocation,
            onStoreLocationChange = { bottle.pumpLocation = it },
            note = note.value,
            photoPath = photoPath.value,
            onTimeClick = { timePickerTarget.value = "single" },
            onLeftChange = { bottle.pumpLeftMl = it },
            onRightChange = { bottle.pumpRightMl = it },
            onAddInventoryChange = { bottle.pumpAddInventory = it },
            onNoteChange = { note.value = it },
            onPickPhoto = { pickPhoto(isMember, babyOnMemberPlan, pickImage, showPhotoPaywall) },
            onRemovePhoto = { photoPath.value = "" },
            addInventoryHint = pumpStoreHint(
                alreadyStored = bottle.loadedPumpLotId != null,
                storedLocation = bottle.loadedPumpLotLocation,
                selectedLocation = bottle.pumpLocation,
                pumpedAtMillis = timeMillis.longValue,
                fridgeTtlDays = baby.value?.fridgeTtlDays,
                copy = UiCopy.from(context),
            ),
            timeHighlighted = isEdit && timeMillis.longValue != marks.loadedTime,
        )
        "walk" -> WalkFields(
            durationSec = walkSeconds,
            running = if (walkDetached) false else walkTimerState.value.running,
            started = durationSessionResumable(walkDetached, walkTimerState.value.started),
            showDuration = isEdit,
            startTime = startTimeMillis.longValue,
            endTime = endTimeMillis.longValue,
            startAuto = !isEdit || startTimeMillis.longValue == marks.loadedStart,
            endAuto = !(isEdit && endTimeMillis.longValue > 0L &&
                endTimeMillis.longValue != marks.loadedEnd),
            durationRecomputed = marks.durationRecomputed,
            note = note.value,
            photoPath = photoPath.value,
            onToggle = {
                guardEditResume(
                    isEdit,
                    editResumeConfirmed,
                    endTimeMillis,
                    pendingEditResume,
                    walkTimer.state.value.started,
                ) { walkToggle() }
            },
            onDurationClick = { editDurationType.value = "walk" },
            onStartTimeClick = { timePickerTarget.value = "start" },
            onEndTimeClick = { timePickerTarget.value = "end" },
            onNoteChange = { note.value = it },
            onPickPhoto = { pickPhoto(isMember, babyOnMemberPlan, pickImage, showPhotoPaywall) },
            onRemovePhoto = { photoPath.value = "" },
        )
        "first" -> FirstFields(
            preset = care.firstPreset,
            custom = care.firstCustom,
            customText = care.firstCustomText,
            used = care.usedFirsts,
            time = timeMillis.longValue,
            note = note.value,
            photoPath = photoPath.value,
            onPreset = { care.selectFirstPreset(it) },
            onCustomText = {
                care.selectFirstCustom()
                care.firstCustomText = it
            },
            onTimeClick = { timePickerTarget.value = "single" },
            onNoteChange = { note.value = it },
            onPickPhoto = { pickPhoto(isMember, babyOnMemberPlan, pickImage, showPhotoPaywall) },
            onRemovePhoto = { photoPath.value = "" },
        )
        "sleep" -> SleepFields(
            durationSec = sleepSeconds,
            running = if (sleepDetached) false else sleepTimerState.value.running,
            active = durationSessionResumable(sleepDetached, sleepTimerState.value.started),
            showDuration = isEdit,
            position = sleepPosition.value,
            startTime = startTimeMillis.longValue,
            endTime = endTimeMillis.longValue,
            startAuto = !isEdit || startTimeMillis.longValue == marks.loadedStart,
            endAuto = !(isEdit && endTimeMillis.longValue > 0L &&
                endTimeMillis.longValue != marks.loadedEnd),
            durationRecomputed = marks.durationRecomputed,
            note = note.value,
            photoPath = photoPath.value,
            onToggle = {
                guardEditResume(
                    isEdit,
                    editResumeConfirmed,
                    endTimeMillis,
                    pendingEditResume,
                    sleepTimer.state.value.started,
                ) { sleepToggle() }
            },
            onDurationClick = { editDurationType.value = "sleep" },
            onPositionChange = { next ->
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
            onStartTimeClick = { timePickerTarget.value = "start" },
            onEndTimeClick = { timePickerTarget.value = "end" },
            onNoteChange = { next ->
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
            onPickPhoto = { pickPhoto(isMember, babyOnMemberPlan, pickImage, showPhotoPaywall) },
            onRemovePhoto = { photoPath.value = "" },
            soothe = { RecordFormSootheCard(navController, baby) },
        )
        "tonic" -> TonicFields(
            items = care.tonicItems,
            names = care.tonicCustomNames,
            units = care.tonicUnits,
            time = timeMillis.longValue,
            note = note.value,
            photoPath = photoPath.value,
            onItemsChange = { care.tonicItems = it },
            onAddClick = { care.addCareKind = "tonic" },
            onLongClickName = { care.editTonicName = it },
            onTimeClick = { timePickerTarget.value = "single" },
            onNoteChange = { note.value = it },
            onPickPhoto = { pickPhoto(isMember, babyOnMemberPlan, pickImage, showPhotoPaywall) },
            onRemovePhoto = { photoPath.value = "" },
            onAmountClick = { care.editTonicAmountIndex = it },
            enabled = isEdit && timeMillis.longValue != marks.loadedTime,
        )
        "vaccine" -> error("疫苗不走记录表单")
        "temperature" -> TemperatureFields(
            celsius = care.celsius,
            time = timeMillis.longValue,
            note = note.value,
            photoPath = photoPath.value,
            onCelsiusChange = { care.celsius = it },
            onTimeClick = { timePickerTarget.value = "single" },
            onNoteChange = { note.value = it },
            onPickPhoto = { pickPhoto(isMember, babyOnMemberPlan, pickImage, showPhotoPaywall) },
            onRemovePhoto = { photoPath.value = "" },
        )
        else -> error("未知记录类型: $type")
        }
    }
}

// Handlers for bottle, medicine and food-library state changes, shared by RecordFormBody and the
// record form screen.
/**
 * Unwraps the current FoodLibraryUi, so callers read State.value in one place.
 */
internal fun foodLibrary(value: State<FoodLibraryUi>): FoodLibraryUi = value.value

internal fun onCustomBottleSelected(
    bottle: BottleDraft,
    supply: SupplyDraft,
    isEdit: Boolean,
    bottleAmountTouched: MutableState<Boolean>,
    bottleHistory: MutableState<Map<String?, BottleRecordData>>,
) {
    // The prefill runs only on the switch into custom, with no preset passed, so tapping
    // custom again while it is already selected does not prefill again.
    if (!bottle.customSelected) prefillSwitchedBottle(isEdit, bottle, bottleAmountTouched, bottleHistory, null)
    bottle.customSelected = true
    // A custom bottle carries neither a milk lot nor a supply item, and its prepared
    // amount is re-linked to follow amountMl.
    bottle.selectedLotId = null
    supply.selectedSupplyItemId = null
    bottle.preparedMl = bottle.amountMl
    bottle.preparedFollowsAmount = true
}

/**
 * Switches the bottle preset and drops selections that only belong to other presets.
 */
internal fun onBottlePresetChanged(
    bottle: BottleDraft,
    supply: SupplyDraft,
    isEdit: Boolean,
    bottleAmountTouched: MutableState<Boolean>,
    bottleHistory: MutableState<Map<String?, BottleRecordData>>,
    next: String,
) {
    val previous = bottle.bottlePreset
    val leftCustom = bottle.customSelected
    // The prefill is skipped only when the same preset is picked again outside custom. For
    // example, going from "奶粉" to "奶粉" with customSelected false does not prefill.
    if (leftCustom || previous != next) {
        prefillSwitchedBottle(isEdit, bottle, bottleAmountTouched, bottleHistory, next)
    }
    bottle.bottlePreset = next
    bottle.customSelected = false
    // A lot is only kept under "母乳袋" and a supply item only under "奶粉", so leaving either
    // preset clears its selection.
    if (next != "母乳袋") bottle.selectedLotId = null
    if (next != "奶粉") supply.selectedSupplyItemId = null
    // Like custom, the water preset makes the prepared amount follow the entered amount
    // again.
    if (next == "水") {
        bottle.preparedMl = bottle.amountMl
        bottle.preparedFollowsAmount = true
    }
    // Entering a preset means arriving from custom or from a different preset. Only then,
    // and only if nothing is selected yet, is the matching auto-applied flag reset.
    val enteredFormula = next == "奶粉" && (leftCustom || previous != "奶粉")
    val enteredBreastMilk = next == "母乳袋" && (leftCustom || previous != "母乳袋")
    if (enteredFormula && supply.selectedSupplyItemId == null) bottle.formulaAutoApplied = false
    if (enteredBreastMilk && bottle.selectedLotId == null) bottle.lotAutoApplied = false
}

internal fun onBottleAmountChanged(
    bottle: BottleDraft,
    bottleAmountTouched: MutableState<Boolean>,
    amount: Int,
) {
    // Marks the amount as user-edited before the value is stored.
    bottleAmountTouched.value = true
    // Out-of-range input is clamped, so 500 becomes 400 and -5 becomes 0.
    val next = amount.coerceIn(0, 400)
    bottle.amountMl = next
    // Prepared rises with the amount but never drops below a larger manual value. Example:
    // amount 120, prepared 150, not following. A new amount of 200 gives prepared 200 and
    // follows becomes true. A new amount of 100 leaves prepared at 150 and follows stays
    // false.
    if (bottle.preparedFollowsAmount || next > bottle.preparedMl) bottle.preparedMl = next
    bottle.preparedFollowsAmount = bottle.preparedMl == bottle.amountMl
}

internal fun onMedicineNameChanged(
    care: CareDraft,
    careReady: MutableState<Boolean>,
    name: String,
) {
    // Name edits that arrive before careReady is true are dropped entirely, not queued.
    if (!careReady.value) return
    care.medicineName = name
    // 孤儿药名沿用记录里的单位，其余按药单目录取单位。
    val trimmed = name.trim()
    // An empty or blank name never counts as the orphan name, even if medicineOrphanName
    // is empty. Surrounding spaces are ignored in the comparison.
    val orphanPinned = trimmed.isNotEmpty() && trimmed == care.medicineOrphanName
    showMedicineUnit(care, if (orphanPinned) care.medicineRecordUnit else catalogMedicineUnit(care.medicineUnits, trimmed))
}

internal fun onMedicineAddClick(care: CareDraft, careReady: MutableState<Boolean>) {
    // Opens the medicine add flow only once care is ready.
    if (careReady.value) care.addCareKind = "medicine"
}

/**
 * Stores the name typed in edit mode as is, without the trimming or unit lookup used for a
 * new entry.
 */
internal fun onEditMedicineNameChanged(care: CareDraft, careReady: MutableState<Boolean>, value: String) {
    if (careReady.value) care.editMedicineName = value
}

/**
 * Stores the raw amount. Clamping and snapping happen only when a unit is confirmed.
 */
internal fun onMedicineAmountChanged(care: CareDraft, careReady: MutableState<Boolean>, value: Double) {
    if (careReady.value) care.medicineAmount = value
}

/**
 * Records that the user touched the amount in edit mode.
 */
internal fun onEditMedicineAmountTouched(care: CareDraft, careReady: MutableState<Boolean>) {
    if (careReady.value) care.editMedicineAmount = true
}

internal fun onMedicineUnitConfirmed(care: CareDraft, careReady: MutableState<Boolean>) {
    if (!careReady.value) return
    // With no base unit there is nothing to confirm, so the draft is left unchanged.
    val unit = medicineBaseUnit(care) ?: return
    // 按需单位不落定单位和剂量。
    if (TonicUnits.isAsNeeded(unit)) return
    care.medicineUnit = unit
    // 剂量夹在该单位的区间内，再按单位步进取整。
    care.medicineAmount = care.medicineAmount.coerceIn(amountFloor(unit), amountCeiling(unit))
        .let { snapTonicAmount(it, unit) }
}

/*
 * The food record form: the time line, the food chips (presets, the baby's custom names and
 * recently eaten foods), the meal, acceptance and comfort chips, a note line and a photo line.
 */
@Composable
internal fun FoodFields(
    fridgeFoodBuckets: FoodLibraryUi,
    customNames: List<String>,
    foods: List<String>,
    meal: String,
    acceptance: String,
    comfort: String,
    timeMillis: Long,
    showTime: Boolean,
    note: String,
    photoPath: String,
    onToggleFood: (String) -> Unit,
    onAddFood: (String) -> Unit,
    onMealChanged: (String) -> Unit,
    onAcceptanceChanged: (String) -> Unit,
    onComfortChanged: (String) -> Unit,
    onAddFoodKind: () -> Unit,
    onTimeClick: () -> Unit,
    onNoteChange: (String) -> Unit,
    onPickPhoto: () -> Unit,
    onRemovePhoto: () -> Unit,
) {
    TimeLine(stringResource(R.string.form_ate_time), timeMillis, onTimeClick, "field_record_time", showTrailing = showTime)
    // Presets first, then custom names, then recent foods and picked foods not listed yet.
    val recent = recentFoods(fridgeFoodBuckets.meals.orEmpty(), 8)
    val names = (FOOD_PRESETS + customNames + recent + foods).distinct()
    LinedField(label = stringResource(R.string.food_pick_title)) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            names.forEachIndexed { i, name ->
                SketchChip(
                    text = foodPresetLabelRes(name)?.let { stringResource(it) } ?: name,
                    selected = name in foods,
                    onClick = { onToggleFood(name) },
                    testTag = "chip_food_$i",
                )
            }
            SketchChip(
                text = stringResource(R.string.form_bath_new_tag),
                selected = false,
                onClick = onAddFoodKind,
                testTag = "action_food_add",
                add = true,
            )
            // The food list opens as a full-screen picker; a picked food joins the record's foods.
            var pickFromLibrary by remember { mutableStateOf(false) }
            SketchChip(
                text = stringResource(R.string.food_pick_library),
                selected = false,
                onClick = { pickFromLibrary = true },
                testTag = "action_food_pick_library",
                add = true,
            )
            if (pickFromLibrary) {
                FoodPickerDialog(
                    ui = fridgeFoodBuckets,
                    selected = "",
                    onPick = { name -> onAddFood(name); pickFromLibrary = false },
                    onDismiss = { pickFromLibrary = false },
                )
            }
        }
    }
    FoodChoiceRow(
        "",
        listOf(
            FoodMeals.MORNING to R.string.food_meal_morning,
            FoodMeals.NOON to R.string.food_meal_noon,
            FoodMeals.AFTERNOON to R.string.food_meal_afternoon,
            FoodMeals.EVENING to R.string.food_meal_evening,
            "" to R.string.food_meal_none,
        ),
        meal, onMealChanged, "chip_food_meal",
    )
    FoodChoiceRow(
        "",
        listOf(
            FoodAcceptance.ALL to R.string.food_acceptance_all,
            FoodAcceptance.SOME to R.string.food_acceptance_some,
            FoodAcceptance.TASTE to R.string.food_acceptance_taste,
            FoodAcceptance.REFUSED to R.string.food_acceptance_refused,
        ),
        acceptance, onAcceptanceChanged, "chip_food_acceptance",
    )
    FoodChoiceRow(
        stringResource(R.string.food_level_title),
        listOf(
            FoodComfort.FINE to R.string.food_comfort_fine,
            FoodComfort.UNEASY to R.string.food_comfort_uneasy,
        ),
        comfort, onComfortChanged, "chip_food_comfort",
    )
    NoteLine(value = note, onValueChange = onNoteChange, placeholder = stringResource(R.string.food_note_hint))
    PhotoLine(photoPath, onPickPhoto, onRemovePhoto)
}

/** One single-choice chip row; tapping the picked chip again clears it to "". */
@Composable
private fun FoodChoiceRow(
    label: String,
    options: List<Pair<String, Int>>,
    selected: String,
    onSelect: (String) -> Unit,
    tagPrefix: String,
) {
    LinedField(label = label) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            options.forEach { (key, res) ->
                SketchChip(
                    text = stringResource(res),
                    selected = key == selected,
                    onClick = { onSelect(if (key == selected) "" else key) },
                    testTag = "${tagPrefix}_$key",
                )
            }
        }
    }
}
