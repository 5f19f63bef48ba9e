/*
 * Bundles every value the record form needs into one object that can stand in for a composable
 * lambda, then renders RecordFormPhotoContent beneath a CompositionLocal derived from membership.
 * The plain values are snapshots taken when the object is built. The MutableState, MutableIntState
 * and MutableLongState holders are shared references owned by the caller, so edits made inside the
 * content write straight back to the caller's state. The two membership flags feed both the
 * derived local and the content's own parameters, so both views of membership come from the same
 * inputs. Nothing here keeps state of its own; it only forwards.
 */
package com.cyvador.bubbook.ui.record

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.inventory.HouseholdSupplyItemEntity
import com.cyvador.bubbook.data.inventory.MilkInventoryLotEntity
import com.cyvador.bubbook.data.membership.MembershipAccess
import com.cyvador.bubbook.data.traces.BottleRecordData
import com.cyvador.bubbook.ui.feed.FeedTimerState
import com.cyvador.bubbook.ui.sleep.SleepTimerState
import com.cyvador.bubbook.ui.walk.WalkTimerState

/**
 * 注入「附件需要会员」的 CompositionLocal（不能附加照片时为 true），再渲染表单内容。
 */
private class RecordFormPhotoLocals(
    val isMember: Boolean,
    val babyOnMemberPlan: Boolean,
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
    val traceId: String,
    val pickImage: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    val photoPath: MutableState<String?>,
    val savedLeftSeconds: MutableIntState,
    val savedRightSeconds: MutableIntState,
    val breastAutoFillMode: MutableState<BreastAutoFillMode?>,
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
    val sleepPosition: MutableState<String?>,
    val walkSeconds: Int,
    val walkDetached: Boolean,
    val walkToggle: () -> Unit,
    val context: Context,
    val timerState: State<FeedTimerState?>,
    val previousBreastLastSide: MutableState<String>,
    val startTimeMillis: MutableLongState,
    val pendingEditResume: MutableState<(() -> Unit)?>,
    val editMinutesSide: MutableState<FeedSide?>,
    val timePickerTarget: MutableState<String?>,
    val timerBindingReady: MutableState<Boolean>,
    val baby: MutableState<BabyEntity?>,
    val showPhotoPaywall: MutableState<Boolean>,
    val bottleHistory: MutableState<Map<String, BottleRecordData>>,
    val timeMillis: MutableLongState,
    val sleepTimerState: State<SleepTimerState?>,
    val editDurationType: MutableState<String?>,
    val navController: NavHostController,
    val walkTimerState: State<WalkTimerState?>,
    val formReady: MutableState<Boolean>,
) : @Composable () -> Unit {
    // Every property is a val, so each recomposition forwards the same captured references. Fresh
    // values appear only through reads of the state holders inside the content, and changing a
    // plain field such as type needs a new RecordFormPhotoLocals instance.
    @Composable
    override fun invoke() {
        // The flag is the negation of canAttachPhoto. When that call returns false for the given
        // isMember and babyOnMemberPlan pair, hideRecordPhoto is true and the photo area is
        // treated as needing membership; when it returns true, the local gets false.
        val hideRecordPhoto = !MembershipAccess.canAttachPhoto(isMember, babyOnMemberPlan)
        // The provided value reaches only composables called inside this block, meaning
        // RecordFormPhotoContent and its descendants; code outside it reads whatever default
        // LocalPhotoNeedsMembership declares.
        CompositionLocalProvider(
            LocalPhotoNeedsMembership provides hideRecordPhoto,
        ) {
            // Every argument is passed by name because many share a type: leftSeconds and
            // rightSeconds are both Int, and several MutableLongState times sit side by side, so a
            // positional slip would compile and silently swap values. isMember and
            // babyOnMemberPlan are passed alongside the local, giving the content the raw flags as
            // well as the derived one.
            RecordFormPhotoContent(
                type = type,
                leftSeconds = leftSeconds,
                rightSeconds = rightSeconds,
                breastDetached = breastDetached,
                isEdit = isEdit,
                marks = marks,
                editResumeConfirmed = editResumeConfirmed,
                endTimeMillis = endTimeMillis,
                breastToggle = breastToggle,
                lastSide = lastSide,
                note = note,
                viewModel = viewModel,
                traceId = traceId,
                isMember = isMember,
                babyOnMemberPlan = babyOnMemberPlan,
                pickImage = pickImage,
                photoPath = photoPath,
                savedLeftSeconds = savedLeftSeconds,
                savedRightSeconds = savedRightSeconds,
                breastAutoFillMode = breastAutoFillMode,
                bottle = bottle,
                showLotPicker = showLotPicker,
                visibleLots = visibleLots,
                showFormulaPicker = showFormulaPicker,
                visibleSupplies = visibleSupplies,
                supply = supply,
                formulaChoices = formulaChoices,
                bottleAmountTouched = bottleAmountTouched,
                diaper = diaper,
                shownDiapers = shownDiapers,
                diaperSizeKeys = diaperSizeKeys,
                care = care,
                sleepSeconds = sleepSeconds,
                sleepDetached = sleepDetached,
                sleepToggle = sleepToggle,
                sleepPosition = sleepPosition,
                walkSeconds = walkSeconds,
                walkDetached = walkDetached,
                walkToggle = walkToggle,
                context = context,
                timerState = timerState,
                previousBreastLastSide = previousBreastLastSide,
                startTimeMillis = startTimeMillis,
                pendingEditResume = pendingEditResume,
                editMinutesSide = editMinutesSide,
                timePickerTarget = timePickerTarget,
                timerBindingReady = timerBindingReady,
                baby = baby,
                showPhotoPaywall = showPhotoPaywall,
                bottleHistory = bottleHistory,
                timeMillis = timeMillis,
                sleepTimerState = sleepTimerState,
                editDurationType = editDurationType,
                navController = navController,
                walkTimerState = walkTimerState,
                formReady = formReady,
            )
        }
    }
}
