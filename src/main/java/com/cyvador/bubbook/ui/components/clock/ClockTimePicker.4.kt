/*
 * Holds private helpers for a clock time picker. Readers return the hour, minute and mode state
 * values. Two handlers store a newly tapped hour or minute and then report the full pair through
 * onPick. DayShiftButton draws a 30dp sketched badge with a chevron inside a 44dp tap target, to
 * step to the next or previous day.
 */
package com.cyvador.bubbook.ui.components.clock

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.WobbleShape
import com.cyvador.bubbook.ui.theme.LucideIcons
import com.cyvador.bubbook.ui.theme.LocalAppPalette

private fun readHour(state: MutableIntState): Int = state.intValue

private fun readMinute(state: MutableIntState): Int = state.intValue

private fun readMode(state: MutableState<ClockMode>): ClockMode = state.value

/**
 * onPick receives i directly instead of re-reading the hour after setHour, so the reported hour is
 * the tapped value and the minute comes from its state; tapping 7 with minute at 30 reports (7,
 * 30).
 */
private fun hourSelected(onPick: (Int, Int) -> Unit, hour: MutableIntState, minute: MutableIntState, i: Int) {
    setHour(hour, i)
    onPick(i, readMinute(minute))
}

/**
 * Same as hourSelected with the roles swapped: the tapped minute goes to onPick as is, paired with
 * the stored hour.
 */
private fun minuteSelected(onPick: (Int, Int) -> Unit, minute: MutableIntState, hour: MutableIntState, i: Int) {
    setMinute(minute, i)
    onPick(readHour(hour), i)
}

/**
 * Reports the currently stored pair without changing either state.
 */
private fun pickTime(onPick: (Int, Int) -> Unit, hour: MutableIntState, minute: MutableIntState) {
    onPick(readHour(hour), readMinute(minute))
}

@Composable
private fun DayShiftButton(
    isNext: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val palette = LocalAppPalette.current
    val label = stringResource(if (isNext) R.string.clock_next_day else R.string.clock_prev_day)
    // When disabled, the chevron is tinted ink3 and the outline switches to the line color.
    val tint = if (enabled) palette.ink2 else palette.ink3
    val stroke = if (enabled) palette.ink2 else palette.line
    // Keyed on isNext, so the shape is rebuilt only when the direction changes; each direction
    // uses its own fixed seed.
    val shape = remember(isNext) { WobbleShape(cornerRadius = 15.dp, seed = if (isNext) 74 else 73) }
    // The click modifier is added only when enabled. The semantics still expose a disabled button
    // with its label.
    Box(
        modifier = Modifier
            .size(44.dp)
            .then(if (enabled) Modifier.appClickable(pressScale = 0.9f, onClick = onClick) else Modifier)
            .semantics(mergeDescendants = true) {
                contentDescription = label
                role = Role.Button
                if (!enabled) disabled()
            }
            .testTag(if (isNext) "clock_next_day" else "clock_prev_day"),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(30.dp)
                .drawBehind {
                    // The same path is drawn twice, first filled with the background color and
                    // then stroked on top.
                    val outline = shape.createOutline(size, layoutDirection, this) as Outline.Generic
                    drawPath(outline.path, color = palette.bg)
                    drawPath(outline.path, color = stroke, style = Stroke(width = 1.4.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
                },
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no description of its own because the outer box merges its descendants
            // and carries the label.
            Icon(
                imageVector = if (isNext) LucideIcons.ChevronRight else LucideIcons.ChevronLeft,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = tint,
            )
        }
    }
}
