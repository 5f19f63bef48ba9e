/*
 * Drives a sheet for soothing sounds. It plays built-in or recorded tracks through the shared
 * SoothePlayer, can layer a second track, and lets the user record, name, save, rename and delete
 * a baby's own recordings. SootheSoundSheet holds all sheet state in remembered Compose state and
 * passes it, with callbacks, to SootheSoundContent for rendering. A recording moves through the
 * phases Pick, Record and Name, then back to Pick. beginRecord starts it after the permission
 * step, finishRecording captures the file, and the save callback or discardCapture ends it.
 * captured and pendingFileHolder keep an unsaved capture's file until it is committed or deleted.
 */
package com.cyvador.bubbook.ui.soothe

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.data.soothe.SootheRecordingEntity
import com.cyvador.bubbook.ui.components.PurposeKind
import com.cyvador.bubbook.ui.components.markPurposeExplained
import com.cyvador.bubbook.ui.components.purposeExplained
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun SootheSoundSheet(
    babyId: UUID,
    onEditRecordings: () -> Unit,
    onDismiss: () -> Unit,
    onClosed: () -> Unit,
) {
    val context = LocalContext.current
    val application = context.applicationContext as Application
    val app = context.musicerApp()
    val repository = app.sootheRecordingRepo
    // Starts as an empty list until the repository flow emits, so a recording started before the
    // first emission receives an empty recordings list.
    val recordings by repository.observeRecordings(babyId).collectAsState(emptyList())
    // Used here for rendering; pickTrack reads SoothePlayer.state.value directly so it always
    // decides from the latest snapshot, not from this composition's value.
    val state by SoothePlayer.state.collectAsState()
    val scope = rememberCoroutineScope()

    // Value the second-track picking mode falls back to once a track leaves the mix.
    val initialPickingSecond = false
    var pickingSecond by remember { mutableStateOf(initialPickingSecond) }
    var showRationale by remember { mutableStateOf(false) }
    var phase by remember { mutableStateOf(SootheSheetPhase.Pick) }
    var captured by remember { mutableStateOf<SootheRecordedFile?>(null) }
    var elapsedMs by remember { mutableLongStateOf(0L) }
    var nameDraft by remember { mutableStateOf("") }
    var sheetError by remember { mutableStateOf<String?>(null) }
    var mixError by remember { mutableStateOf<String?>(null) }
    var renameTarget by remember { mutableStateOf<SootheRecordingEntity?>(null) }
    var editingEntity by remember { mutableStateOf<SootheRecordingEntity?>(null) }
    var sheetOpen by remember { mutableStateOf(true) }
    // Remembered so the same recorder instance is later stopped, cancelled or checked in the
    // dispose handler.
    val recorder = remember { SootheRecorder(context) }
    // Holds the file of a capture that has not been saved yet, so it can be deleted on discard.
    val pendingFileHolder = remember { arrayOfNulls<File>(1) }

    // Runs once per entry into composition and loads the player only if it is not loaded already.
    LaunchedEffect(Unit) {
        if (!SoothePlayer.isLoaded) SoothePlayer.load()
    }

    // Deletes both the captured file and the pending file, cancels the recorder, and returns to
    // Pick with the timer at zero; confirmDiscard and the dispose handler use it.
    fun discardCapture() {
        captured?.file?.delete()
        pendingFileHolder[0]?.delete()
        pendingFileHolder[0] = null
        captured = null
        recorder.cancel()
        phase = SootheSheetPhase.Pick
        elapsedMs = 0L
    }

    fun finishRecording() {
        scope.launch {
            try {
                // A null result means nothing was captured, so the sheet quietly returns to Pick
                // without setting an error.
                val file = withContext(Dispatchers.Main) { recorder.stop() }
                elapsedMs = 0L
                if (file == null) {
                    phase = SootheSheetPhase.Pick
                    return@launch
                }
                captured = file
                pendingFileHolder[0] = file.file
                // The naming phase opens with this default name already filled in.
                nameDraft = "妈妈的嘘声"
                phase = SootheSheetPhase.Name
                sheetError = null
            } catch (e: Throwable) {
                phase = SootheSheetPhase.Pick
                elapsedMs = 0L
                // Only a failure whose message exactly equals this literal gets the too-short
                // text; any other failure is routed through parentError with its tag and action
                // label.
                sheetError = if (e.message == "录音太短") {
                    context.getString(R.string.copy_recording_is_too_short)
                } else {
                    context.parentError(
                        "Soothe",
                        "录音失败",
                        e,
                        R.string.copy_couldn_t_record,
                    )
                }
            }
        }
    }

    // After a grant, recording starts with the same callbacks as beginRecord; a denial only shows
    // the permission error and leaves the phase unchanged.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted: Boolean ->
        if (granted) {
            startSootheRecording(
                app = application,
                babyId = babyId,
                recordings = recordings,
                recorder = recorder,
                onStarted = {
                    phase = SootheSheetPhase.Record
                    elapsedMs = 0L
                    sheetError = null
                },
                onMaxDuration = { finishRecording() },
                onError = { sheetError = it },
            )
        } else sheetError = context.getString(R.string.copy_microphone_permission_is_needed_to_recor)
    }

    // Restarts on every phase change, and leaving Record cancels the running loop. elapsedRealtime
    // is monotonic, so the count is unaffected by clock changes; for example, about 2.35 s into a
    // recording elapsedMs reads roughly 2300 to 2400.
    LaunchedEffect(phase) {
        if (phase != SootheSheetPhase.Record) return@LaunchedEffect
        val started = SystemClock.elapsedRealtime()
        while (true) {
            elapsedMs = SystemClock.elapsedRealtime() - started
            delay(100)
        }
    }

    // An active recording, or a finished capture still waiting in the Name phase, is discarded
    // when the sheet leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            if (recorder.isActive || pendingFileHolder[0] != null) discardCapture()
        }
    }

    // Marks the sheet closed, then calls onDismiss and onClosed in that order.
    fun dismiss() {
        sheetOpen = false
        onDismiss()
        onClosed()
    }

    // There are three paths: with permission granted, recording starts at once; without it and
    // with the purpose not yet explained, the rationale dialog opens and its confirm sends the
    // request; otherwise the system request is sent directly.
    fun beginRecord() {
        val permissionGranted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        if (permissionGranted) {
            startSootheRecording(
                app = application,
                babyId = babyId,
                recordings = recordings,
                recorder = recorder,
                onStarted = {
                    phase = SootheSheetPhase.Record
                    elapsedMs = 0L
                    sheetError = null
                },
                onMaxDuration = { finishRecording() },
                onError = { sheetError = it },
            )
        } else if (!purposeExplained(context, PurposeKind.Microphone)) {
            showRationale = true
        } else permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    // Leaving the mix also returns the picking mode to its initial value and clears any mix error.
    fun removeFromMix(id: String) {
        SoothePlayer.removeTrack(id)
        pickingSecond = initialPickingSecond
        mixError = null
    }

    fun pickTrack(id: String, label: String, source: String) {
        val current = SoothePlayer.state.value
        // sootheTapAction chooses the outcome from the tapped id, the current player state and
        // whether a second track is being picked.
        val action = sootheTapAction(id, current, pickingSecond)
        when (action) {
            // Returns before the mixError reset at the end, so the full-mix message stays visible.
            SootheTap.Full -> {
                mixError = context.getString(R.string.soothe_mix_full)
                return
            }
            SootheTap.Remove -> {
                removeFromMix(id)
                return
            }
            // Tapping the track that is already selected pauses it if it is playing, or otherwise
            // plays it when the player is idle.
            SootheTap.Toggle -> if (current.playing) SoothePlayer.pause() else playSootheIfIdle()
            SootheTap.Single -> {
                SoothePlayer.setSingleTrack(id, label, source)
                playSootheIfIdle()
            }
            // Adds the tapped track as a layer, then leaves second-track picking mode so the next
            // tap is read normally.
            SootheTap.Layer -> {
                SoothePlayer.setMixTrack(id, label, source)
                playSootheIfIdle()
                pickingSecond = false
            }
        }
        mixError = null
    }

    // Unlike dismiss, this neither clears sheetOpen nor calls onClosed.
    fun confirmDiscard() {
        discardCapture()
        onDismiss()
    }

    // A successful delete leaves sheetError as it is; only InUse and Failed set a message.
    suspend fun deleteRecording(entity: SootheRecordingEntity) {
        when (repository.delete(entity)) {
            DeleteSootheRecordingResult.Deleted -> Unit
            DeleteSootheRecordingResult.InUse -> sheetError = context.getString(
                R.string.soothe_delete_in_use,
            )
            DeleteSootheRecordingResult.Failed -> sheetError = context.getString(
                R.string.common_delete_failed,
            )
        }
    }

    suspend fun renameRecording(entity: SootheRecordingEntity, newName: String) {
        when (repository.updateName(entity, newName)) {
            RenameSootheRecordingResult.Renamed -> Unit
            RenameSootheRecordingResult.Empty -> sheetError = context.getString(
                R.string.soothe_name_empty,
            )
            // The 10 is the format argument and matches the length limit checked in
            // onConfirmRename.
            RenameSootheRecordingResult.TooLong -> sheetError = context.getString(
                R.string.soothe_name_too_long,
                10,
            )
            RenameSootheRecordingResult.Failed -> sheetError = context.getString(
                R.string.common_save_failed,
            )
        }
    }

    // Confirming records that the microphone purpose has been explained, so later attempts skip
    // this dialog and go straight to the system request.
    RequestSystemPermissionDialog(
        visible = showRationale,
        title = stringResource(R.string.purpose_mic_title),
        body = stringResource(R.string.purpose_mic_message),
        onConfirm = {
            markPurposeExplained(context, PurposeKind.Microphone)
            showRationale = false
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        },
        onDismiss = { showRationale = false },
    )

    SootheSoundContent(
        sheetOpen = sheetOpen,
        phase = phase,
        state = state,
        captured = captured,
        recordings = recordings,
        nameDraft = nameDraft,
        elapsedMs = elapsedMs,
        sheetError = sheetError,
        mixError = mixError,
        editingEntity = editingEntity,
        renameTarget = renameTarget,
        onDismiss = { dismiss() },
        onSeek = { ms -> SoothePlayer.seekTo(ms) },
        onPick1 = { id, label, source -> pickTrack(id, label, source) },
        onPick2 = { id, label, source -> pickTrack(id, label, source) },
        onPlay = { playSootheIfIdle() },
        onStop = {
            recorder.cancel()
            SoothePlayer.stop()
        },
        onStartRecord = {
            SoothePlayer.stop()
            beginRecord()
        },
        onStopRecord = { finishRecording() },
        onCancelRecord = { confirmDiscard() },
        onSaveRecording = {
            val saved = it
            if (saved == null) {
                // With nothing to save, the phase stays as it is and only the error is shown.
                sheetError = context.getString(R.string.copy_couldn_t_record)
            } else scope.launch {
                try {
                    // The pending slot is cleared only after the commit succeeds; if it fails, the
                    // sheet stays in Name and the file remains pending, so a later discard can
                    // still delete it.
                    repository.commitRecording(babyId, saved)
                    pendingFileHolder[0] = null
                    captured = null
                    nameDraft = ""
                    sheetError = null
                    phase = SootheSheetPhase.Pick
                } catch (e: Throwable) {
                    sheetError = context.parentError(
                        "Soothe",
                        "保存",
                        e,
                        R.string.copy_couldn_t_record,
                    )
                }
            }
        },
        onDiscardNaming = { confirmDiscard() },
        onRecordAgain = { beginRecord() },
        onNameDraftChange = { nameDraft = it },
        onClearError = { sheetError = null },
        onRenameEntity = { renameTarget = it },
        onDeleteEntity = { entity ->
            editingEntity = null
            scope.launch { deleteRecording(entity) }
        },
        onDismissRename = { renameTarget = null },
        // Returns the validation message to show, or null once the rename is accepted.
        onConfirmRename = { entity, input ->
            val name = input.trim()
            if (name.isEmpty()) {
                // The name is trimmed first, so "  Hush  " becomes "Hush" (4 characters) and
                // passes, while an 11-character name is rejected.
                context.getString(R.string.soothe_name_empty)
            } else if (name.length > 10) {
                context.getString(R.string.soothe_name_too_long, 10)
            } else {
                // The dialog closes before the write, and the repository is called only when the
                // name actually changed; the repository's own validation result still reaches
                // sheetError through renameRecording.
                renameTarget = null
                if (name != entity.name) {
                    scope.launch { renameRecording(entity, name) }
                }
                // Returning null tells the dialog the name was accepted.
                null
            }
        },
        onMenuEntity = { editingEntity = it },
        onDismissMenu = { editingEntity = null },
        onPickSecond = { pickingSecond = !pickingSecond },
        onRemoveTrack = { removeFromMix(it) },
        onEditRecordings = onEditRecordings,
    )
}
