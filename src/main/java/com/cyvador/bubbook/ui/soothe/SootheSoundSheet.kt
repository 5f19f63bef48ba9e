/*
 * Hosts the soothing-sounds bottom sheet as a three-phase flow of picking a sound, recording a
 * take and naming it. One phase value drives the title, the caption and the content. The
 * composable owns every piece of sheet state and passes it, along with a repository, a recorder
 * and a coroutine scope, to SootheSheetContent and the helper functions that change it. The
 * microphone permission result goes to onMicPermissionResult. Rename, delete, microphone-purpose
 * and paywall dialogs are layered over the sheet whenever their state is set.
 */
package com.cyvador.bubbook.ui.soothe

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.datastore.SOOTHE_MELODY_TRACK_IDS
import com.cyvador.bubbook.data.datastore.SOOTHE_MIX_PRESETS
import com.cyvador.bubbook.data.datastore.SOOTHE_NOISE_TRACK_IDS
import com.cyvador.bubbook.data.datastore.SootheMixPreset
import com.cyvador.bubbook.data.datastore.isSootheRecordingTrack
import com.cyvador.bubbook.data.datastore.parseSootheRecordingId
import com.cyvador.bubbook.data.datastore.sootheRecordingTrackId
import com.cyvador.bubbook.data.datastore.sootheTrackDisplayNameRes
import com.cyvador.bubbook.data.datastore.sootheTrackIdsMatch
import com.cyvador.bubbook.data.membership.MembershipAccess
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.data.soothe.SootheRecordingEntity
import com.cyvador.bubbook.data.soothe.SootheRecordingLimits
import com.cyvador.bubbook.data.soothe.SootheRecordingRepository
import com.cyvador.bubbook.ui.components.AppConfirmDialog
import com.cyvador.bubbook.ui.components.PurposeDialog
import com.cyvador.bubbook.ui.components.PurposeKind
import com.cyvador.bubbook.ui.components.SwipeRevealAction
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.rememberSwipeCollapseEpoch
import com.cyvador.bubbook.ui.components.sketch.Illustration
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind
import com.cyvador.bubbook.ui.components.sketch.LinedField
import com.cyvador.bubbook.ui.components.sketch.PaperRow
import com.cyvador.bubbook.ui.components.sketch.SketchPrimaryButton
import com.cyvador.bubbook.ui.components.sketch.SketchSheet
import com.cyvador.bubbook.ui.components.sketch.Stamp
import com.cyvador.bubbook.ui.components.sketch.StampTone
import com.cyvador.bubbook.ui.components.sketch.TapeLabel
import com.cyvador.bubbook.ui.components.sketch.TapeTone
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.components.sketch.WobbleShape
import com.cyvador.bubbook.ui.components.sketch.sketchCard
import com.cyvador.bubbook.ui.components.sketch.strokeIcon
import com.cyvador.bubbook.ui.record.LineInput
import com.cyvador.bubbook.ui.record.NumberInputDialog
import com.cyvador.bubbook.ui.settings.MembershipPaywallDialog
import com.cyvador.bubbook.ui.settings.rememberBabyOnMemberPlan
import com.cyvador.bubbook.ui.settings.rememberIsMember
import com.cyvador.bubbook.ui.theme.AppMotion
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LocalReducedMotion
import com.cyvador.bubbook.ui.theme.LucideIcons
import com.cyvador.bubbook.ui.theme.appNumFontFeatures
import com.cyvador.bubbook.ui.theme.scrapNumStyle
import java.io.File
import java.util.UUID
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Starting value of nameDraft, which is handed to the permission handler and the sheet content.
 */
private const val DefaultRecordingName = "妈妈的嘘声"

/**
 * Each glyph is drawn from stroke paths in a 24 by 24 viewport, so it scales to any icon size; the
 * close glyph uses a heavier stroke.
 */


private val SootheGlyphCloudDrizzle: ImageVector = strokeIcon(name = "lucide_cloud_drizzle", viewportWidth = 24f, viewportHeight = 24f, strokeWidth = 1.8f, paths = *arrayOf("M4 14.899A7 7 0 1 1 15.71 8h1.79a4.5 4.5 0 0 1 2.5 8.242", "M8 19v1", "M8 14v1", "M16 19v1", "M16 14v1", "M12 21v1", "M12 16v1"),
)

