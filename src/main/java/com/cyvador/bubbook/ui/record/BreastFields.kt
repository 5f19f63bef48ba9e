/*
 * Draws the breastfeeding part of a record form: two timer rings for left and right, an optional
 * hand-written hint pointing at the side that last ended, the combined total, auto-fill chips, a
 * last-side picker, start and end times, a note and a photo. BreastFields keeps no state of its
 * own; every value arrives as a parameter and every tap leaves through a callback, so the caller
 * owns durations, the active side and the auto-fill mode and must pass updated values back for the
 * screen to change. Each ring works out its look from ringFace, breastSideResumable and ringSweep,
 * using only its own side and duration.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.ui.components.sketch.CirclePick
import com.cyvador.bubbook.ui.components.sketch.LinedField
import com.cyvador.bubbook.ui.components.sketch.RingSize
import com.cyvador.bubbook.ui.components.sketch.SketchChip
import com.cyvador.bubbook.ui.components.sketch.TimerRing
import com.cyvador.bubbook.ui.components.sketch.strokeIcon
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.appNumFontFeatures
import com.cyvador.bubbook.ui.theme.scrapNumStyle

/**
 * Built once when the file loads and shared by both hint branches; the path draws a curve inside a
 * 60 by 40 viewport that ends in an arrowhead, and the right-hand branch mirrors it instead of
 * using a second path.
 */
private val BreastArrow: ImageVector = strokeIcon(
    name = "breast_arrow",
    viewportWidth = 60f,
    viewportHeight = 40f,
    strokeWidth = 1.8f,
    "M4 6 C14 30 34 34 52 26 M44 20 l8 6 l-9 4",
)

/**
 * Four side values play different roles: side marks the running ring, lastSide is the picker's
 * current string, lastFeedSide feeds ring resumability and picker visibility, and breastSide only
 * drives the hint. mode defaults to null, which hides the auto-fill chips whatever the durations
 * are.
 */
