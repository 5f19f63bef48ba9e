/*
 * Drives the soothe sound sheet through its pick, record and name steps by switching on a shared
 * phase state, with UI callbacks routed to helpers that change the same hoisted state objects.
 * Picking sends tracks to SoothePlayer. Recording checks the microphone permission, starts the
 * recorder into a new file and ticks the elapsed time. Stopping moves to naming with the captured
 * file, and saving imports it through the repository, goes back to pick and plays the take. The
 * pending file slot links the steps: beginRecord fills it, finishRecording reads it, and
 * discardCapture or a successful save empties it, so beginRecord must run before either of the
 * others.
 */
package com.cyvador.bubbook.ui.soothe

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.datastore.sootheRecordingTrackId
import com.cyvador.bubbook.data.membership.MembershipAccess
import com.cyvador.bubbook.data.soothe.SootheRecordingEntity
import com.cyvador.bubbook.data.soothe.SootheRecordingRepository
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Body of the soothe sound sheet: shows the pick, record or name step depending on [phaseState].
 * [pendingFile] is a one-slot holder for the file currently being recorded.
 */
@Composable
internal fun SootheSheetContent(
    babyId: UUID?,
    recordings: List<SootheRecordingEntity>,
    canMix: Boolean,
    context: Context,
    isMember: Boolean,
    babyOnMemberPlan: Boolean,
    app: Application,
    recorder: SootheRecorder,
    scope: CoroutineScope,
    pendingFile: Array<File?>,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    repo: SootheRecordingRepository,
    phaseState: MutableState<SootheSheetPhase>,
    soothe: State<SootheState>,
    sheetErrorState: MutableState<String?>,
    mixNoticeState: MutableState<String?>,
    pickingSecondState: MutableState<Boolean>,
    showMembershipPaywallState: MutableState<Boolean>,
    pendingRenameState: MutableState<SootheRecordingEntity?>,
    pendingDeleteState: MutableState<SootheRecordingEntity?>,
    elapsedMsState: MutableLongState,
    capturedState: MutableState<SootheRecordedFile?>,
    nameDraftState: MutableState<String>,
    explainMicState: MutableState<Boolean>,
) {
    // These delegated locals read and write through the hoisted state holders, so an assignment
    // here is seen by the helper functions that receive the same MutableState objects.
    val sootheState by soothe
    var phase by phaseState
    var pickingSecond by pickingSecondState
    val elapsedMs by elapsedMsState
    var captured by capturedState
    var nameDraft by nameDraftState
    var showMembershipPaywall by showMembershipPaywallState
    var sheetError by sheetErrorState
    var mixNotice by mixNoticeState
    var pendingRename by pendingRenameState
    var pendingDelete by pendingDeleteState

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
    ) {
        // Only one step is composed at a time, and each helper moves between steps by writing
        // phaseState.
        when (phase) {
            SootheSheetPhase.Pick -> {
                SootheSheetPick(
                    babyId = babyId,
                    recordings = recordings,
                    state = sootheState,
                    recordError = sheetError,
                    mixFullText = mixNotice,
                    isMember = canMix,
                    mixEnabled = pickingSecond,
                    onLayer = {
                        if (!canMix) {
                            // Without mix rights, trying to add a second track opens the paywall
                            // instead of entering second-pick mode.
                            showMembershipPaywall = true
                        } else {
                            pickingSecond = true
                            mixNotice = null
                        }
                    },
                    onCancelSlot = { pickingSecond = false },
                    onPickPreset = { id ->
                        pickTrack(
                            context,
                            pickingSecondState,
                            mixNoticeState,
                            canMix,
                            id,
                            localPath = null,
                            label = null,
                        )
                    },
                    onPickRecording = { rec ->
                        pickTrack(
                            context,
                            pickingSecondState,
                            mixNoticeState,
                            canMix,
                            sootheRecordingTrackId(rec.id),
                            localPath = rec.localPath.ifBlank { null },
                            label = rec.name,
                        )
                    },
                    onApplyMix = { preset ->
                        if (!canMix) {
                            showMembershipPaywall = true
                        } else {
                            // The preset is applied before playSootheIfIdle is called, and
                            // second-pick mode, the mix notice and the sheet error are all cleared
                            // together.
                            SoothePlayer.applyPreset(preset)
                            playSootheIfIdle()
                            pickingSecond = false
                            mixNotice = null
                            sheetError = null
                        }
                    },
                    onRemoveTrack = { id -> removeFromMix(canMix, pickingSecondState, mixNoticeState, id) },
                    onPrimaryVolume = { SoothePlayer.setPrimaryVolume(it) },
                    onMixVolume = { SoothePlayer.setMixVolume(it) },
                    onRename = { pendingRename = it },
                    onDelete = { pendingDelete = it },
                    showChangeBadge = babyId != null && !MembershipAccess.canRecordSoothe(isMember, babyOnMemberPlan),
                    onRecord = {
                        when {
                            // The checks run in order: no baby, then membership, then the count
                            // limit. A non-member who already has five recordings therefore sees
                            // the paywall, not the limit message.
                            babyId == null -> sheetError = context.getString(R.string.common_create_baby_first)
                            !MembershipAccess.canRecordSoothe(isMember, babyOnMemberPlan) ->
                                showMembershipPaywall = true

                            // With five saved recordings, size >= 5 holds and only the error is
                            // set. With four, a fifth recording may start.
                            recordings.size >= 5 ->
                                sheetError =
                                    context.getString(R.string.soothe_max_recordings, 5)

                            else -> beginRecord(
                                context,
                                app,
                                babyId,
                                recordings,
                                recorder,
                                permissionLauncher,
                                phaseState,
                                elapsedMsState,
                                sheetErrorState,
                                scope,
                                pendingFile,
                                capturedState,
                                nameDraftState,
                                explainMicState,
                            )
                        }
                    },
                )
            }
            // While this step is shown, the ticker launched in beginRecord keeps elapsedMs
            // current.
            SootheSheetPhase.Record -> {
                SootheSheetRecord(
                    ms = elapsedMs,
                    onStop = {
                        finishRecording(
                            scope,
                            pendingFile,
                            context,
                            recorder,
                            elapsedMsState,
                            phaseState,
                            capturedState,
                            nameDraftState,
                            sheetErrorState,
                        )
                    },
                    onCancel = {
                        discardCapture(pendingFile, recorder, capturedState, phaseState, elapsedMsState)
                    },
                )
            }
            // Both cancel paths go through discardCapture, so the recorded file is deleted if the
            // user backs out here.
            SootheSheetPhase.Name -> {
                SootheSheetName(
                    name = nameDraft,
                    errorText = sheetError,
                    onNameChange = { nameDraft = it },
                    onDiscard = {
                        discardCapture(pendingFile, recorder, capturedState, phaseState, elapsedMsState)
                    },
                    onSave = {
                        val c = captured ?: return@SootheSheetName
                        val bid = babyId
                        if (bid == null) {
                            // The captured file stays in place, so Save can be retried once a baby
                            // exists.
                            sheetError = context.getString(R.string.common_create_baby_first)
                            return@SootheSheetName
                        }
                        // Stores the take, clears the capture and plays it; a failure leaves the
                        // name step as it was, with the save-failed message, so Save can be retried.
                        scope.launch {
                            SootheSaveRecording(
                                c, pendingFile, context, repo, bid, nameDraftState, capturedState,
                                pickingSecondState, phaseState, sheetErrorState,
                            )
                        }
                    },
                )
            }
        }
    }
}

