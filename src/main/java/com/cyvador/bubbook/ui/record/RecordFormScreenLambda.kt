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
}
