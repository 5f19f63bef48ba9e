/*
 * Reads the form's shared states during composition, derives display values and click callbacks
 * from them, and hands everything to CustomRecordBody. Reading each state's value here makes this
 * composable recompose when that state changes. Most callbacks write back into those same
 * MutableState holders. The picker callbacks, tag and note edits, photo actions and timer start
 * all test locked before acting, so a locked form renders but does not change.
 */
package com.cyvador.bubbook.ui.custom

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity

import java.util.UUID

/** Body content of the custom record form; every edit is ignored while [locked]. */
internal class CustomRecordFormScreenLambda11_1(
    private val locked: Boolean,
    private val lockedMessage: String,
    private val measure: String,
    private val seconds: Int,
    private val liveTimer: Boolean,
    private val isEdit: Boolean,
    private val context: Context,
    private val traceId: String,
    private val notifPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val timerStartMillis: Long,
    private val timerEndMillis: Long,
    private val row: CustomRecordTypeEntity,
    private val isMember: Boolean,
    private val babyOnMemberPlan: Boolean,
    private val pickImage: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val snapIcon: MutableState<String>,
    private val snapColor: MutableState<String>,
    private val timer: State<CustomTimerState>,
    private val snapTypeId: MutableState<String>,
    private val pendingStart: MutableState<() -> Unit>,
    private val busy: MutableState<String>,
    private val timeMillis: MutableLongState,
    private val babyId: MutableState<UUID>,
    private val snapName: MutableState<String>,
    private val explainNotification: MutableState<Boolean>,
    private val showOverlayPermissionDialog: MutableState<Boolean>,
    private val editMinutes: MutableState<Boolean>,
    private val picker: MutableState<String>,
    private val amountText: MutableState<String>,
    private val selectedTag: MutableState<String?>,
    private val note: MutableState<String>,
    private val photoPath: MutableState<String>,
    private val showPhotoPaywall: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        // Only the exact string "timer" selects the timer layout; "number" and every other value
        // get the non-timer layout.
        val isTimer = measure == "timer"

        // A blank key such as "" or "  " falls back to "star".
        val icon = snapIcon.value.ifBlank { "star" }

        val color = snapColor.value

        val secondsForUi = seconds

        // Both timer flags are false whenever liveTimer is false, whatever the timer state holds.
        val timerRunning =
            liveTimer && timer.value.running

        val timerStarted =
            liveTimer && timer.value.started

        // Only the plain parameters are keys; the MutableState holders are read at call time, so
        // new values reach the callback without rebuilding it.
        val startTimerCb =
            remember(locked, liveTimer, isEdit, context, traceId, notifPermissionLauncher) {
                {
                    customRecordFormScreenBeginCustomTimer(
                        locked,
                        liveTimer,
                        isEdit,
                        context,
                        traceId,
                        notifPermissionLauncher,
                        snapTypeId,
                        pendingStart,
                        busy,
                        timeMillis,
                        babyId,
                        snapName,
                        snapIcon,
                        snapColor,
                        explainNotification,
                        showOverlayPermissionDialog,
                    )
                }
            }

        // The picker callbacks are keyed on locked, so a change in lock rebuilds them with the new
        // check.
        val pickSeriesMinutesCb =
            remember(locked) { { if (!locked) editMinutes.value = true } }

        val seriesStartMillis = timerStartMillis

        val seriesEndMillis = timerEndMillis

        val pickSeriesStartCb =
            remember(locked) { { if (!locked) picker.value = "start" } }

        val pickSeriesEndCb =
            remember(locked) { { if (!locked) picker.value = "end" } }

        // Reading longValue here subscribes this composable to changes of the log time.
        val logTimeMillis = timeMillis.longValue

        val pickLogTimeCb =
            remember(locked) { { if (!locked) picker.value = "time" } }

        val isNumber = measure == "number"

        // An editable number record needs the type's number title.
        val numberTitle = if (measure == "number" && !locked) {
            row.numberTitle ?: error("数值类型缺少标题")
        } else {
            null
        }

        // A null unit is passed on as an empty string.
        val numberUnit = row.numberUnit.orEmpty()

        val amountTextValue = amountText.value

        // Stores the new text and returns it unchanged; it needs no keys because it only touches
        // amountText.
        val onAmountChangeCb =
            remember { { it: String -> amountText.value = it; it } }

        // Finishing the amount entry has no effect here.
        val onAmountDoneCb =
            remember { { _: String -> } }

        val tagTitle = row.tagTitle

        // The options are rebuilt from row on every recomposition.
        val tagOptions = row.tagOptions()

        val selectedTagValue = selectedTag.value

        val onTagSelectCb =
            remember(locked) { { s: String? -> if (!locked) selectedTag.value = s } }

        val noteText = note.value

        val onNoteChangeCb =
            remember(locked) { { it: String -> if (!locked) note.value = it } }

        val photoUri = photoPath.value

        val onPickPhotoCb =
            remember(locked, isMember, babyOnMemberPlan, pickImage) {
                { if (!locked) customRecordFormScreenPickPhoto(isMember, babyOnMemberPlan, pickImage, showPhotoPaywall) }
            }

        val onClearPhotoCb =
            remember(locked) { { if (!locked) photoPath.value = "" } }

        CustomRecordBody(
            locked = locked,
            lockedMessage = lockedMessage,
            isTimer = isTimer,
            iconKey = icon,
            iconColorArgb = color,
            seconds = secondsForUi,
            timerRunning = timerRunning,
            timerStarted = timerStarted,
            onStartTimer = startTimerCb,
            onPickSeriesMinutes = pickSeriesMinutesCb,
            seriesStartMillis = seriesStartMillis,
            seriesEndMillis = seriesEndMillis,
            onPickSeriesStart = pickSeriesStartCb,
            onPickSeriesEnd = pickSeriesEndCb,
            timeMillis = logTimeMillis,
            onPickTime = pickLogTimeCb,
            isNumber = isNumber,
            numberTitle = numberTitle,
            numberUnit = numberUnit,
            amountText = amountTextValue,
            onAmountChange = onAmountChangeCb,
            onAmountDone = onAmountDoneCb,
            tagTitle = tagTitle,
            tagOptions = tagOptions,
            selectedTag = selectedTagValue,
            onTagSelect = onTagSelectCb,
            showNote = true,
            note = noteText,
            onNoteChange = onNoteChangeCb,
            photoUri = photoUri,
            onPickPhoto = onPickPhotoCb,
            onClearPhoto = onClearPhotoCb,
        )
    }
}
