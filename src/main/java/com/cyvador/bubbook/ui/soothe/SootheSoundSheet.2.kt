/*
 * Builds the pick page of the soothe sound sheet as one stateless composable: every value comes
 * from the caller and every user action goes back out through a callback. A fixed now-playing card
 * sits above a scrolling list whose maximum height animates, and status messages and the record
 * button follow the list. Flags such as layering, mixPending and recordingFull are worked out once
 * from state and recordings and then passed to the card, the rows and the button. Each recording
 * row's selected and live marks come from the shared helpers sootheTrackSelected and
 * sootheTapAction.
 */
package com.cyvador.bubbook.ui.soothe

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.datastore.SOOTHE_MELODY_TRACK_IDS
import com.cyvador.bubbook.data.datastore.SOOTHE_NOISE_TRACK_IDS
import com.cyvador.bubbook.data.datastore.SootheMixPreset
import com.cyvador.bubbook.data.datastore.sootheRecordingTrackId
import com.cyvador.bubbook.data.soothe.SootheRecordingEntity
import com.cyvador.bubbook.ui.components.rememberSwipeCollapseEpoch
import com.cyvador.bubbook.ui.components.sketch.SketchPrimaryButton
import com.cyvador.bubbook.ui.components.sketch.Stamp
import com.cyvador.bubbook.ui.components.sketch.TapeLabel
import com.cyvador.bubbook.ui.components.sketch.TapeTone
import com.cyvador.bubbook.ui.theme.AppMotion
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LocalReducedMotion
import com.cyvador.bubbook.ui.theme.LucideIcons
import java.util.UUID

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
            tokenSpec = AppMotion.effectsDefault(),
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
            primaryTrackId = state.trackId,
            primaryTitle = primaryTitle,
            mixTrackId = state.mixTrackId,
            mixTitle = mixTitle,
            awaitingMixSlot = mixPending,
            isMember = isMember,
            primaryVolume = state.volume,
            mixVolume = state.mixVolume,
            onLayer = onLayer,
            onCancelAwaitingSlot = onCancelSlot,
            onPrimaryVolume = onPrimaryVolume,
            onMixVolume = onMixVolume,
            onRemoveTrack = onRemoveTrack,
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
                        label = stringResource(R.string.membership_badge),
                        modifier = Modifier
                            .padding(end = 12.dp)
                            .testTag("stamp_soothe_mix_member"),
                    )
                }
            }
            // The grid gets both current track ids so it can reflect what is already playing, and
            // it reports a chosen preset through onApplyMix.
            SootheMixPresetGrid(
                primaryTrackId = state.trackId,
                mixTrackId = state.mixTrackId,
                onApplyMix = onApplyMix,
            )
            SootheSectionLabel(
                label = stringResource(R.string.soothe_section_noise),
                tone = TapeTone.Sage,
            )
            // Rows follow the order of SOOTHE_NOISE_TRACK_IDS, and each row gets the whole state
            // and reports its id through onPickPreset.
            SOOTHE_NOISE_TRACK_IDS.forEach { id ->
                SoothePresetRow(
                    trackId = id,
                    state = state,
                    onPick = onPickPreset,
                )
            }

            SootheSectionLabel(
                label = stringResource(R.string.soothe_section_melody),
                tone = TapeTone.Indigo,
            )
            // Built the same way as the noise rows, in the order of SOOTHE_MELODY_TRACK_IDS.
            SOOTHE_MELODY_TRACK_IDS.forEach { id ->
                SoothePresetRow(
                    trackId = id,
                    state = state,
                    onPick = onPickPreset,
                )
            }
            val myRecordingsTitle = context.getString(R.string.soothe_my_recordings)
            // The count annotation, for example "3 / 5", appears only when a baby profile exists.
            TapeLabel(
                text = myRecordingsTitle,
                modifier = Modifier.padding(top = 18.dp, bottom = 4.dp),
                annotation = if (babyId != null) {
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
                        recording = recording,
                        selected = sootheTrackSelected(tid, state),
                        live = state.playing && sootheTapAction(tid, state, mixPending) == SootheTap.Toggle,
                        onPick = { onPickRecording(recording) },
                        onRename = { onRename(recording) },
                        onDelete = { onDelete(recording) },
                        swipeCollapseEpoch = recordingSwipeCollapseEpoch,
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
                label = recordLabel,
                onClick = onRecord,
                testTag = "action_soothe_record",
                iconBefore = LucideIcons.mic,
                fullWidth = true,
                enabled = babyId != null && !recordingFull,
            )
            // The badge sits on the button's top-end corner.
            if (showChangeBadge) {
                // Aligned to the Box's top-end corner, shifted 6dp up and painted with the palette
                // background behind the label.
                Stamp(
                    label = stringResource(R.string.membership_badge),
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
