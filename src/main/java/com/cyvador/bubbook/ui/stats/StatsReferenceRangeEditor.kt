/*
 * Renders and edits a reference range for one stats metric: a header with an optional reset
 * action, two tappable edge values, and a draggable slider, or an "add" action when there is
 * neither a saved range nor a band to fall back on. Every change goes through onRange as an update
 * function applied to the saved value, so edits are computed against whatever is saved at that
 * moment. The slider reports live previews that replace the displayed range until the saved range
 * changes, and releases through snappedReferenceRange. Tapping an edge opens a number dialog whose
 * text is parsed by parseReferenceBound and checked against the other edge.
 */
package com.cyvador.bubbook.ui.stats

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitHorizontalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.datastore.StatsReferenceMetric
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.paperRule
import com.cyvador.bubbook.ui.record.NumberInputDialog
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Whole digits with at most one decimal digit after a dot or comma, so "7.5" and "7,5" match but
 * "7.25" does not.
 */
private val ReferenceHoursPattern = Regex("""\d+(?:[.,]\d)?""")

@Composable
fun ReferenceRangeEditor(
    metric: StatsReferenceMetric,
    range: IntRange?,
    band: StatsReferenceBand?,
    onRange: (StatsReferenceMetric, (IntRange?) -> IntRange?) -> Unit
) {
    val palette = LocalAppPalette.current
    val isMilk = metric == StatsReferenceMetric.Milk
    val unit = referenceUnit(metric)
    // The band is the fallback: with no saved range the band is shown and edited as if it were
    // saved.
    val bandRange = band?.let { IntRange(it.min, it.max) }
    val displayRange = range ?: bandRange
    // Null means no dialog is open; true edits the lower edge and false the upper.
    var editingEdge by remember { mutableStateOf<Boolean?>(null) }
    // Keyed on displayRange, so a slider preview is dropped as soon as the shown range changes,
    // for example after a drag is saved.
    var previewRange by remember(displayRange) { mutableStateOf<IntRange?>(null) }
    val rangeLabel = stringResource(if (isMilk) R.string.stats_ref_milk_range else R.string.stats_ref_sleep_range)
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text(
                rangeLabel,
                color = palette.ink,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            // Reset only appears for a saved range; its update returns null, which falls back to
            // the band or to the add action.
            if (range != null) {
                val resetRange = stringResource(R.string.stats_ref_reset)
                Text(
                    resetRange,
                    color = palette.ink2,
                    fontSize = 13.sp,
                    modifier = Modifier
                        .appClickable { onRange(metric) { null } }
                        .padding(8.dp)
                )
            }
        }
        if (displayRange == null) {
            val addRange = stringResource(R.string.stats_ref_add_range)
            Text(
                addRange,
                color = palette.ink2,
                modifier = Modifier
                    .appClickable { onRange(metric) { current -> current ?: if (isMilk) IntRange(350, 500) else IntRange(600, 780) } }
                    .padding(8.dp)
            )
        } else {
            // A running drag preview takes priority over the saved or band range for both the edge
            // labels and the slider.
            val current = previewRange ?: displayRange
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth()
            ) {
                // Draws the lower edge box, then a dash separator, then the upper edge box.
                listOf(true, false).forEach { lower ->
                    if (!lower) Text("\u2013", color = palette.ink3)
                    val edgeLabel = stringResource(if (lower) R.string.stats_ref_lower else R.string.stats_ref_upper)
                    Box(
                        contentAlignment = Alignment.Center,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp)
                            .appClickable { editingEdge = lower }
                            .paperRule(palette.line)
                            .semantics {
                                contentDescription = edgeLabel
                            }
                            .testTag("stats_ref_${metric.name}_${if (lower) "min" else "max"}")
                    ) {
                        val value = if (lower) current.first else current.last
                        Text(
                            "${referenceNumber(metric, value)} $unit",
                            color = palette.ink,
                            fontSize = 18.sp
                        )
                    }
                }
            }
            // The onFinish update snaps again against the latest saved value or band rather than
            // the range the drag started from.
            ReferenceRangeSlider(
                metric = metric,
                range = current,
                onPreview = { previewRange = it },
                onFinish = { lower, value ->
                    onRange(metric) { saved ->
                        (saved ?: bandRange)?.let { base ->
                            val edited = snappedReferenceRange(metric, base, lower, value.toFloat())
                            // Snapping the band back onto itself leaves no saved range.
                            if (edited == base && saved == null) null else edited
                        }
                    }
                }
            )
        }
    }
    editingEdge?.let { lower ->
        val current = displayRange ?: return@let
        // Each edge must stay at least one unit away from the other; with a current range of
        // 350..500 the lower edge accepts metric.bounds.first..499.
        val bounds = if (lower) IntRange(metric.bounds.first, current.last - 1) else IntRange(current.first + 1, metric.bounds.last)
        // The hint text shows the metric's full bounds, not the tighter per-edge bounds checked
        // below.
        val rangeText = "${referenceNumber(metric, metric.bounds.first)}\u2013${referenceNumber(metric, metric.bounds.last)} $unit"
        val errorFormat = stringResource(R.string.stats_ref_invalid_bound, rangeText)
        val edgeLabel = stringResource(if (lower) R.string.stats_ref_lower else R.string.stats_ref_upper)
        val title = stringResource(R.string.stats_dot_join, rangeLabel, edgeLabel)
        val confirm = stringResource(R.string.action_save)
        NumberInputDialog(
            title,
            rangeText,
            confirm,
            { editingEdge = null },
            { text ->
                val value = parseReferenceBound(metric, text)
                // A non-null return hands the error text back to the dialog and leaves it open; a
                // null return after saving signals success.
                if (value == null || value !in bounds) return@NumberInputDialog errorFormat
                onRange(metric) { saved ->
                    (saved ?: bandRange)?.let { base ->
                        val edited = if (lower) IntRange(value, base.last) else IntRange(base.first, value)
                        // If the edited range fails metric.isValid, the saved value is kept
                        // unchanged (which may be null, leaving the band in effect).
                        if (metric.isValid(edited)) edited else saved
                    }
                }
                editingEdge = null
                null
            },
            referenceNumber(metric, if (lower) current.first else current.last),
            if (isMilk) KeyboardType.Number else KeyboardType.Decimal
        )
    }
}

