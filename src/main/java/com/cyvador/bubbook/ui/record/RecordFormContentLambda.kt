package com.cyvador.bubbook.ui.record

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.Composer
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
import com.cyvador.bubbook.ui.sleep.SleepTimerState
import com.cyvador.bubbook.ui.walk.WalkTimerState

// Composable content lambda of the record form screen, holding the values it
// captures from the enclosing RecordFormScreen function.
internal class RecordFormContentLambda(
    private val type: String,
    private val leftSeconds: Int,
    private val rightSeconds: Int,
    private val breastDetached: Boolean,
    private val isEdit: Boolean,
    private val marks: PaperMarks,
    private val editResumeConfirmed: MutableState<Boolean>,
    private val endTimeMillis: MutableLongState,
    private val breastToggle: (FeedSide) -> Unit,
    private val lastSide: MutableState<String>,
    private val note: MutableState<String>,
    private val viewModel: RecordFormViewModel,
    private val traceId: String,
    private val isMember: Boolean,
    private val babyOnMemberPlan: Boolean,
    private val pickImage: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val photoPath: MutableState<String?>,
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
    private val sleepPosition: MutableState<String?>,
    private val walkSeconds: Int,
    private val walkDetached: Boolean,
    private val walkToggle: () -> Unit,
    private val context: Context,
    private val timerState: State<FeedTimerState>,
    private val previousBreastLastSide: MutableState<String?>,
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
) : (Composer, Int) -> Unit {
}
