/*
 * Decides what a tap on a soothe track should do and draws parts of the sound sheet: section
 * labels, preset rows, track titles and a playing stamp. One selection check, a match against
 * either the main track or the mix track, drives both the tap decision and the row stamp, so a
 * stamped row is exactly one the tap logic treats as selected. Titles prefer a custom title, then
 * a saved recording's name, then a string resource.
 */
package com.cyvador.bubbook.ui.soothe

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.datastore.isSootheRecordingTrack
import com.cyvador.bubbook.data.datastore.parseSootheRecordingId
import com.cyvador.bubbook.data.datastore.sootheTrackDisplayNameRes
import com.cyvador.bubbook.data.datastore.sootheTrackIdsMatch
import com.cyvador.bubbook.data.soothe.SootheRecordingEntity
import com.cyvador.bubbook.ui.components.sketch.PaperRow
import com.cyvador.bubbook.ui.components.sketch.Stamp
import com.cyvador.bubbook.ui.components.sketch.StampTone
import com.cyvador.bubbook.ui.components.sketch.TapeLabel
import com.cyvador.bubbook.ui.components.sketch.TapeTone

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
        note = note,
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
        slug = "chip_soothe_$id",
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