private val SootheGlyphWaves: ImageVector = strokeIcon(name = "lucide_waves", viewportWidth = 24f, viewportHeight = 24f, strokeWidth = 1.8f, paths = *arrayOf("M2 6c.6.5 1.2 1 2.5 1C7 7 7 5 9.5 5c2.6 0 2.4 2 5 2 2.5 0 2.5-2 5-2 1.3 0 1.9.5 2.5 1", "M2 12c.6.5 1.2 1 2.5 1 2.5 0 2.5-2 5-2 2.6 0 2.4 2 5 2 2.5 0 2.5-2 5-2 1.3 0 1.9.5 2.5 1", "M2 18c.6.5 1.2 1 2.5 1 2.5 0 2.5-2 5-2 2.6 0 2.4 2 5 2 2.5 0 2.5-2 5-2 1.3 0 1.9.5 2.5 1",
    ),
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
    val importedFile = remember { mutableStateOf<SootheRecordedFile?>(null) }
    val nameDraft = remember { mutableStateOf(DefaultRecordingName) }
    // Holds the file of the take in progress
    val recordingFile = remember { arrayOfNulls<File>(1) }
    // Recomputed on every composition, so mixing access follows changes to either membership
    // value.
    val canMixSoothe = MembershipAccess.canMixSoothe(isMember, babyOnMemberPlan)
    val mixSelection = remember { mutableStateOf<String?>(null) }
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
    SketchSheet(true, dismiss, "sheet_soothe_sounds", title, trailing = recordCaption) {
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
            confirmIsDanger = true,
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

/**
 * Microphone permission result. A refusal shows the record-failed notice; a grant clears it, so
 * the next tap on record starts the take.
 */
private fun onMicPermissionResult(
    app: Application,
    babyId: UUID?,
    recordings: List<SootheRecordingEntity>,
    recorder: SootheRecorder,
    context: Context,
    phase: MutableState<SootheSheetPhase>,
    elapsedMs: MutableLongState,
    notice: MutableState<String?>,
    scope: CoroutineScope,
    recordingFile: Array<File?>,
    captured: MutableState<SootheRecordedFile?>,
    nameDraft: MutableState<String>,
    granted: Boolean,
) {
    notice.value = if (granted) null else context.getString(R.string.copy_couldn_t_record)
}

/** Dismissing the sheet drops any take in progress or awaiting a name, then closes it. */
private fun closeSootheSheet(
    onDismiss: () -> Unit,
    recordingFile: Array<File?>,
    recorder: SootheRecorder,
    captured: MutableState<SootheRecordedFile?>,
    phase: MutableState<SootheSheetPhase>,
    elapsedMs: MutableLongState,
) {
    recorder.cancel()
    recordingFile[0]?.delete()
    recordingFile[0] = null
    captured.value?.file?.delete()
    captured.value = null
    phase.value = SootheSheetPhase.Pick
    elapsedMs.longValue = 0L
    onDismiss()
}

/** Rename dialog confirm: a blank or too long name returns the message; otherwise the rename runs. */
private fun renameRecording(
    context: Context,
    target: SootheRecordingEntity,
    scope: CoroutineScope,
    renameTarget: MutableState<SootheRecordingEntity?>,
    repository: SootheRecordingRepository,
    notice: MutableState<String?>,
    name: String,
): String? {
    val trimmed = name.trim()
    if (trimmed.isEmpty() || trimmed.codePointCount(0, trimmed.length) > 10) {
        return context.getString(R.string.soothe_name_hint, 10)
    }
    renameTarget.value = null
    scope.launch { SootheRenameRecording(context, repository, target, trimmed, notice) }
    return null
}

/** Delete confirm: closes the dialog, then deletes with the player kept consistent. */
private fun deleteRecording(
    scope: CoroutineScope,
    deleteTarget: MutableState<SootheRecordingEntity?>,
    target: SootheRecordingEntity,
    context: Context,
    pickingSecond: MutableState<Boolean>,
    repository: SootheRecordingRepository,
    notice: MutableState<String?>,
) {
    deleteTarget.value = null
    scope.launch { deleteSootheRecording(target, context, pickingSecond, repository, notice) }
}

/** The purpose dialog's confirm: hide it and ask the system for the microphone. */
private fun requestMicPermission(
    context: Context,
    micLauncher: ManagedActivityResultLauncher<String, Boolean>,
    showMicPurpose: MutableState<Boolean>,
) {
    showMicPurpose.value = false
    micLauncher.launch(Manifest.permission.RECORD_AUDIO)
}

/** The paywall's go-to-membership: close the paywall and the sheet, then open membership. */
private fun openMembershipFromSheet(
    onDismiss: () -> Unit,
    onOpenMembership: () -> Unit,
    showPaywall: MutableState<Boolean>,
) {
    showPaywall.value = false
    onDismiss()
    onOpenMembership()
}

/*
 * Builds the pick page of the soothe sound sheet as one stateless composable: every value comes
 * from the caller and every user action goes back out through a callback. A fixed now-playing card
 * sits above a scrolling list whose maximum height animates, and status messages and the record
 * button follow the list. Flags such as layering, mixPending and recordingFull are worked out once
 * from state and recordings and then passed to the card, the rows and the button. Each recording
 * row's selected and live marks come from the shared helpers sootheTrackSelected and
 * sootheTapAction.
 */
// Lays out the soothe track picker: the now-playing card, the scrolling list of popular mixes,
// noise and melody tracks and the user's own recordings, then the status messages and the
// record button.
@Composable
internal fun SootheSheetPick(
    babyId: UUID?,
    recordings: List<SootheRecordingEntity>,
    state: SootheState,
    recordError: String?,
    mixFullText: String?,
    isMember: Boolean,
    mixEnabled: Boolean,
    onLayer: () -> Unit,
    onCancelSlot: () -> Unit,
    onPickPreset: (String) -> Unit,
    onPickRecording: (SootheRecordingEntity) -> Unit,
    onApplyMix: (SootheMixPreset) -> Unit,
    onRemoveTrack: (String) -> Unit,
    onPrimaryVolume: (Float) -> Unit,
    onMixVolume: (Float) -> Unit,
    onRename: (SootheRecordingEntity) -> Unit,
    onDelete: (SootheRecordingEntity) -> Unit,
    showChangeBadge: Boolean,
    onRecord: () -> Unit,
) {
    val context = LocalContext.current
    val palette = LocalAppPalette.current
    val scrollState = rememberScrollState()
    // Derived from the list's scroll state and given to every recording row, so all rows share one
    // epoch value.
    val recordingSwipeCollapseEpoch = rememberSwipeCollapseEpoch(scrollState)
    // True whenever a second track is set, whatever mixEnabled says.
    val layering = state.mixTrackId != null
    // Mix mode is on but no second track has been chosen yet, so this and layering are never both
    // true: once mixTrackId is set, mixPending drops to false even if mixEnabled stays true.
    val mixPending = mixEnabled && !layering
    // Passed to AppMotion.spec so the height change follows the reduced-motion setting.
    val reduced = LocalReducedMotion.current
    // The list shrinks while a second track is layered or a mix slot is pending.
    val listMaxHeight by animateDpAsState(
        targetValue = when {
            // Both the layering and the pending case give 366dp, 44dp less than the idle 410dp.
            // For example, mixEnabled true with mixTrackId null matches the mixPending branch and
            // yields 366dp.
            layering -> 366.dp
            mixPending -> 366.dp
            else -> 410.dp
        },
        animationSpec = AppMotion.spec(
            reducedMotion = reduced,
            normal = AppMotion.effectsDefault(),
        ),
        label = "soothe_list_max",
    )
    // The recordings list is passed along with the id and stored title, so the helper can resolve
    // titles for recording track ids as well as for presets.
    val primaryTitle = sootheSheetTrackTitle(state.trackId, state.trackTitle, recordings)
    // Stays null when no mix track is layered, so the card receives no mix title.
    val mixTitle = state.mixTrackId?.let { sootheSheetTrackTitle(it, state.mixTrackTitle, recordings) }
    // The cap of five recordings also appears in the count annotation and the full-recordings
    // label, so all three must change together.
    val recordingFull = recordings.size >= 5
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Placed outside the scrolling column, so the card stays in view while the list scrolls.
        SootheNowCard(
            firstId = state.trackId,
            firstTitle = primaryTitle,
            secondId = state.mixTrackId,
            secondTitle = mixTitle,
            hasSlot = mixPending,
            isActive = isMember,
            primaryVolume = state.volume,
            mixVolume = state.mixVolume,
            onSingleTap = onLayer,
            onSlotTap = onCancelSlot,
            onPrimaryVolumeChange = onPrimaryVolume,
            onMixVolumeChange = onMixVolume,
            onRemove = onRemoveTrack,
        )
        // heightIn caps the column at the animated height and verticalScroll lets any overflow
        // scroll, so a short list takes only the space it needs.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = listMaxHeight)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp, bottom = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TapeLabel(text = stringResource(R.string.soothe_popular_mixes), tone = TapeTone.Mustard)
                Spacer(Modifier.weight(1f))
                // The membership stamp beside the popular-mixes label is shown only to
                // non-members.
                if (!isMember) {
                    Stamp(
                        text = stringResource(R.string.membership_badge),
                        modifier = Modifier
                            .padding(end = 12.dp)
                            .testTag("stamp_soothe_mix_member"),
                    )
                }
            }
            // The grid gets both current track ids so it can reflect what is already playing, and
            // it reports a chosen preset through onApplyMix.
            SootheMixPresetGrid(
                query = state.trackId,
                tag = state.mixTrackId,
                onSelect = onApplyMix,
            )
            SootheSectionLabel(
                text = stringResource(R.string.soothe_section_noise),
                tone = TapeTone.Sage,
            )
            // Rows follow the order of SOOTHE_NOISE_TRACK_IDS, and each row gets the whole state
            // and reports its id through onPickPreset.
            SOOTHE_NOISE_TRACK_IDS.forEach { id ->
                SoothePresetRow(
                    id = id,
                    state = state,
                    onPick = onPickPreset,
                )
            }

            SootheSectionLabel(
                text = stringResource(R.string.soothe_section_melody),
                tone = TapeTone.Indigo,
            )
            // Built the same way as the noise rows, in the order of SOOTHE_MELODY_TRACK_IDS.
            SOOTHE_MELODY_TRACK_IDS.forEach { id ->
                SoothePresetRow(
                    id = id,
                    state = state,
                    onPick = onPickPreset,
                )
            }
            val myRecordingsTitle = context.getString(R.string.soothe_my_recordings)
            // The count annotation, for example "3 / 5", appears only when a baby profile exists.
            TapeLabel(
                text = myRecordingsTitle,
                modifier = Modifier.padding(top = 18.dp, bottom = 4.dp),
                aside = if (babyId != null) {
                    "${recordings.size} / 5"
                } else {
                    null
                },
                tone = TapeTone.Blush,
            )
            // The missing-profile message takes precedence, so an empty list counts as "no
            // recordings yet" only when babyId is set.
            if (babyId == null) {
                Text(
                    text = stringResource(R.string.copy_create_a_baby_profile_before_recording),
                    color = palette.ink3,
                    fontSize = 13.sp,
                )
            } else if (recordings.isEmpty()) {
                Text(
                    text = stringResource(R.string.copy_no_recordings_yet),
                    color = palette.ink3,
                    fontSize = 13.sp,
                )
            } else {
                recordings.forEach { recording ->
                    val tid = sootheRecordingTrackId(recording.id)
                    // tid maps the recording id into the same track-id space as the presets, so
                    // the shared selection and tap helpers can compare it with state. live needs
                    // both playback and a Toggle tap action, so it is false whenever state.playing
                    // is false.
                    SootheRecordingRow(
                        rec = recording,
                        selected = sootheTrackSelected(tid, state),
                        live = state.playing && sootheTapAction(tid, state, mixPending) == SootheTap.Toggle,
                        onPlay = { onPickRecording(recording) },
                        onRename = { onRename(recording) },
                        onDelete = { onDelete(recording) },
                        index = recordingSwipeCollapseEpoch,
                    )
                }
            }
        }
        // Shown below the scrolling list only while the caller supplies a mix-full message.
        if (mixFullText != null) {
            Text(
                text = mixFullText,
                modifier = Modifier
                    .padding(top = 8.dp)
                    .testTag("text_soothe_mix_full"),
                color = palette.ink2,
                fontSize = 13.sp,
            )
        }
        // Record errors use the danger colour and only appear when recordError is non-null.
        if (recordError != null) {
            Text(
                text = recordError,
                modifier = Modifier
                    .padding(top = 8.dp)
                    .testTag("text_soothe_record_error"),
                color = palette.danger,
                fontSize = 12.sp,
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // With five or more recordings, the label switches to the full message, formatted with
            // 5.
            val recordLabel = if (recordingFull) {
                context.getString(R.string.soothe_full_recordings, 5)
            } else {
                context.getString(R.string.soothe_record_one)
            }
            // Enabled only when a baby profile exists and the cap has not been reached, so
            // onRecord cannot fire otherwise.
            SketchPrimaryButton(
                text = recordLabel,
                onClick = onRecord,
                testTag = "action_soothe_record",
                icon = LucideIcons.Mic,
                fullWidth = true,
                enabled = babyId != null && !recordingFull,
            )
            // The badge sits on the button's top-end corner.
            if (showChangeBadge) {
                // Aligned to the Box's top-end corner, shifted 6dp up and painted with the palette
                // background behind the label.
                Stamp(
                    text = stringResource(R.string.membership_badge),
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(end = 12.dp)
                        .offset(y = (-6).dp)
                        .background(palette.bg),
                )
            }
        }
    }
}

