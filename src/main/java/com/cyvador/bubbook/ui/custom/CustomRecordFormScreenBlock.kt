/*
 * Renders the body of a custom record form screen by gathering all of its inputs and state holders
 * into one object whose Content extension draws inside a Column. The class reads only the plain
 * values itself. The MutableState, MutableLongState and State holders pass unchanged to
 * CustomRecordFormScreenBody, so the caller and the body share the same state objects. Whether the
 * form appears depends on the ready flag and the type row. Photo gating is decided here before the
 * body is composed.
 */
package com.cyvador.bubbook.ui.custom

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity
import com.cyvador.bubbook.data.membership.MembershipAccess
import com.cyvador.bubbook.ui.record.localPhotoNeedsMembership
import com.cyvador.bubbook.ui.theme.AppPalette
import java.util.UUID

/** Paper content: the form once the type row is ready, otherwise only the locked notice, if any. */
private class CustomRecordFormScreenBlock(
    private val row: CustomRecordTypeEntity?,
    private val isMember: Boolean,
    private val babyOnMemberPlan: Boolean,
    private val lockedMessage: String?,
    private val palette: AppPalette,
    private val ready: MutableState<Boolean>,
    private val locked: Boolean,
    private val measure: String,
    private val seconds: Int,
    private val liveTimer: Boolean,
    private val isEdit: Boolean,
    private val context: Context,
    private val traceId: String,
    private val notifPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val timerStartMillis: Long,
    private val timerEndMillis: Long,
    private val pickImage: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val snapIcon: MutableState<String>,
    private val snapColor: MutableState<String>,
    private val timer: State<CustomTimerState>,
    private val snapTypeId: MutableState<String>,
    private val pendingStart: MutableState<(() -> Unit)?>,
    private val busy: MutableState<String?>,
    private val timeMillis: MutableLongState,
    private val babyId: MutableState<UUID?>,
    private val snapName: MutableState<String>,
    private val explainNotification: MutableState<Boolean>,
    private val showOverlayPermissionDialog: MutableState<Boolean>,
    private val editMinutes: MutableState<Boolean>,
    private val picker: MutableState<String?>,
    private val amountText: MutableState<String>,
    private val selectedTag: MutableState<String>,
    private val note: MutableState<String>,
    private val photoPath: MutableState<String?>,
    private val showPhotoPaywall: MutableState<Boolean>,
) {
    // Because Content is an extension on ColumnScope, it can only be called inside a Column's
    // content lambda, and everything it emits stacks vertically in that column.
    @Composable
    fun ColumnScope.Content() {
        // Both conditions gate the form, so a ready flag of true with a null row still shows only
        // the notice. Reading ready.value here makes this composable recompose when the flag
        // changes. Past this check, row is non-null for the rest of the method.
        if (!ready.value || row == null) {
            // Until the form can be shown, only the locked notice is rendered.
            lockedMessage?.let { msg ->
                Text(
                    text = msg,
                    color = palette.ink2,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(bottom = 12.dp),
                )
            }
            // The early return ends this composition pass, so when lockedMessage is null nothing
            // at all is emitted.
            return
        }

        // The provided value is the inverse of canAttachPhoto, so it reads true when a photo needs
        // membership. For example, if canAttachPhoto(isMember, babyOnMemberPlan) returns false,
        // the body and everything it composes see true. Only composables inside this block see the
        // value.
        CompositionLocalProvider(
            localPhotoNeedsMembership provides
                !MembershipAccess.canAttachPhoto(isMember, babyOnMemberPlan),
        ) {
            // Every constructor value is forwarded by name, including the state holders, so writes
            // made by the body land in the same objects the caller supplied. isMember and
            // babyOnMemberPlan are passed directly as well as through the provided local.
            CustomRecordFormScreenBody(
                locked = locked,
                lockedMessage = lockedMessage,
                measure = measure,
                seconds = seconds,
                liveTimer = liveTimer,
                isEdit = isEdit,
                context = context,
                traceId = traceId,
                notifPermissionLauncher = notifPermissionLauncher,
                timerStartMillis = timerStartMillis,
                timerEndMillis = timerEndMillis,
                row = row,
                isMember = isMember,
                babyOnMemberPlan = babyOnMemberPlan,
                pickImage = pickImage,
                snapIcon = snapIcon,
                snapColor = snapColor,
                timer = timer,
                snapTypeId = snapTypeId,
                pendingStart = pendingStart,
                busy = busy,
                timeMillis = timeMillis,
                babyId = babyId,
                snapName = snapName,
                explainNotification = explainNotification,
                showOverlayPermissionDialog = showOverlayPermissionDialog,
                editMinutes = editMinutes,
                picker = picker,
                amountText = amountText,
                selectedTag = selectedTag,
                note = note,
                photoPath = photoPath,
                showPhotoPaywall = showPhotoPaywall,
            )
        }
    }
}