/**
 * Milk is read as a plain integer; other metrics are read as hours and converted to whole minutes,
 * so "7,5" gives 450. Returns null on unparsable text or hours outside 4 to 22.
 */
internal fun parseReferenceBound(metric: StatsReferenceMetric, text: String): Int? {
    val normalized = text.trim()
    if (metric == StatsReferenceMetric.Milk) return normalized.toIntOrNull()
    if (!ReferenceHoursPattern.matches(normalized)) return null
    val hours = normalized.replace(',', '.').toDoubleOrNull() ?: return null
    if (hours !in 4.0..22.0) return null
    return (hours * 60).roundToInt()
}

/**
 * Moves one edge of range to value rounded to the nearest metric.step, keeping it inside the
 * metric bounds and at least one step clear of the other edge. With step 10 and range 355..500,
 * moving the upper edge gives a minimum of (ceil(35.5) + 1) × 10 = 370; a value of 487 rounds to
 * 490, giving 355..490.
 */
internal fun snappedReferenceRange(metric: StatsReferenceMetric, range: IntRange, lower: Boolean, value: Float): IntRange {
    val step = metric.step
    val minUnit = metric.bounds.first / step
    val lowerMin = if (lower) minUnit else ceil(range.first.toDouble() / step).toInt() + 1
    val upperMax = if (lower) floor(range.last.toDouble() / step).toInt() - 1 else metric.bounds.last / step
    // When the edges are too close together to leave any step to move into, the range is returned
    // as it is.
    if (lowerMin > upperMax) return range
    val snapped = (value / step).roundToInt().coerceIn(lowerMin, upperMax) * step
    return if (lower) IntRange(snapped, range.last) else IntRange(range.first, snapped)
}

