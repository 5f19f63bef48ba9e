/*
 * Holds everything the record form content captures: drafts, Compose state holders, the image
 * picker launcher, timer states and navigation. Its private companion holds handlers that write
 * straight into the bottle, supply and care drafts they receive as arguments. The bottle handlers
 * keep two things consistent: lot and supply selections match the active preset, and preparedMl
 * stays tied to amountMl through preparedFollowsAmount. The medicine handlers all check careReady
 * first and ignore input until it is true.
 */
package com.cyvador.bubbook.ui.record

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.inventory.HouseholdSupplyItemEntity
import com.cyvador.bubbook.data.inventory.MilkInventoryLotEntity
import com.cyvador.bubbook.data.traces.BottleRecordData
import com.cyvador.bubbook.ui.feed.FeedTimerState
import com.cyvador.bubbook.ui.food.FoodLibraryUi
import com.cyvador.bubbook.ui.sleep.SleepTimerState
import com.cyvador.bubbook.ui.walk.WalkTimerState

/**
 * Content lambda of the record form screen: the state it captures and the
 * handlers for bottle, medicine and food-library state changes.
 */
internal class RecordFormScreenLambda(
    val type: String,
    val leftSeconds: Int,
    val rightSeconds: Int,
    val breastDetached: Boolean,
    val isEdit: Boolean,
    val marks: PaperMarks,
    val editResumeConfirmed: MutableState<Boolean>,
    val endTimeMillis: MutableLongState,
    val breastToggle: (FeedSide) -> Unit,
    val lastSide: MutableState<String>,
    val note: MutableState<String>,
    val viewModel: RecordFormViewModel,
    val traceId: String?,
    val isMember: Boolean,
    val babyOnMemberPlan: Boolean,
    val pickImage: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    val photoPath: MutableState<String?>,
    val savedLeftSeconds: MutableIntState,
    val savedRightSeconds: MutableIntState,
    val breastAutoFillMode: MutableState<BreastAutoFillMode>,
    val bottle: BottleDraft,
    val showLotPicker: Boolean,
    val visibleLots: List<MilkInventoryLotEntity>,
    val showFormulaPicker: Boolean,
    val visibleSupplies: List<HouseholdSupplyItemEntity>,
    val supply: SupplyDraft,
    val formulaChoices: List<HouseholdSupplyItemEntity>,
    val bottleAmountTouched: MutableState<Boolean>,
    val diaper: DiaperDraft,
    val shownDiapers: List<HouseholdSupplyItemEntity>,
    val diaperSizeKeys: List<String>,
    val care: CareDraft,
    val sleepSeconds: Int,
    val sleepDetached: Boolean,
    val sleepToggle: () -> Unit,
    val sleepPosition: MutableState<String>,
    val walkSeconds: Int,
    val walkDetached: Boolean,
    val walkToggle: () -> Unit,
    val context: Context,
    val timerState: State<FeedTimerState>,
    val previousBreastLastSide: MutableState<String>,
    val startTimeMillis: MutableLongState,
    val pendingEditResume: MutableState<(() -> Unit)?>,
    val editMinutesSide: MutableState<FeedSide>,
    val timePickerTarget: MutableState<String>,
    val timerBindingReady: MutableState<Boolean>,
    val baby: MutableState<BabyEntity?>,
    val showPhotoPaywall: MutableState<Boolean>,
    val bottleHistory: MutableState<Map<String, BottleRecordData>>,
    val timeMillis: MutableLongState,
    val sleepTimerState: State<SleepTimerState>,
    val editDurationType: MutableState<String>,
    val navController: NavHostController,
    val walkTimerState: State<WalkTimerState>,
    val formReady: MutableState<Boolean>,
) {
    // Being private, these handlers can only be reached from inside this class.
    private companion object {
        /**
         * Unwraps the current FoodLibraryUi, so callers read State.value in one place.
         */
        private fun foodLibrary(value: State<FoodLibraryUi>): FoodLibraryUi = value.value

        private fun onCustomBottleSelected(
            bottle: BottleDraft,
            supply: SupplyDraft,
            isEdit: Boolean,
            editResumeConfirmed: MutableState<Boolean>,
            pendingEditResume: MutableState<(() -> Unit)?>,
        ) {
            // The prefill runs only on the switch into custom, with no preset passed, so tapping
            // custom again while it is already selected does not prefill again.
            if (!bottle.customSelected) prefillSwitchedBottle(isEdit, bottle, editResumeConfirmed, pendingEditResume, null)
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
        private fun onBottlePresetChanged(
            bottle: BottleDraft,
            supply: SupplyDraft,
            isEdit: Boolean,
            editResumeConfirmed: MutableState<Boolean>,
            pendingEditResume: MutableState<(() -> Unit)?>,
            next: String,
        ) {
            val previous = bottle.bottlePreset
            val leftCustom = bottle.customSelected
            // The prefill is skipped only when the same preset is picked again outside custom. For
            // example, going from "奶粉" to "奶粉" with customSelected false does not prefill.
            if (leftCustom || previous != next) {
                prefillSwitchedBottle(isEdit, bottle, editResumeConfirmed, pendingEditResume, next)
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

        private fun onBottleAmountChanged(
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

        private fun onMedicineNameChanged(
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
            care.showMedicineUnit(if (orphanPinned) care.medicineRecordUnit else catalogMedicineUnit(care.medicineUnits, trimmed))
        }

        private fun onMedicineAddClick(care: CareDraft, careReady: MutableState<Boolean>) {
            // Opens the medicine add flow only once care is ready.
            if (careReady.value) care.addCareKind = "medicine"
        }

        /**
         * Stores the name typed in edit mode as is, without the trimming or unit lookup used for a
         * new entry.
         */
        private fun onEditMedicineNameChanged(care: CareDraft, careReady: MutableState<Boolean>, value: String) {
            if (careReady.value) care.editMedicineName = value
        }

        /**
         * Stores the raw amount. Clamping and snapping happen only when a unit is confirmed.
         */
        private fun onMedicineAmountChanged(care: CareDraft, careReady: MutableState<Boolean>, value: Double) {
            if (careReady.value) care.medicineAmount = value
        }

        /**
         * Records that the user touched the amount in edit mode.
         */
        private fun onEditMedicineAmountTouched(care: CareDraft, careReady: MutableState<Boolean>) {
            if (careReady.value) care.editMedicineAmount = true
        }

        private fun onMedicineUnitConfirmed(care: CareDraft, careReady: MutableState<Boolean>) {
            if (!careReady.value) return
            // With no base unit there is nothing to confirm, so the draft is left unchanged.
            val unit = care.medicineBaseUnit() ?: return
            // 按需单位不落定单位和剂量。
            if (TonicUnits.isAsNeeded(unit)) return
            care.medicineUnit = unit
            // 剂量夹在该单位的区间内，再按单位步进取整。
            care.medicineAmount = care.medicineAmount.coerceIn(amountFloor(unit), amountCeiling(unit))
                .snapTonicAmount(unit)
        }
    }
}