@Composable
internal fun BreastFields(
    leftDuration: Int,
    rightDuration: Int,
    side: FeedSide?,
    lastSide: String,
    resumable: Boolean,
    lastFeedSide: FeedSide?,
    breastSide: String? = null,
    startMillis: Long,
    endMillis: Long,
    startAuto: Boolean,
    endAuto: Boolean,
    note: String,
    photoPath: String,
    onSideToggle: (FeedSide) -> Unit,
    onDurationClick: (FeedSide) -> Unit,
    onLastSideChange: (String) -> Unit,
    onStartTimeClick: () -> Unit,
    onEndTimeClick: () -> Unit,
    onNoteChange: (String) -> Unit,
    onPickPhoto: () -> Unit,
    onRemovePhoto: () -> Unit,
    mode: BreastAutoFillMode? = null,
    onModeChange: (BreastAutoFillMode) -> Unit = {},
) {
    val palette = LocalAppPalette.current
    Spacer(Modifier.height(14.dp))
    // Both rings take weight 1f, so they split the width evenly around a 6dp gap, and they share
    // the same callbacks, each passing its own FeedSide.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        BreastRing(
            ringSide = FeedSide.LEFT,
            duration = leftDuration,
            currentSide = side,
            resumable = resumable,
            lastFeedSide = lastFeedSide,
            modifier = Modifier.weight(1f),
            onToggle = onSideToggle,
            onEdit = onDurationClick,
        )
        BreastRing(
            ringSide = FeedSide.RIGHT,
            duration = rightDuration,
            currentSide = side,
            resumable = resumable,
            lastFeedSide = lastFeedSide,
            modifier = Modifier.weight(1f),
            onToggle = onSideToggle,
            onEdit = onDurationClick,
        )
    }

    // Only the exact lowercase strings "left" and "right" show the hint; null, "unknown" or any
    // other value falls through to the 10dp spacer, so the block below moves up by about 34dp.
    if (breastSide == "left" || breastSide == "right") {
        val leftHint = breastSide == "left"
        val manualSide = stringResource(
            if (leftHint) com.cyvador.bubbook.R.string.form_side_left
            else com.cyvador.bubbook.R.string.form_side_right,
        )
        // Used below as the hint's content description, so screen readers hear this sentence
        // rather than the handwritten label.
        val description = stringResource(
            com.cyvador.bubbook.R.string.record_last_ended,
            manualSide,
        )
        // 上次结束一侧的手写提示，配一支弯曲箭头。
        Box(
            modifier = Modifier.fillMaxWidth().height(44.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The label sits against the hinted side's edge with a 20dp inset from it and is
            // tilted -3 degrees to look handwritten.
            Text(
                text = stringResource(
                    com.cyvador.bubbook.R.string.form_breast_previous,
                    manualSide,
                ),
                modifier = Modifier
                    .align(if (leftHint) Alignment.TopStart else Alignment.TopEnd)
                    .padding(
                        start = if (leftHint) 20.dp else 0.dp,
                        end = if (leftHint) 0.dp else 20.dp,
                        top = 8.dp,
                    )
                    .graphicsLayer { rotationZ = -3f }
                    .testTag("field_breast_previous_last_side")
                    .semantics { contentDescription = description },
                color = palette.coral,
                fontSize = 14.sp,
            )
            // The left arrow starts at TopStart and is pushed 142dp right, then rotated -150
            // degrees. The right branch aligns to TopEnd, shifts 142dp left and flips with scaleX
            // -1 and rotation +150, giving a mirror image of the left arrow.
            if (leftHint) {
                Icon(
                    imageVector = BreastArrow,
                    contentDescription = null,
                    modifier = Modifier
                        .offset(x = 142.dp, y = (-4).dp)
                        .graphicsLayer { rotationZ = -150f }
                        .size(width = 44.dp, height = 30.dp),
                    tint = palette.coral,
                )
            } else {
                Icon(
                    imageVector = BreastArrow,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = (-142).dp)
                        .graphicsLayer { scaleX = -1f; rotationZ = 150f }
                        .size(width = 44.dp, height = 30.dp),
                    tint = palette.coral,
                )
            }
        }
    } else {
        // Keeps a small gap above the total when no hint is drawn.
        Spacer(Modifier.height(10.dp))
    }
    // 只有已有时长时才显示自动填充按钮。
    val allMode = mode.takeIf { leftDuration + rightDuration > 0 }
    // 有自动填充按钮时压缩底部间距。
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(bottom = if (allMode != null) 10.dp else 18.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        // alignByBaseline on both texts lines up the 17sp label with the 30sp number, even though
        // the Row itself aligns to the top.
        Text(
            text = stringResource(com.cyvador.bubbook.R.string.form_breast_total),
            modifier = Modifier.alignByBaseline(),
            color = palette.ink,
            fontSize = 17.sp,
        )
        // The total is the sum of both sides passed through formatBreastDuration; for example,
        // left 300 and right 120 show formatBreastDuration(420).
        Text(
            text = formatBreastDuration(leftDuration + rightDuration),
            modifier = Modifier.alignByBaseline().padding(horizontal = 4.dp),
            style = scrapNumStyle(30.sp, palette.ink).copy(fontFeatureSettings = appNumFontFeatures),
        )
    }
    // allMode is non-null only when mode is set and the summed duration is above zero, so with
    // both durations at 0 the chips stay hidden. When they show, the total row's bottom padding
    // drops from 18dp to 10dp because the chip row adds its own 16dp.
    if (allMode != null) BreastAutoFillActions(mode = allMode, onModeChange = onModeChange)

    // Whether the picker shows is decided by breastLastSidePickerVisible from both durations and
    // lastFeedSide. The label lambda only receives entries from the options list, so its else
    // branch throws only if an option is added without a matching string.
    if (breastLastSidePickerVisible(leftDuration, rightDuration, lastFeedSide)) {
        LinedField(label = stringResource(com.cyvador.bubbook.R.string.form_last_side)) {
            CirclePick(
                options = listOf("left", "right", "unknown"),
                selected = lastSide,
                onSelect = onLastSideChange,
                label = { option ->
                    stringResource(
                        when (option) {
                            "left" -> com.cyvador.bubbook.R.string.form_side_left
                            "right" -> com.cyvador.bubbook.R.string.form_side_right
                            "unknown" -> com.cyvador.bubbook.R.string.form_side_unknown
                            else -> error("未知最后一侧: $option")
                        },
                    )
                },
                optionTestTag = { option -> "field_breast_last_side_$option" },
            )
        }
    }

    // The auto tag appears beside the time only while startAuto is true; the end line below
    // follows the same rule with endAuto.
    TimeLine(
        label = stringResource(com.cyvador.bubbook.R.string.form_start),
        millis = startMillis,
        onClick = onStartTimeClick,
        testTag = "field_record_start",
        emptyText = stringResource(com.cyvador.bubbook.R.string.form_start_auto),
        showTrailing = startAuto,
    )
    TimeLine(
        label = stringResource(com.cyvador.bubbook.R.string.form_end),
        millis = endMillis,
        onClick = onEndTimeClick,
        testTag = "field_record_end",
        emptyText = stringResource(com.cyvador.bubbook.R.string.form_end_auto),
        showTrailing = endAuto,
    )
    // The note and photo rows simply forward their values and callbacks; this composable does not
    // alter them.
    NoteLine(
        value = note,
        onValueChange = onNoteChange,
        placeholder = stringResource(com.cyvador.bubbook.R.string.copy_e_g_ate_well_today),
    )
    PhotoLine(
        photoPath = photoPath,
        onPick = onPickPhoto,
        onRemove = onRemovePhoto,
    )
}