/*
 * Decides what a tap on a soothe track should do and draws parts of the sound sheet: section
 * labels, preset rows, track titles and a playing stamp. One selection check, a match against
 * either the main track or the mix track, drives both the tap decision and the row stamp, so a
 * stamped row is exactly one the tap logic treats as selected. Titles prefer a custom title, then
 * a saved recording's name, then a string resource.
 */
// With a mix already playing, a tap either removes the selected track or replaces the mix;
// otherwise it toggles the current track, layers a second one, or starts a single track.
fun sootheTapAction(
    id: String,
    state: SootheState,
    pickingSecond: Boolean,
): SootheTap {
    val selected = sootheTrackSelected(id, state)
    return when {
        // With a mix playing, pickingSecond is ignored: a tap on either playing track removes it,
        // and any other tap replaces the mix.
        state.mixTrackId != null -> if (selected) SootheTap.Remove else SootheTap.Full
        selected -> SootheTap.Toggle
        pickingSecond -> SootheTap.Layer
        else -> SootheTap.Single
    }
}

/**
 * Ids are compared through sootheTrackIdsMatch, not plain equality; a null mixTrackId makes the
 * let yield null, and null == true is false.
 */
private fun sootheTrackSelected(id: String, state: SootheState): Boolean =
    sootheTrackIdsMatch(id, state.trackId) ||
        state.mixTrackId?.let { sootheTrackIdsMatch(id, it) } == true

@Composable
private fun sootheSheetTrackTitle(
    trackId: String,
    customTitle: String,
    customTracks: List<SootheRecordingEntity>,
): String = when {
    customTitle.isNotBlank() -> customTitle
    // A recording id is parsed and looked up among customTracks; if no entity has that id, the
    // title falls back to the resource named for the track id.
    isSootheRecordingTrack(trackId) -> {
        val rid = parseSootheRecordingId(trackId)
        customTracks.find { it.id == rid }?.name
            ?: stringResource(sootheTrackDisplayNameRes(trackId))
    }
    else -> stringResource(sootheTrackDisplayNameRes(trackId))
}

@Composable
private fun SootheSectionLabel(
    text: String,
    tone: TapeTone,
    note: String? = null,
) {
    TapeLabel(
        text = text,
        modifier = Modifier.padding(top = 18.dp, bottom = 4.dp),
        aside = note,
        tone = tone,
    )
}

