/*
 * Lays out the walk-record form: a large timer ring showing the elapsed seconds, a "since" caption
 * once a start time exists, start and end time rows, an optional spoken-duration row, then note
 * and photo rows. It keeps no state of its own. Every value arrives as a parameter and every tap
 * or edit leaves through a callback, so the caller owns the timer, the times and the flags, and
 * must recompose with new values. The duration editor opens from both the ring's start control and
 * the duration row, which share onDurationClick.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.FieldValue
import com.cyvador.bubbook.ui.components.sketch.LinedField
import com.cyvador.bubbook.ui.components.sketch.RingSize
import com.cyvador.bubbook.ui.components.sketch.TimerRing
import com.cyvador.bubbook.ui.components.sketch.sketchPencil
import com.cyvador.bubbook.ui.home.formatSpokenDuration
import com.cyvador.bubbook.ui.i18n.rememberUiCopy
import com.cyvador.bubbook.ui.theme.appNumFontFeatures
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.scrapNumStyle

@Composable
fun WalkFields(
    durationSec: Int,
    running: Boolean,
    started: Boolean,
    showDuration: Boolean,
    startTime: Long,
    endTime: Long,
    startAuto: Boolean,
    endAuto: Boolean,
    durationRecomputed: Boolean,
    note: String,
    photoPath: String,
    onToggle: () -> Unit,
    onDurationClick: () -> Unit,
    onStartTimeClick: () -> Unit,
    onEndTimeClick: () -> Unit,
    onNoteChange: (String) -> Unit,
    onPickPhoto: () -> Unit,
    onRemovePhoto: () -> Unit,
) {
    val p = LocalAppPalette.current
    // faceState carries both the ring's visual state and its caption resource, chosen together
    // from running, started and durationSec, so the ring and its label always change in step.
    val faceState = ringFace(running, started, durationSec)
    Spacer(Modifier.height(6.dp))
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        // The ring's digits come from formatSleepClock and its arc from ringSweep, both fed the
        // same durationSec. A tap on the ring calls onToggle, and its start control calls
        // onDurationClick. The content lambda ignores its argument and draws nothing.
        TimerRing(
            elapsedText = formatSleepClock(durationSec),
            state = faceState.state,
            caption = stringResource(faceState.captionRes),
            size = RingSize.Big,
            progress = ringSweep(durationSec),
            onToggle = onToggle,
            onEdit = onDurationClick,
            testTag = "action_walk_toggle",
            editTestTag = "action_walk_edit_duration",
        ) { _ -> }
    }
    // A startTime of 0 counts as unset, so the caption shows only after the walk has started and a
    // real start time exists.
    if (started && startTime > 0L) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 0.dp, top = 10.dp, end = 0.dp, bottom = 14.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                formatHm(startTime),
                style = scrapNumStyle(16.sp, p.ink).copy(fontFeatureSettings = appNumFontFeatures),
            )
            Spacer(Modifier.width(4.dp))
            // The wording after the clock time follows running, so a paused walk reads differently
            // from one in progress.
            Text(
                stringResource(
                    if (running) R.string.form_walk_since_running else R.string.form_walk_since_paused,
                ),
                color = p.ink2,
                fontSize = 14.sp,
            )
        }
    } else {
        // This 14dp gap matches the caption row's bottom padding, keeping the time rows near the
        // same place whether or not the caption shows.
        Spacer(Modifier.height(14.dp))
    }
    // showAutoSwatch flags a start time that was filled in automatically, and autoStamp supplies
    // the text for that mark. The end row below works the same way with endAuto.
    TimeLine(
        label = stringResource(R.string.form_walk_start),
        millis = startTime,
        onClick = onStartTimeClick,
        testTag = "field_record_start",
        emptyText = stringResource(R.string.form_start_auto),
        showTrailing = startAuto,
    )
    TimeLine(
        label = stringResource(R.string.form_walk_end),
        millis = endTime,
        onClick = onEndTimeClick,
        testTag = "field_record_end",
        emptyText = stringResource(R.string.form_end_auto),
        showTrailing = endAuto,
    )
    if (showDuration) {
        // The copy bundle lets formatSpokenDuration word durationSec in the current UI language.
        val c = rememberUiCopy()
        LinedField(
            label = stringResource(R.string.form_walk_duration),
            onClick = onDurationClick,
            clickTag = "field_walk_duration",
            content = {
                FieldValue(text = formatSpokenDuration(durationSec.toLong(), c))
            },
            trailing = {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The recomputed badge appears only when the caller sets durationRecomputed,
                    // next to the pencil icon. The icon is decorative and has no content
                    // description.
                    if (durationRecomputed) {
                        Scrib(stringResource(R.string.form_recomputed), 12.5.sp)
                    }
                    Icon(
                        sketchPencil,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = p.ink2,
                    )
                }
            },
        )
    }
    // The note and photo rows are always shown. photoPath passes to PhotoLine unchanged, together
    // with the pick and remove callbacks.
    NoteLine(
        value = note,
        onValueChange = onNoteChange,
        placeholder = stringResource(R.string.copy_e_g_two_loops_around_the_block_got_some_),
    )
    PhotoLine(photoPath, onPickPhoto, onRemovePhoto)
}
