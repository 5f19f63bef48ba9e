/*
 * Hosts the soothing-sounds bottom sheet as a three-phase flow of picking a sound, recording a
 * take and naming it. One phase value drives the title, the caption and the content. The
 * composable owns every piece of sheet state and passes it, along with a repository, a recorder
 * and a coroutine scope, to SootheSheetContent and the helper functions that change it. The
 * microphone permission result goes to onMicPermissionResult. Rename, delete, microphone-purpose
 * and paywall dialogs are layered over the sheet whenever their state is set.
 */
package com.cyvador.bubbook.ui.soothe

import android.app.Application
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.membership.MembershipAccess
import com.cyvador.bubbook.data.soothe.SootheRecordingEntity
import com.cyvador.bubbook.data.soothe.SootheRecordingRepository
import com.cyvador.bubbook.ui.components.AppConfirmDialog
import com.cyvador.bubbook.ui.components.PurposeDialog
import com.cyvador.bubbook.ui.components.PurposeKind
import com.cyvador.bubbook.ui.components.sketch.SketchSheet
import com.cyvador.bubbook.ui.components.sketch.strokeIcon
import com.cyvador.bubbook.ui.record.NumberInputDialog
import com.cyvador.bubbook.ui.settings.MembershipPaywallDialog
import com.cyvador.bubbook.ui.settings.rememberBabyOnMemberPlan
import com.cyvador.bubbook.ui.settings.rememberIsMember
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import java.io.File
import java.util.UUID
import kotlinx.coroutines.delay

/**
 * Starting value of nameDraft, which is handed to the permission handler and the sheet content.
 */
private const val DefaultRecordingName = "妈妈的嘘声"

/**
 * Each glyph is drawn from stroke paths in a 24 by 24 viewport, so it scales to any icon size; the
 * close glyph uses a heavier stroke.
 */
private val SootheGlyphWind: ImageVector = strokeIcon(name = "lucide_wind", viewportWidth = 24f, viewportHeight = 24f, strokeWidth = 1.8f, paths = *arrayOf("M12.8 19.6A2 2 0 1 0 14 16H2", "M17.5 8a2.5 2.5 0 1 1 2 4H2", "M9.8 4.4A2 2 0 1 1 11 8H2"),
)

private val SootheGlyphAudioLines: ImageVector = strokeIcon(name = "lucide_audio_lines", viewportWidth = 24f, viewportHeight = 24f, strokeWidth = 1.8f, paths = *arrayOf("M2 10v3", "M6 6v11", "M10 3v18", "M14 8v7", "M18 5v13", "M22 10v3"),
)

private val SootheGlyphCloudDrizzle: ImageVector = strokeIcon(name = "lucide_cloud_drizzle", viewportWidth = 24f, viewportHeight = 24f, strokeWidth = 1.8f, paths = *arrayOf("M4 14.899A7 7 0 1 1 15.71 8h1.79a4.5 4.5 0 0 1 2.5 8.242", "M8 19v1", "M8 14v1", "M16 19v1", "M16 14v1", "M12 21v1", "M12 16v1"),
)

private val SootheGlyphWaves: ImageVector = strokeIcon(name = "lucide_waves", viewportWidth = 24f, viewportHeight = 24f, strokeWidth = 1.8f, paths = *arrayOf("M2 6c.6.5 1.2 1 2.5 1C7 7 7 5 9.5 5c2.6 0 2.4 2 5 2 2.5 0 2.5-2 5-2 1.3 0 1.9.5 2.5 1", "M2 12c.6.5 1.2 1 2.5 1 2.5 0 2.5-2 5-2 2.6 0 2.4 2 5 2 2.5 0 2.5-2 5-2 1.3 0 1.9.5 2.5 1", "M2 18c.6.5 1.2 1 2.5 1 2.5 0 2.5-2 5-2 2.6 0 2.4 2 5 2 2.5 0 2.5-2 5-2 1.3 0 1.9.5 2.5 1",
    ),
)

private val SootheGlyphX: ImageVector = strokeIcon(name = "lucide_x", viewportWidth = 24f, viewportHeight = 24f, strokeWidth = 2f, paths = *arrayOf("M18 6 6 18", "M6 6l12 12"),
)