/**
 * In second-pick mode, the id is added to the mix as a secondary track and the mode ends.
 * Otherwise it replaces the primary track and playSootheIfIdle is called. Only
 * IllegalArgumentException from the player becomes a mix notice; any other exception passes to the
 * caller.
 */
private fun pickTrack(
    context: Context,
    pickingSecond: MutableState<Boolean>,
    mixNotice: MutableState<String?>,
    canMix: Boolean,
    id: String,
    localPath: String?,
    label: String?,
) {
    try {
        if (pickingSecond.value) {
            // This guard makes a second-track pick do nothing at all when mixing is not allowed,
            // and it leaves second-pick mode set.
            if (!canMix) return
            SoothePlayer.setMixTrack(id, localPath, label)
            pickingSecond.value = false
            mixNotice.value = null
        } else {
            SoothePlayer.setTrack(id, localPath, label)
            playSootheIfIdle()
            mixNotice.value = null
        }
    } catch (e: IllegalArgumentException) {
        // The failed pick leaves pickingSecond as it was, so the user can choose another track.
        mixNotice.value = context.getString(R.string.soothe_error_add_failed)
    }
}

/**
 * Without mix rights this does nothing; otherwise it removes the track and leaves second-pick
 * mode.
 */
private fun removeFromMix(
    canMix: Boolean,
    pickingSecond: MutableState<Boolean>,
    mixNotice: MutableState<String?>,
    id: String,
) {
    if (!canMix) return
    SoothePlayer.removeTrack(id)
    pickingSecond.value = false
    mixNotice.value = null
}