/**
 * Each chip is active only when mode equals its own value, so exactly one of the three is
 * highlighted. A tap reports its mode through onModeChange, even when that chip is already active,
 * and nothing changes until the caller passes the new mode back. FlowRow wraps the chips onto
 * centred lines when the width is too narrow.
 */
@Composable
private fun BreastAutoFillActions(
    mode: BreastAutoFillMode,
    onModeChange: (BreastAutoFillMode) -> Unit,
) {
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SketchChip(
            text = stringResource(com.cyvador.bubbook.R.string.form_side_left),
            selected = mode == BreastAutoFillMode.LEFT,
            onClick = { onModeChange(BreastAutoFillMode.LEFT) },
            testTag = "action_breast_autofill_left",
        )
        SketchChip(
            text = stringResource(com.cyvador.bubbook.R.string.form_side_right),
            selected = mode == BreastAutoFillMode.RIGHT,
            onClick = { onModeChange(BreastAutoFillMode.RIGHT) },
            testTag = "action_breast_autofill_right",
        )
        SketchChip(
            text = stringResource(com.cyvador.bubbook.R.string.form_breast_split_half),
            selected = mode == BreastAutoFillMode.SPLIT,
            onClick = { onModeChange(BreastAutoFillMode.SPLIT) },
            testTag = "action_breast_autofill_split",
        )
    }
}

/**
 * A ring is active only when currentSide equals its side, so at most one ring is active and none
 * is when currentSide is null. Resumability is judged per ring from the shared resumable flag,
 * lastFeedSide, this side and its duration. A tap toggles the side and a long press asks to edit
 * its duration.
 */
@Composable
private fun BreastRing(
    ringSide: FeedSide,
    duration: Int,
    currentSide: FeedSide?,
    resumable: Boolean,
    lastFeedSide: FeedSide?,
    modifier: Modifier,
    onToggle: (FeedSide) -> Unit,
    onEdit: (FeedSide) -> Unit,
) {
    val palette = LocalAppPalette.current
    val face = ringFace(
        running = currentSide == ringSide,
        started = breastSideResumable(resumable, lastFeedSide, ringSide, duration),
        seconds = duration,
    )
    val sideLabel = if (ringSide == FeedSide.LEFT) {
        com.cyvador.bubbook.R.string.form_side_left
    } else {
        com.cyvador.bubbook.R.string.form_side_right
    }
    // The lowercase suffix builds the ring's toggle and edit test tags, for example
    // "action_breast_toggle_left".
    val sideTag = if (ringSide == FeedSide.LEFT) "left" else "right"
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // TimerRing passes selected into the centre lambda, which switches the side label between
        // onAccent and ink so it stays readable on the active fill.
        TimerRing(
            heading = { selected ->
                Text(
                    text = stringResource(sideLabel),
                    color = if (selected) palette.onAccent else palette.ink,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium,
                )
            },
            elapsedText = formatBreastDuration(duration),
            state = face.state,
            caption = stringResource(face.captionRes),
            size = RingSize.Pair,
            progress = ringSweep(duration),
            onToggle = { onToggle(ringSide) },
            onEdit = { onEdit(ringSide) },
            testTag = "action_breast_toggle_$sideTag",
            editTestTag = "action_breast_edit_$sideTag",
        )
    }
}

/** 两侧都计过时长、又不知道最后喂的是哪一侧时，才请用户选"最后一侧"。 */
internal fun breastLastSidePickerVisible(leftSec: Int, rightSec: Int, lastFeedSide: FeedSide?): Boolean =
    leftSec > 0 && rightSec > 0 && lastFeedSide == null
