/*
 * Draws an integer slider on a Compose Canvas using WobbleShape outlines, and turns taps,
 * horizontal drags and accessibility set-progress actions into step-snapped values passed to
 * onValueChange. The caller owns the value: the composable stores none, it only draws where the
 * current value maps through xOf and reports new ones. Gesture handlers and the draw pass share
 * one horizontal span inset 12dp from each edge, so touches map back onto the drawn track.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.appNumFontFeatures
import com.cyvador.bubbook.ui.theme.scrapNumStyle
import kotlin.math.roundToInt

@Composable
fun SketchSlider(
    value: Int,
    onValueChange: (Int) -> Unit,
    min: Int,
    max: Int,
    step: Int,
    labels: List<Int>,
    testTag: String,
    contentDescription: String,
    modifier: Modifier = Modifier,
) {
    // Invalid arguments fail composition with IllegalStateException, so callers must clamp value
    // into min..max before passing it.
    check(step > 0) { "滑杆步进必须大于 0" }
    check(max >= min) { "滑杆范围颠倒: $min..$max" }
    check(value in min..max) { "滑杆值越界: $value" }
    val p = LocalAppPalette.current
    val measurer = rememberTextMeasurer()
    val labelStyle = scrapNumStyle(12.sp, p.ink3).copy(fontFeatureSettings = appNumFontFeatures)
    // The gesture detectors are keyed only on min, max and step, so they keep running across
    // recompositions. Reading value and callback through these holders lets them use the newest
    // ones without restarting.
    val latestValue = rememberUpdatedState(value)
    val changeValue = rememberUpdatedState(onValueChange)
    // Remembered so each shape instance is created once and reused across recompositions.
    val track = remember { WobbleShape(cornerRadius = 34.dp, seed = 71) }
    val fill = remember { WobbleShape(cornerRadius = 11.dp, seed = 73) }
    val thumb = remember { WobbleShape(cornerRadius = 16.dp, seed = 72) }
    // Maps a slider value to its horizontal pixel position on the track.
    fun xOf(start: Float, span: Float, v: Int): Float =
        start + (v - min).toFloat() / (max - min).coerceAtLeast(1) * span

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(52.dp)
            .testTag(testTag)
            .semantics(mergeDescendants = false) {
                this.contentDescription = contentDescription
                // steps counts the positions strictly between min and max. For example, min 0, max
                // 100 and step 10 gives 100/10 − 1 = 9, and a one-step range is clamped to 0.
                progressBarRangeInfo = ProgressBarRangeInfo(
                    current = value.toFloat(),
                    range = min.toFloat()..max.toFloat(),
                    steps = ((max - min) / step - 1).coerceAtLeast(0),
                )
                // Snaps the requested progress to the step grid from min and clamps it. For
                // example, with min 0 and step 10, progress 37 gives 3.7, which rounds to 4, so
                // the value is 40.
                setProgress { progress ->
                    onValueChange((min + ((progress - min) / step).roundToInt() * step).coerceIn(min, max))
                    true
                }
            }
            .pointerInput(min, max, step) {
                // Uses the same 12dp insets as the draw pass so that sliderValueAt converts the
                // touch x on the same span the thumb is drawn on.
                detectTapGestures { point ->
                    val sx = 12.dp.toPx()
                    val ex = size.width - 12.dp.toPx()
                    val next = sliderValueAt(point.x, sx, ex, min, max, step)
                    // Only changed values are reported, so repeated touches within one step do not
                    // call the callback again.
                    if (next != latestValue.value) changeValue.value(next)
                }
            }
            .pointerInput(min, max, step) {
                // Each move is converted from its absolute position rather than the drag delta, so
                // the value follows the finger directly.
                detectHorizontalDragGestures { change, _ ->
                    val sx = 12.dp.toPx()
                    val ex = size.width - 12.dp.toPx()
                    val next = sliderValueAt(change.position.x, sx, ex, min, max, step)
                    if (next != latestValue.value) changeValue.value(next)
                }
            },
    ) {
        val sx = 12.dp.toPx()
        // Clamped to at least 1px so a very narrow canvas still gives a positive track size and
        // xOf span.
        val span = (size.width - sx - 12.dp.toPx()).coerceAtLeast(1f)
        val y = 16.dp.toPx()
        val trackHeight = 10.dp.toPx()
        val trackOutline = track.createOutline(Size(span, trackHeight), layoutDirection, this)
        // The outline is built at the origin, so the translate moves it to the inset and centres
        // it on y. The finally block undoes the shift even if the Generic cast throws, which keeps
        // later draws untranslated.
        drawContext.transform.translate(sx, y - trackHeight / 2f)
        try {
            drawPath(
                (trackOutline as Outline.Generic).path,
                color = p.ink.copy(alpha = 0.75f),
                style = Stroke(width = 1.4f.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        } finally {
            drawContext.transform.translate(-sx, -(y - trackHeight / 2f))
        }
        // The fill runs from 2dp inside the track to the thumb centre. It is skipped when shorter
        // than 2dp, so at or near min no fill appears.
        val fillStart = sx + 2.dp.toPx()
        val fillWidth = xOf(sx, span, value) - fillStart
        if (fillWidth > 2.dp.toPx()) {
            val fillHeight = 8.dp.toPx()
            val fillOutline = fill.createOutline(Size(fillWidth, fillHeight), layoutDirection, this)
            drawContext.transform.translate(fillStart, y - fillHeight / 2f)
            try {
                drawPath((fillOutline as Outline.Generic).path, color = p.mustard.copy(alpha = 0.75f))
            } finally {
                drawContext.transform.translate(-fillStart, -(y - fillHeight / 2f))
            }
        }
        val thumbSize = 22.dp.toPx()
        // For example, with min 0, max 100, value 25 and a 300px span, the thumb is centred at sx
        // + 75px.
        val thumbCenter = xOf(sx, span, value)
        val thumbOutline = thumb.createOutline(Size(thumbSize, thumbSize), layoutDirection, this)
        drawContext.transform.translate(thumbCenter - thumbSize / 2f, y - thumbSize / 2f)
        try {
            val thumbPath = (thumbOutline as Outline.Generic).path
            // The thumb is filled with the surface colour before its ink stroke, so the track and
            // fill beneath it are covered.
            drawPath(thumbPath, color = p.surface)
            drawPath(
                thumbPath,
                color = p.ink,
                style = Stroke(width = 1.8f.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        } finally {
            drawContext.transform.translate(-(thumbCenter - thumbSize / 2f), -(y - thumbSize / 2f))
        }
        val labelY = 46.dp.toPx()
        labels.forEach { labelValue ->
            val layout = measurer.measure(labelValue.toString(), labelStyle)
            val labelX = xOf(sx, span, labelValue) - layout.size.width / 2f
            // Subtracting the first baseline places each label's text baseline at 46dp,
            // horizontally centred on its value's position.
            val baseline = labelY - layout.getLineBaseline(0)
            drawText(layout, color = p.ink3, topLeft = Offset(labelX, baseline))
        }
    }
}