private fun beginRecord(
    context: Context,
    app: Application,
    babyId: UUID,
    recordings: List<SootheRecordingEntity>,
    recorder: SootheRecorder,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    phase: MutableState<SootheSheetPhase>,
    elapsedMs: MutableLongState,
    sheetError: MutableState<String?>,
    scope: CoroutineScope,
    pendingFile: Array<File?>,
    captured: MutableState<SootheRecordedFile?>,
    nameDraft: MutableState<String>,
    explainMic: MutableState<Boolean>,
) {
    // If RECORD_AUDIO is not granted, only the permission request is launched. The function
    // returns before touching any state or creating a file.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    explainMic.value = false
    sheetError.value = null
    // Recordings go in a subfolder of the app's files directory. mkdirs may return false when the
    // folder already exists, and that result is ignored.
    val dir = File(app.filesDir, "soothe_pocket")
    dir.mkdirs()
    // A random UUID name keeps each new recording from overwriting an earlier file.
    val f = File(dir, "${UUID.randomUUID()}.m4a")
    // The slot is filled before start so that finishRecording and discardCapture can find the
    // file, and it is emptied again if start fails.
    pendingFile[0] = f
    captured.value = null
    nameDraft.value = ""
    runCatching { recorder.start(f) { finishRecording(scope, pendingFile, context, recorder, elapsedMs, phase, captured, nameDraft, sheetError) } }
        .onSuccess {
            elapsedMs.longValue = 0L
            phase.value = SootheSheetPhase.Record
            // Timing starts here, after the recorder has started and the phase has switched.
            val start = System.currentTimeMillis()
            // Keeps the elapsed time up to date while the record step is shown.
            scope.launch {
                // The loop ends on the first check after the phase leaves Record. Because it ticks
                // every 200 ms, elapsedMs can lag real time: stopping at 3150 ms after start may
                // still read 3000 ms.
                while (phase.value == SootheSheetPhase.Record) {
                    elapsedMs.longValue = System.currentTimeMillis() - start
                    delay(200)
                }
            }
        }
        .onFailure {
            // On failure the phase stays Pick and the error appears in the pick step.
            pendingFile[0] = null
            sheetError.value = context.getString(R.string.copy_couldn_t_record)
        }
}

/**
 * The recorder is stopped inside a coroutine. The phase stays Record until that coroutine runs, so
 * the ticker may update elapsedMs once more before the duration is read.
 */
private fun finishRecording(
    scope: CoroutineScope,
    pendingFile: Array<File?>,
    context: Context,
    recorder: SootheRecorder,
    elapsedMs: MutableLongState,
    phase: MutableState<SootheSheetPhase>,
    captured: MutableState<SootheRecordedFile?>,
    nameDraft: MutableState<String>,
    sheetError: MutableState<String?>,
) {
    scope.launch {
        // A take the recorder rejects (too short, unreadable) is deleted by stop(): report it as an empty slot.
        runCatching { recorder.stop() }.onFailure { pendingFile[0] = null }
        val f = pendingFile[0]
        // An empty slot means no recording was started into a known file, so the sheet returns to
        // pick with the record-failed error.
        if (f == null) {
            sheetError.value = context.getString(R.string.copy_couldn_t_record)
            phase.value = SootheSheetPhase.Pick
            return@launch
        }
        // The stored duration is the last ticked elapsedMs value, not a length measured from the
        // file.
        captured.value = SootheRecordedFile(f, elapsedMs.longValue, f.length())
        nameDraft.value = ""
        phase.value = SootheSheetPhase.Name
    }
}

/**
 * This runs synchronously, unlike finishRecording. It stops the recorder, deletes the pending file
 * if there is one and resets to the pick step. Both the record and name steps use it to cancel.
 */
private fun discardCapture(
    pendingFile: Array<File?>,
    recorder: SootheRecorder,
    captured: MutableState<SootheRecordedFile?>,
    phase: MutableState<SootheSheetPhase>,
    elapsedMs: MutableLongState,
) {
    recorder.cancel()
    pendingFile[0]?.delete()
    pendingFile[0] = null
    captured.value = null
    // Leaving Record here also ends the elapsed-time loop on its next check.
    phase.value = SootheSheetPhase.Pick
    elapsedMs.longValue = 0L
}