@Composable
private fun SoothePresetRow(
    id: String,
    state: SootheState,
    onPick: (String) -> Unit,
) {
    // Clicking hands the preset id to onPick, which decides the action.
    PaperRow(
        title = stringResource(sootheTrackDisplayNameRes(id)),
        testTag = "chip_soothe_$id",
        onClick = { onPick(id) },
        leading = { SootheTrackGlyph(id) },
        trailing = { SootheRowTrailing(sootheTrackSelected(id, state)) },
    )
}

@Composable
internal fun SootheRowTrailing(selected: Boolean) {
    // An unselected row gets no trailing content at all.
    if (selected) {
        Stamp(stringResource(R.string.soothe_playing_stamp), tone = StampTone.Indigo)
    }
}

/*
 * Shows the mix presets as selectable tags, marks as selected any preset that matches the current
 * query and tag, and passes clicks up through the given handler.
 */
// Lays out the sound mix presets in rows of two and wires each preset's tag to its selection callback.
@Composable
private fun SootheMixPresetGrid(query: String, tag: String?, onSelect: (SootheMixPreset) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // chunked(2) leaves the last row with one preset when the count is odd; because that tag
        // has weight 1f and is alone, it spans the full row width.
        SOOTHE_MIX_PRESETS.chunked(2).forEachIndexed { rowIndex, rowItems ->
            Row(
                modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // tagIndex numbers presets in list order from 120: row 1, index 1 gives 123.
                // IntrinsicSize.Min with fillMaxHeight makes both tags in a row match the taller
                // one. The remembered click lambda is rebuilt only when onSelect or preset
                // changes.
                rowItems.forEachIndexed { index, preset ->
                    SootheMixPresetTag(
                        preset = preset,
                        selected = preset.matches(query, tag),
                        seed = 120 + rowIndex * 2 + index,
                        onClick = remember(onSelect, preset) { { onSelect(preset) } },
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                    )
                }
            }
        }
    }
}

/*
 * Renders one tappable chip for a soothe mix preset. The chip shows a glyph for the primary track,
 * the primary track's localized title, and a "+" line naming the secondary track. The `selected`
 * flag sets the fill, the outline colour, the outline width and a trailing accent dot, and is
 * exposed to accessibility as a selected button. The caller owns selection and reacts through
 * `onClick`, so the chip keeps no state of its own.
 */