@Composable
fun SootheSoundSheet(babyId: UUID?, recordings: List<SootheRecordingEntity>, onDismiss: () -> Unit, onOpenMembership: () -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext as Application
    val palette = LocalAppPalette.current
    val isMember = rememberIsMember()
    val babyOnMemberPlan = rememberBabyOnMemberPlan(babyId)
    val scope = rememberCoroutineScope()
    // Remembered so that recomposition reuses one repository and one recorder for the sheet's
    // lifetime; both are built from the application context rather than the activity.
    val repository = remember { SootheRecordingRepository(app) }
    val recorder = remember { SootheRecorder(app) }
    // Observes SoothePlayer.state, so the sheet recomposes whenever playback state changes.
    val playerState = SoothePlayer.state.collectAsState()
    val phase = remember { mutableStateOf(SootheSheetPhase.Pick) }
    val elapsedMs = remember { mutableLongStateOf(0L) }
    val notice = remember { mutableStateOf<String?>(null) }
    val deleteTarget = remember { mutableStateOf<SootheRecordingEntity?>(null) }
    val renameTarget = remember { mutableStateOf<SootheRecordingEntity?>(null) }
    val showPaywall = remember { mutableStateOf(false) }
    val importedFile = remember { mutableStateOf<File?>(null) }
    val nameDraft = remember { mutableStateOf(DefaultRecordingName) }
    // Holds the file of the take in progress
    val recordingFile = remember { arrayOfNulls<File>(1) }
    // Recomputed on every composition, so mixing access follows changes to either membership
    // value.
    val canMixSoothe = MembershipAccess.canMixSoothe(isMember, babyOnMemberPlan)
    val mixSelection = remember { mutableStateOf<SootheTrack?>(null) }
    val busy = remember { mutableStateOf(false) }
    val showMicPurpose = remember { mutableStateOf(false) }

    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        onMicPermissionResult(app, babyId, recordings, recorder, context, phase, elapsedMs, notice, scope, recordingFile, importedFile, nameDraft, granted)
    }

    // Ticks the recording clock while in the record phase, capped at the 90 s maximum
    LaunchedEffect(phase.value) {
        // The effect restarts on every phase change, so leaving Record cancels the loop and any
        // other phase ends it at once.
        if (phase.value != SootheSheetPhase.Record) return@LaunchedEffect
        while (true) {
            // The time is read from the recorder rather than counted in ticks, so delay drift
            // never builds up; a reading of 95000 is shown as 90000.
            elapsedMs.longValue = recorder.elapsedMs().coerceAtMost(90000L)
            delay(200L)
        }
    }

    // Keyed on Unit, so the cleanup runs only when the sheet leaves composition: the recorder is
    // cancelled, and any take file still in the slot is deleted and then cleared.
    DisposableEffect(Unit) {
        onDispose {
            recorder.cancel()
            recordingFile[0]?.delete()
            recordingFile[0] = null
        }
    }

    // Used as the sheet's dismiss action; it hands closeSootheSheet the recorder, the take files,
    // the phase and the clock together with onDismiss.
    val dismiss = {
        closeSootheSheet(onDismiss, recordingFile, recorder, importedFile, phase, elapsedMs)
    }

    val title = when (phase.value) {
        SootheSheetPhase.Pick -> stringResource(R.string.copy_soothe_sounds)
        SootheSheetPhase.Record -> stringResource(R.string.soothe_record_one)
        SootheSheetPhase.Name -> stringResource(R.string.soothe_name_it)
    }

    // Only the Record phase gets a subtitle, which shows the 90-second limit through
    // formatSootheClock; every other phase passes null.
    val recordCaption: (@Composable () -> Unit)? = if (phase.value == SootheSheetPhase.Record) {
        {
            Text(text = stringResource(R.string.soothe_record_max, formatSootheClock(90000L)), color = palette.ink2, fontSize = 13.5.sp,
            )
        }
    } else {
        null
    }

    // SootheSheetContent receives the state holders themselves, so the dialogs below react to the
    // targets and flags it sets.
    SketchSheet(true, dismiss, "sheet_soothe_sounds", title, subtitle = recordCaption) {
        SootheSheetContent(babyId, recordings, canMixSoothe, context, isMember, babyOnMemberPlan, app, recorder, scope, recordingFile, micLauncher, repository, phase, playerState, notice, mixSelection, busy, showPaywall, renameTarget, deleteTarget, elapsedMs, importedFile, nameDraft, showMicPurpose,
        )
    }

    // A non-null rename target opens a text dialog prefilled with the current name, with the hint
    // formatted using 10; cancelling only clears the target.
    renameTarget.value?.let { target ->
        NumberInputDialog(
            stringResource(R.string.copy_rename),
            context.getString(R.string.soothe_name_hint, 10),
            context.getString(R.string.action_save),
            { renameTarget.value = null },
            { name -> renameRecording(context, target, scope, renameTarget, repository, notice, name) },
            target.name,
            KeyboardType.Text,
        )
    }

    // Confirming calls deleteRecording with the target, the busy flag and the repository;
    // dismissing only clears deleteTarget.
    deleteTarget.value?.let { target ->
        AppConfirmDialog(
            stringResource(R.string.copy_delete_recording),
            context.getString(R.string.soothe_delete_named, target.name),
            context.getString(R.string.action_delete),
            destructive = true,
            onConfirm = { deleteRecording(scope, deleteTarget, target, context, busy, repository, notice) },
            onDismiss = { deleteTarget.value = null },
        )
    }

    // The purpose dialog explains microphone use before the system prompt; confirming calls
    // requestMicPermission with the launcher, whose result lands in onMicPermissionResult.
    if (showMicPurpose.value) {
        PurposeDialog(PurposeKind.Microphone, { requestMicPermission(context, micLauncher, showMicPurpose) }, { showMicPurpose.value = false },
        )
    }

    if (showPaywall.value) {
        // Accepting calls openMembershipFromSheet with both onDismiss and onOpenMembership, while
        // declining only hides the paywall.
        MembershipPaywallDialog({ openMembershipFromSheet(onDismiss, onOpenMembership, showPaywall) }, { showPaywall.value = false },
        )
    }
}
