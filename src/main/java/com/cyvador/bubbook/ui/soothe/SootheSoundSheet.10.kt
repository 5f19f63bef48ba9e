/*
 * Draws a sketch-style horizontal volume slider on a Canvas and turns taps, horizontal drags and
 * accessibility progress actions into volume changes. Volume stays in
 * SootheMinVolume..SootheMaxVolume. The drawing maps it to a thumb x, and emitVolumeAt maps a
 * touch x back to a volume; both use the same 10dp side padding, so thumb and finger line up.
 * Every emitted value passes through quantizeSootheVolume. The slider only reports changes through
 * onVolumeChange and draws whatever volume the caller passes back in.
 */
package com.cyvador.bubbook.ui.soothe

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.ui.components.sketch.WobbleShape
import com.cyvador.bubbook.ui.theme.LocalAppPalette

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
    val trackShape = remember { WobbleShape(rimPadding = 4.dp, seed = 75, strokeWidth = 0.9f.dp, segmentLength = 30.dp) }
    val fillShape = remember { WobbleShape(rimPadding = 3.dp, seed = 76, strokeWidth = 1.4f.dp, segmentLength = 12.dp) }
    val thumbShape = remember { WobbleShape(rimPadding = 9.dp, seed = 77, strokeWidth = 1f.dp, segmentLength = 14.dp) }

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