// Selectable chip showing a soothe mix preset's primary and secondary tracks.
@Composable
private fun SootheMixPresetTag(
    preset: SootheMixPreset,
    selected: Boolean,
    seed: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalAppPalette.current
    // Both titles are resolved from the track ids through `sootheTrackDisplayNameRes`, so they
    // follow the current locale.
    val primaryTitle = stringResource(sootheTrackDisplayNameRes(preset.primaryTrackId))
    val secondaryTitle = stringResource(sootheTrackDisplayNameRes(preset.secondaryTrackId))
    // Selected chips get a heavier outline, 1.8dp against 1.3dp, on top of the accent fill and
    // outline colours passed to `sketchCard`.
    val borderWidth = if (selected) 1.8.dp else 1.3.dp
    // Padding comes last in the modifier chain, so the 10/7/8/7dp inset lies inside the sketched
    // card and inside the click area rather than around them. The test tag embeds `preset.id` so
    // each chip can be found on its own.
    Row(
        modifier = modifier
            .heightIn(min = 46.dp)
            .appClickable(onClick = onClick)
            .sketchCard(
                fillColor = if (selected) palette.accentSoft else palette.surface,
                strokeColor = if (selected) palette.accent else palette.ink3,
                wobble = 10.dp,
                seed = seed,
                strokeWidth = borderWidth,
            )
            .semantics(mergeDescendants = true) {
                // `mergeDescendants` folds both title texts into this one node, so a screen reader
                // reads the chip as a single button with its selected state.
                this.selected = selected
                this.role = Role.Button
            }
            .testTag("chip_soothe_mix_${preset.id}")
            .padding(start = 10.dp, top = 7.dp, end = 8.dp, bottom = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 22dp box gives the glyph the same width in every chip, so the title columns
        // line up.
        Box(
            modifier = Modifier.size(22.dp),
            contentAlignment = Alignment.Center,
        ) {
            SootheTrackGlyph(soundId = preset.primaryTrackId, size = 22.dp)
        }
        // `weight(1f)` gives the titles whatever width is left, and each title ellipsizes on a
        // single line instead of pushing the dot out.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = primaryTitle,
                color = palette.ink,
                fontSize = 14.sp,
                lineHeight = 17.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = "+ $secondaryTitle",
                color = palette.ink2,
                fontSize = 12.5.sp,
                lineHeight = 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The dot is added only when selected. `spacedBy` puts gaps only between children that are
        // present, so an unselected chip's text column gains 15dp (7dp dot plus 8dp gap).
        if (selected) {
            Box(
                modifier = Modifier
                    .size(7.dp)
                    .background(palette.accent, CircleShape),
            )
        }
    }
}

/*
 * Renders the soothe sheet's now-playing card and picks one of three layouts from the second track
 * and the slot flag. A full mix shows two volume rows, each with a remove button that reports its
 * own track id. A lone track with an open slot shows its volume row plus a slot row; otherwise a
 * single tappable row appears. The card keeps no state: values come in as parameters and every
 * change leaves through the callbacks.
 */
// Draws the "now playing" card with its one or two track rows and their volume sliders.
@Composable
private fun SootheNowCard(
  firstId: String,
  firstTitle: String,
  secondId: String?,
  secondTitle: String?,
  hasSlot: Boolean,
  isActive: Boolean,
  primaryVolume: Float,
  mixVolume: Float,
  onSingleTap: () -> Unit,
  onSlotTap: () -> Unit,
  onPrimaryVolumeChange: (Float) -> Unit,
  onMixVolumeChange: (Float) -> Unit,
  onRemove: (String) -> Unit,
) {
  val palette = LocalAppPalette.current
  // Read here so the size animation below can follow the reduced-motion setting.
  val reducedMotion = LocalReducedMotion.current
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .padding(top = 2.dp, bottom = 12.dp)
      .testTag("card_soothe_now")
      .sketchCard(
        fillColor = palette.surface,
        strokeColor = palette.ink,
        wobble = 10.dp,
        seed = 131,
      )
      // 第二轨加入/移除时卡片连带展开收拢，不硬跳。
      .animateContentSize(AppMotion.spec(reducedMotion, AppMotion.effectsDefault()))
      .padding(start = 12.dp, top = 2.dp, end = 2.dp, bottom = 2.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // Both id and title must be non-null; with secondId = "a" but secondTitle = null, the card
    // falls through to the slot or single layout.
    if (secondId != null && secondTitle != null) {
      SootheNowVolumeLine(
        firstId,
        firstTitle,
        primaryVolume,
        onPrimaryVolumeChange,
        "slider_soothe_volume_primary",
      ) {
        // The remove label is formatted with this row's title, and the callback passes firstId so
        // the caller knows which track to drop.
        SootheCloseButton(
          stringResource(R.string.soothe_track_remove, firstTitle),
          "action_soothe_mix_remove_first",
          { onRemove(firstId) },
        )
      }
      // Bound to mixVolume and its own slider tag so the two sliders stay separate.
      SootheNowVolumeLine(
        secondId,
        secondTitle,
        mixVolume,
        onMixVolumeChange,
        "slider_soothe_volume_mix",
      ) {
        SootheCloseButton(
          stringResource(R.string.soothe_track_remove, secondTitle),
          "action_soothe_mix_remove_second",
          { onRemove(secondId) },
        )
      }
    } else if (hasSlot) {
      // The empty trailing block gives this row no remove button while only one track plays.
      SootheNowVolumeLine(
        firstId,
        firstTitle,
        primaryVolume,
        onPrimaryVolumeChange,
        "slider_soothe_volume_primary",
      ) {}
      SootheSlotLine(onSlotTap)
    } else {
      // This layout has no volume slider, only the active state and tap callback.
      SootheNowSingleLine(firstId, firstTitle, isActive, onSingleTap)
    }
  }
}

/*
 * Lays out one 44dp-tall row from its parameters, the ambient LocalAppPalette and string
 * resources, holding no state of its own. A glyph and a title that fills the leftover width come
 * first. A badge is added only for non-members, and the row ends with a tappable add action that
 * reports taps through the caller's onAction.
 */
// Single-line "soothe now" row: a glyph, the title, a membership badge for
// non-members, and a clickable add-layer action.
@Composable
private fun SootheNowSingleLine(
    glyph: String,
    title: String,
    isMember: Boolean,
    onAction: () -> Unit,
) {
    // Read once so that the title, card fill, outline and action label all share one palette.
    val palette = LocalAppPalette.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        SootheNowGlyph(glyph)
        Spacer(Modifier.size(8.dp))
        // Weight 1f gives the title whatever width the glyph, badge and action leave, so a long
        // title is cut to one line with an ellipsis instead of pushing the action off the row.
        Text(
            text = title,
            modifier = Modifier
                .weight(1f)
                .testTag("text_soothe_now_title"),
            color = palette.ink,
            fontSize = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // For non-members the badge sits between the title and the action, which narrows the title
        // by the badge's width; members see no badge.
        if (!isMember) {
            Stamp(
                text = stringResource(R.string.membership_badge),
                modifier = Modifier
                    .padding(start = 6.dp, end = 2.dp)
                    .testTag("stamp_soothe_layer_member")
            )
        }
        // The Box is the tap target. Its 44dp minimum height keeps the touch area as tall as the
        // row even though the drawn pill is smaller, and merged semantics with the Button role
        // expose it as a single button.
        Box(
            modifier = Modifier
                .heightIn(min = 44.dp)
                .appClickable(onClick = onAction)
                .semantics(mergeDescendants = true) { role = Role.Button }
                .testTag("action_soothe_layer")
                .padding(horizontal = 6.dp),
            contentAlignment = Alignment.Center
        ) {
            // Padding comes after sketchCard, so it sits inside the drawn card around the
            // single-line label.
            Text(
                text = stringResource(R.string.soothe_layer_add),
                modifier = Modifier
                    .sketchCard(
                        fillColor = palette.surface,
                        strokeColor = palette.accent,
                        wobble = 13.dp,
                        seed = 133,
                        strokeWidth = 1.3.dp
                    )
                    .padding(horizontal = 11.dp, vertical = 5.dp),
                color = palette.accent,
                fontSize = 13.5.sp,
                lineHeight = 16.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1
            )
        }
    }
}

/*
 * Lays out two private rows for the soothe sound sheet, both colored from the app palette read
 * through a composition local. One row shows a sound's glyph and title beside its volume slider
 * and forwards slider changes to the caller. The other shows a dashed mix slot with a hint and a
 * cancel button. Neither row keeps state of its own; values and callbacks come from the caller.
 */
// Row with the glyph and title on the left, the volume slider on the right,
// followed by the extra content.
@Composable
private fun SootheNowVolumeLine(
    glyph: String,
    title: String,
    volume: Float,
    onVolumeChange: (Float) -> Unit,
    sliderLabel: String,
    extras: @Composable () -> Unit
) {
    val palette = LocalAppPalette.current
    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {
        // In a Row, unweighted children such as extras are measured first, and the leftover width
        // is split 36 to 64 between the title group and the slider; for example, 200 dp left gives
        // 72 dp and 128 dp.
        Row(
            modifier = Modifier.weight(0.36f),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SootheNowGlyph(glyph)
            Spacer(Modifier.size(6.dp))
            Text(
                title,
                color = palette.ink,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The value text is the title formatted into a string resource, so it names the sound
        // rather than a number taken from volume.
        SootheVolumeSlider(
            volume = volume,
            onVolumeChange = onVolumeChange,
            modifier = Modifier.weight(0.64f),
            testTag = sliderLabel,
            contentDescription = stringResource(R.string.soothe_volume_named, title)
        )
        extras()
    }
}

// Row with the dashed mix slot and a button that cancels it.
@Composable
private fun SootheSlotLine(onCancel: () -> Unit) {
    val palette = LocalAppPalette.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 gives the slot all the width the close button leaves. Because the dashed slot
        // comes before the padding, it spans the full 34 dp box while the hint is inset by 10 dp.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(34.dp)
                .sootheDashedSlot(palette.accent, palette.bg)
                .testTag("slot_soothe_mix")
                .padding(horizontal = 10.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            Text(
                stringResource(R.string.soothe_slot_hint),
                color = palette.ink2,
                fontSize = 13.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Passes the label, the test tag and onCancel through unchanged, so a tap runs the
        // caller's cancel callback.
        SootheCloseButton(
            stringResource(R.string.soothe_slot_cancel),
            "action_soothe_slot_cancel",
            onCancel
        )
    }
}

/*
 * Private building blocks for a sound sheet: a close button drawing a two-stroke X, a modifier
 * that paints a wobbly dashed slot, a 20dp track glyph that shows a mic for recording tracks, and
 * a volume snapper. The composables take their colors from LocalAppPalette.
 */
/**
 * The X is two crossing diagonals, (18,6) to (6,18) and (6,6) to (18,18); it is built once and
 * shared by every close button.
 */
private val SootheGlyphX: ImageVector = strokeIcon(
    "lucide_x",
    24f,
    24f,
    2f,
    "M18 6 6 18",
    "M6 6l12 12",
)

// Fills the wobbly slot shape and traces it with a dashed outline.
@Composable
private fun Modifier.sootheDashedSlot(
    strokeColor: Color,
    fillColor: Color,
): Modifier {
    // Remembered without keys, so one shape instance serves every draw of this slot.
    val shape = remember { WobbleShape(8.dp, seed = 134) }
    // The lambda is rebuilt only when a color changes, so drawBehind keeps the same lambda across
    // other recompositions.
    val draw: DrawScope.() -> Unit = remember(fillColor, strokeColor) {
        {
            // The outline is rebuilt on each draw from the current size, so the slot follows
            // resizes.
            val outline = shape.createOutline(size, layoutDirection, this)
            // The cast requires WobbleShape to return a Generic outline; any other Outline kind
            // throws ClassCastException.
            val path = (outline as Outline.Generic).path
            // Fill goes first so the dashed stroke lies on top of it.
            drawPath(path, fillColor)
            drawPath(
                path = path,
                color = strokeColor,
                style = Stroke(
                    width = 1.4.dp.toPx(),
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx())),
                ),
            )
        }
    }
    return drawBehind(draw)
}

/**
 * A 44dp touch area around a 16dp icon; clearAndSetSemantics replaces the children's semantics, so
 * accessibility sees one button labeled contentDesc.
 */
@Composable
private fun SootheCloseButton(
    contentDesc: String,
    testTag: String,
    onClick: () -> Unit,
) {
    val palette = LocalAppPalette.current
    Box(
        modifier = Modifier
            .size(44.dp)
            .appClickable(onClick = onClick)
            .clearAndSetSemantics {
                contentDescription = contentDesc
                role = Role.Button
                this.testTag = testTag
            },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = SootheGlyphX,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = palette.ink2,
        )
    }
}

@Composable
private fun SootheNowGlyph(trackId: String) {
    val palette = LocalAppPalette.current
    // One Float drives both the 20dp box and the glyph size.
    val size = 20f
    Box(
        modifier = Modifier.size(size.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (isSootheRecordingTrack(trackId)) {
            Icon(
                imageVector = LucideIcons.Mic,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = palette.ink,
            )
        } else {
            SootheTrackGlyph(soundId = trackId, size = size.dp)
        }
    }
}

// Snaps the volume to 5% steps, kept within 10%..100%.
private fun quantizeSootheVolume(raw: Float): Float {
    // Example: 0.37 / 0.05 = 7.4, rounds to 7, giving 0.35; 0.02 rounds to 0 and is then raised to
    // 0.10.
    val snapped = (raw / 0.05f).roundToInt() * 0.05f
    // Clamping after snapping keeps 0.10 and 1.0 as the ends of the step range.
    return snapped.coerceIn(0.10f, 1f)
}

/*
 * Draws a sketch-style horizontal volume slider on a Canvas and turns taps, horizontal drags and
 * accessibility progress actions into volume changes. Volume stays in
 * SootheMinVolume..SootheMaxVolume. The drawing maps it to a thumb x, and emitVolumeAt maps a
 * touch x back to a volume; both use the same 10dp side padding, so thumb and finger line up.
 * Every emitted value passes through quantizeSootheVolume. The slider only reports changes through
 * onVolumeChange and draws whatever volume the caller passes back in.
 */
/**
 * Lower end of the range. Both the drawing and emitVolumeAt treat it as fraction 0, so touch input
 * never yields a volume below it.
 */
internal const val SootheMinVolume = 0.1f
internal const val SootheMaxVolume = 1f

@Composable
private fun SootheVolumeSlider(
    volume: Float,
    onVolumeChange: (Float) -> Unit,
    testTag: String,
    contentDescription: String,
    modifier: Modifier = Modifier
) {
    val palette = LocalAppPalette.current
    // The pointerInput blocks are keyed on Unit and never restart, so they read the latest volume
    // and callback through these states instead of the values captured at first composition.
    val currentVolume by rememberUpdatedState(volume)
    val currentOnVolumeChange by rememberUpdatedState(onVolumeChange)
    // Shapes are remembered so their fixed seeds and sizes are not rebuilt on every recomposition.
    val trackShape = remember { WobbleShape(cornerRadius = 4.dp, seed = 75, amplitude = 0.9f.dp, wavelength = 30.dp) }
    val fillShape = remember { WobbleShape(cornerRadius = 3.dp, seed = 76, amplitude = 1.4f.dp, wavelength = 12.dp) }
    val thumbShape = remember { WobbleShape(cornerRadius = 9.dp, seed = 77, amplitude = 1f.dp, wavelength = 14.dp) }

    Canvas(
        modifier = modifier
            .height(44.dp)
            .testTag(testTag)
            .semantics(mergeDescendants = false) {
                this.contentDescription = contentDescription
                progressBarRangeInfo = ProgressBarRangeInfo(volume, SootheMinVolume..SootheMaxVolume)
                // Accessibility services set the value directly. The target is quantized like
                // touch input, and returning true reports the action as handled.
                setProgress { target ->
                    val next = quantizeSootheVolume(target)
                    onVolumeChange(next)
                    true
                }
            }
            .pointerInput(Unit) {
                // A tap and each drag step go through emitVolumeAt with the same padding the
                // drawing uses.
                detectTapGestures { offset ->
                    emitVolumeAt(
                        offsetX = offset.x,
                        widthPx = size.width.toFloat(),
                        paddingPx = 10.dp.toPx(),
                        currentVolume = currentVolume,
                        currentOnVolumeChange = currentOnVolumeChange
                    )
                }
            }
            .pointerInput(Unit) {
                detectHorizontalDragGestures { change, _ ->
                    emitVolumeAt(
                        offsetX = change.position.x,
                        widthPx = size.width.toFloat(),
                        paddingPx = 10.dp.toPx(),
                        currentVolume = currentVolume,
                        currentOnVolumeChange = currentOnVolumeChange
                    )
                }
            }
    ) {
        val paddingPx = 10.dp.toPx()
        // Clamping to at least 1px keeps the division in emitVolumeAt and the track size positive
        // when the slider is narrower than its padding.
        val usableWidth = (size.width - paddingPx * 2f).coerceAtLeast(1f)
        val centerY = size.height / 2f
        // Example: volume 0.55 gives fraction (0.55 - 0.1) / 0.9 = 0.5, so with 20px padding and
        // 260px usable width the thumb centre sits at 20 + 130 = 150px.
        val fraction = (volume - SootheMinVolume) / (SootheMaxVolume - SootheMinVolume)
        val thumbX = paddingPx + fraction * usableWidth
        val trackHeight = 8.dp.toPx()
        val trackOutline = trackShape.createOutline(Size(usableWidth, trackHeight), layoutDirection, this)
        // Drawing needs the path inside a generic outline; the cast throws if the shape returns
        // any other outline kind.
        val trackPath = (trackOutline as Outline.Generic).path
        translate(left = paddingPx, top = centerY - trackHeight / 2f) {
            drawPath(
                path = trackPath,
                color = palette.ink2,
                style = Stroke(
                    width = 1.3f.dp.toPx(),
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round
                )
            )
        }
        // The fill starts 1.5dp inside the track's left edge and runs to the thumb centre.
        val fillStart = paddingPx + 1.5f.dp.toPx()
        val fillWidth = thumbX - fillStart
        // At or near the minimum volume the fill width is tiny or negative, so the fill is
        // skipped.
        if (fillWidth > 2.dp.toPx()) {
            val fillHeight = 6.dp.toPx()
            val fillOutline = fillShape.createOutline(Size(fillWidth, fillHeight), layoutDirection, this)
            val fillPath = (fillOutline as Outline.Generic).path
            translate(left = fillStart, top = centerY - fillHeight / 2f) {
                drawPath(fillPath, color = palette.accent)
            }
        }
        val thumbSize = 18.dp.toPx()
        val thumbOutline = thumbShape.createOutline(Size(thumbSize, thumbSize), layoutDirection, this)
        val thumbPath = (thumbOutline as Outline.Generic).path
        translate(left = thumbX - thumbSize / 2f, top = centerY - thumbSize / 2f) {
            // The thumb is filled with the surface colour first so the track does not show
            // through, then outlined in ink.
            drawPath(thumbPath, color = palette.surface)
            drawPath(
                path = thumbPath,
                color = palette.ink,
                style = Stroke(
                    width = 1.6f.dp.toPx(),
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round
                )
            )
        }
    }
}

/** Map a raw x position (px) to a snapped volume and emit it, but only when it actually changed. */
private fun emitVolumeAt(
    offsetX: Float,
    widthPx: Float,
    paddingPx: Float,
    currentVolume: Float,
    currentOnVolumeChange: (Float) -> Unit
) {
    val usable = (widthPx - paddingPx * 2f).coerceAtLeast(1f)
    // Example: width 300px, padding 20px, touch at x = 150 gives (150 - 20) / 260 = 0.5, then 0.1
    // + 0.5 × 0.9 = 0.55 before quantizing. Touches past either end clamp to 0 or 1.
    val fraction = ((offsetX - paddingPx) / usable).coerceIn(0f, 1f)
    val snapped = quantizeSootheVolume(SootheMinVolume + fraction * (SootheMaxVolume - SootheMinVolume))
    // Drags fire many events within one snapped step; this check keeps them from repeating the
    // same value to the callback.
    if (snapped != currentVolume) {
        currentOnVolumeChange(snapped)
    }
}

/*
 * Provides the drawing pieces for the soothing-sound sheet: stroke-drawn glyphs, a swipeable
 * recording row and a per-track glyph. The recording row wraps a PaperRow inside
 * SwipeRevealAction, and its leading glyph and trailing mark follow the live and selected flags.
 * SootheTrackGlyph draws the white, pink and brown noise tracks as a moon illustration. Every
 * other track id goes to sootheTrackIcon, which throws for an id it does not list.
 */
/** Lucide Wind，用于 dryer 曲目 */
private val SootheGlyphWind = strokeIcon(
    "lucide_wind", 24f, 24f, 1.8f,
    "M12.8 19.6A2 2 0 1 0 14 16H2",
    "M17.5 8a2.5 2.5 0 1 1 2 4H2",
    "M9.8 4.4A2 2 0 1 1 11 8H2",
)

/** Lucide AudioLines，用于 shush 曲目 */
private val SootheGlyphAudioLines = strokeIcon(
    "lucide_audio_lines", 24f, 24f, 1.8f,
    "M2 10v3", "M6 6v11", "M10 3v18", "M14 8v7", "M18 5v13", "M22 10v3",
)

/** 一条录音：可左滑露出删除按钮，行内显示名称和时长。 */
@Composable
private fun SootheRecordingRow(
    rec: SootheRecordingEntity, selected: Boolean, live: Boolean,
    onPlay: () -> Unit, onRename: () -> Unit, onDelete: () -> Unit, index: Int,
) {
    // The palette supplies the row background and both icon tints, so all colours follow the
    // current theme.
    val palette = LocalAppPalette.current
    val deleteLabel = stringResource(R.string.action_delete)
    // Both the swipe tag and the row tag below are built from rec.id, giving each recording its
    // own distinct tags. The play and rename callbacks and index are passed through unchanged.
    SwipeRevealAction(LucideIcons.Trash2, deleteLabel, "item_soothe_rec_${rec.id}", onDelete,
        onPlay, onRename, collapseSignal = index) {
        // The supporting text is rec.durationMs turned into a clock string by formatSootheClock.
        PaperRow(
            rec.name,
            "row_soothe_rec_${rec.id}",
            Modifier.background(palette.bg),
            formatSootheClock(rec.durationMs),
            {
                // The leading glyph is tinted blush only while live and ink otherwise. The live
                // flag is independent of selected, so a row can show either state alone.
                Icon(
                    imageVector = SootheGlyphAudioLines,
                    contentDescription = null,
                    tint = if (live) palette.blush else palette.ink,
                    modifier = Modifier.size(22.dp),
                )
            },
            trailing = {
                if (selected) {
                    // The trailing rail draws this Music mark only when selected; otherwise it
                    // stays empty.
                    Icon(
                        imageVector = LucideIcons.Music,
                        contentDescription = null,
                        tint = palette.ink,
                        modifier = Modifier.size(18.dp),
                    )
                }
            },
        )
    }
}

/** 曲目小插图：white/brown/pink 三种噪音用手绘月亮，其余曲目用图标。 */
@Composable
private fun SootheTrackGlyph(soundId: String, size: Dp = 28.dp) {
    val palette = LocalAppPalette.current
    // Only the three noise ids use the Moon illustration, told apart by accent, with white keeping
    // the default. Any other id is drawn through sootheTrackIcon, which calls error() for an id it
    // does not list. A new track id must therefore be added there, or composing its glyph throws
    // IllegalStateException. The padding is a tenth of size, so the default 28.dp leaves 2.8.dp on
    // each side and a 22.4.dp icon.
    when (soundId) {
        "white" -> Illustration(IllustrationKind.Moon, size)
        "pink" -> Illustration(IllustrationKind.Moon, size, accentColor = palette.blush)
        "brown" -> Illustration(IllustrationKind.Moon, size, accentColor = palette.mustard)
        else -> Icon(
            imageVector = sootheTrackIcon(soundId),
            contentDescription = null,
            tint = palette.ink,
            modifier = Modifier
                .size(size)
                .padding(size * 0.1f),
        )
    }
}

/** id → 图标；未知 id 直接抛异常。 */
private fun sootheTrackIcon(soundId: String): ImageVector = when (soundId) {
    "twinkle" -> LucideIcons.Star
    "rain" -> SootheGlyphCloudDrizzle
    "womb" -> LucideIcons.HeartStroke
    "dryer" -> SootheGlyphWind
    "shush" -> SootheGlyphAudioLines
    "waves" -> SootheGlyphWaves
    "lullaby" -> LucideIcons.Music
    "musicbox" -> LucideIcons.Music
    else -> error("没有图标的助眠曲目: $soundId")
}

/*
 * Renders the live-recording panel of the soothe sound sheet: a coral dot with a recording label,
 * a large elapsed-time readout, a countdown of the time left, and a row with cancel and stop
 * actions. The composable keeps no state of its own; the caller passes the elapsed milliseconds on
 * every recomposition and decides what the two callbacks do.
 */
/**
 * ms is the elapsed recording time in milliseconds, and both readouts come from it: with ms =
 * 30_000 the remaining text formats 60_000, and with ms = 95_000 it formats 0.
 */
@Composable
internal fun SootheSheetRecord(
  ms: Long,
  onStop: () -> Unit,
  onCancel: () -> Unit,
) {
  // Colours come from the palette provided through the composition local, so the panel follows the
  // active theme.
  val P = LocalAppPalette.current
  Column(
    modifier = Modifier.fillMaxWidth(),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Box(
        Modifier
          .padding(end = 6.dp)
          .size(10.dp)
          .background(P.coral, CircleShape),
      )
      Text(
        stringResource(R.string.soothe_recording_now),
        color = P.ink2, fontSize = 15.sp,
      )
    }
    // The tag lets UI tests read the elapsed time, and appNumFontFeatures is applied on top of the
    // scrap number style.
    Text(
      formatSootheClock(ms),
      style = scrapNumStyle(56.sp, P.ink)
        .copy(fontFeatureSettings = appNumFontFeatures),
      modifier = Modifier
        .padding(top = 6.dp)
        .testTag("text_soothe_record_elapsed"),
    )
    // Time left until the 90-second recording limit, never below zero.
    Text(
      stringResource(
        R.string.soothe_remain_clock,
        formatSootheClock((90_000L - ms).coerceAtLeast(0L)),
      ),
      color = P.ink3, fontSize = 13.sp,
      modifier = Modifier.padding(top = 4.dp),
    )

    Row(
      modifier = Modifier.fillMaxWidth().padding(top = 22.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Start,
    ) {
      TextAction(
        stringResource(R.string.soothe_record_cancel),
        onCancel,
        "action_soothe_record_cancel",
      )
      // The weighted spacer fills the leftover width, which keeps cancel at the start and stop at
      // the far end.
      Spacer(Modifier.weight(1f))
      SketchPrimaryButton(
        stringResource(R.string.copy_stop),
        onStop,
        "action_soothe_record_stop",
      )
    }
  }
}

/*
 * Builds the naming step shown after a soothe sound is recorded, and provides helpers to start a
 * recording and format playback time. The name field reports edits through a callback, which the
 * caller stores and passes back as the field's text. Discard and save are forwarded unchanged to
 * the caller. Starting a recording checks its preconditions, pauses any current playback, and only
 * then starts the recorder. Any failure along the way is turned into a message for the caller.
 */
/**
 * Upper bound on the name's length, used both to filter edits and as the placeholder's format
 * argument.
 */
private const val MAX_SOOTHE_NAME_CHARS = 10

@Composable
internal fun SootheSheetName(
  name: String,
  errorText: String?,
  onNameChange: (String) -> Unit,
  onDiscard: () -> Unit,
  onSave: () -> Unit,
) {
  val palette = LocalAppPalette.current
  Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    LinedField(
      label = androidx.compose.ui.res.stringResource(R.string.soothe_name_label),
    ) {
      // An edit that would make the name longer than the limit is dropped, not cut short, so
      // pasting 12 characters leaves the name unchanged.
      LineInput(
        value = name,
        onValueChange = { value -> if (value.length <= MAX_SOOTHE_NAME_CHARS) onNameChange(value) },
        placeholder = androidx.compose.ui.res.stringResource(
          R.string.soothe_name_hint,
          MAX_SOOTHE_NAME_CHARS
        ),
        testTag = "field_soothe_record_name",
        singleLine = true,
      )
    }
    // The error line takes up no space unless the caller supplies a message.
    if (errorText != null) {
      Text(
        text = errorText,
        fontSize = 12.sp,
        color = palette.danger,
        modifier = androidx.compose.ui.Modifier.padding(top = 8.dp),
      )
    }
    Row(
      modifier = androidx.compose.ui.Modifier
        .fillMaxWidth()
        .padding(top = 18.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      TextAction(
        text = androidx.compose.ui.res.stringResource(R.string.copy_discard),
        onClick = onDiscard,
        testTag = "action_soothe_record_discard",
      )
      // The weighted spacer takes the leftover width, pinning discard to the left edge and save to
      // the right.
      Spacer(androidx.compose.ui.Modifier.weight(1f))
      SketchPrimaryButton(
        text = androidx.compose.ui.res.stringResource(R.string.copy_save_and_play),
        onClick = onSave,
        testTag = "action_soothe_record_save",
      )
    }
  }
}
/**
 * Resumes playback only when it is stopped and sootheCanStart accepts the current player state.
 */
internal fun playSootheIfIdle() {
  val state = SoothePlayer.state.value
  if (!state.playing && sootheCanStart(state)) SoothePlayer.play()
}

fun startSootheRecording(
  app: android.app.Application,
  babyId: UUID?,
  recordings: List<SootheRecordingEntity>,
  recorder: SootheRecorder,
  onStarted: () -> Unit,
  onMaxDuration: () -> Unit,
  onError: (String) -> Unit,
) {
  // Every throw in this block, including the missing-baby and recording-limit checks, ends up in
  // the catch below.
  try {
    if (babyId == null) {
      error("请先在首页创建宝宝档案")
    }
    // Both checks run before playback is paused, so a refused start leaves the player as it was.
    SootheRecordingLimits.requireRoomForAnother(recordings.size)
    if (SoothePlayer.state.value.playing) SoothePlayer.pause()
    // The millisecond timestamp gives each recording its own file name in the app cache directory.
    recorder.start(
      outputFile = File(app.cacheDir, "soothe-rec-${System.currentTimeMillis()}.m4a"),
      onMaxDuration = onMaxDuration,
    )
    // Runs only if start returned without throwing.
    onStarted()
  } catch (error: Throwable) {
    // Runs even when the failure came before start, so the recorder is reset on every error path.
    recorder.cancel()
    app.parentError(
      tag = "Soothe",
      what = "开始录音失败",
      e = error,
      fallbackRes = R.string.copy_couldn_t_start_recording,
    ).let(onError)
  }
}

/**
 * Drops partial seconds and pads seconds to two digits, so 75500 gives 1:15 and 5000 gives 0:05.
 * Minutes never wrap into hours, so 3600000 gives 60:00.
 */
fun formatSootheClock(ms: Long): String {
  val total = (ms / 1000).toInt()
  val min = total / 60
  val sec = total % 60
  return "$min:${sec.toString().padStart(2, '0')}"
}