@Composable
private fun ReferenceRangeSlider(
    metric: StatsReferenceMetric,
    range: IntRange,
    onPreview: (IntRange?) -> Unit,
    onFinish: (Boolean, Int) -> Unit
) {
    val palette = LocalAppPalette.current
    val accent = if (metric == StatsReferenceMetric.Milk) palette.coral else palette.indigo
    // pointerInput is keyed only on metric, so the gesture loop is not restarted on each
    // recomposition; these holders let it read the latest range and callbacks.
    val currentRange = rememberUpdatedState(range)
    val currentOnPreview = rememberUpdatedState(onPreview)
    val currentOnFinish = rememberUpdatedState(onFinish)
    val min = metric.bounds.first
    val span = metric.bounds.last - min
    val horizontalPadding = 24.dp
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .testTag("stats_ref_${metric.name}_slider")
            .pointerInput(metric) {
                awaitEachGesture {
                    // requireUnconsumed = false lets the slider start a gesture even if another
                    // handler already consumed the press.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    val paddingPx = horizontalPadding.toPx()
                    val width = size.width - paddingPx * 2
                    // With no usable width the pixel-to-value mapping would divide by zero, so the
                    // gesture is ignored.
                    if (width <= 0f) return@awaitEachGesture
                    // The range is captured once at touch-down, and every preview in this gesture
                    // is computed from it, so earlier previews do not compound.
                    val startRange = currentRange.value
                    // A null result means the pointer was released or cancelled before passing
                    // horizontal touch slop, so no preview is ever sent.
                    val first = awaitHorizontalTouchSlopOrCancellation(down.id) { change, _ -> change.consume() } ?: return@awaitEachGesture
                    val startX = down.position.x
                    // The pixel position of the range midpoint; for 350..500 that is value 425
                    // mapped onto the track.
                    val middle = paddingPx + ((startRange.first + startRange.last) / 2f - min) * width / span
                    // The thumb on the touched side of the middle moves; on the middle itself the drag direction decides.
                    val lower = if (startX == middle) first.position.x < startX else startX < middle
                    val base = if (lower) startRange.first else startRange.last
                    // Converts the horizontal pixel offset into a value offset, a fraction of the
                    // track width times span, added to the moving edge's start value.
                    var preview = snappedReferenceRange(metric, startRange, lower, base + ((first.position.x - startX) / width) * span)
                    currentOnPreview.value(preview)
                    val completed = horizontalDrag(first.id) { change ->
                        preview = snappedReferenceRange(metric, startRange, lower, base + ((change.position.x - startX) / width) * span)
                        currentOnPreview.value(preview)
                        change.consume()
                    }
                    // A cancelled drag, or one that ends on the starting range, clears the preview
                    // instead of saving.
                    if (completed && preview != startRange) {
                        currentOnFinish.value(lower, if (lower) preview.first else preview.last)
                    } else {
                        currentOnPreview.value(null)
                    }
                }
            }
    ) {
        val horizontalPaddingPx = horizontalPadding.toPx()
        val width = (size.width - horizontalPaddingPx * 2).coerceAtLeast(0f)
        val centerY = center.y
        // Maps a value linearly onto the padded track: metric.bounds.first at the left padding,
        // metric.bounds.last at the right end.
        fun position(value: Int): Offset = Offset(horizontalPaddingPx + (value - min) * width / span, centerY)
        val start = position(range.first)
        val end = position(range.last)
        // The full track is drawn first, then the accent segment between the two edges, then the
        // thumbs on top.
        drawLine(palette.surface2, Offset(horizontalPaddingPx, centerY), Offset(horizontalPaddingPx + width, centerY), 8.dp.toPx(), StrokeCap.Round)
        drawLine(accent, start, end, 6.dp.toPx(), StrokeCap.Round)
        listOf(start, end).forEach { offset ->
            drawCircle(palette.ink, 11.dp.toPx(), offset)
            drawCircle(palette.surface, 9.5.dp.toPx(), offset)
            drawCircle(accent, 7.dp.toPx(), offset)
        }
    }
}
