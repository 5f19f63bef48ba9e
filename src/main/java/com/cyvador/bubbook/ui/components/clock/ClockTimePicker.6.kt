/*
 * Draws two pieces of a clock-style picker: a single clock number placed on a circle, and a date
 * page for choosing a day. The date page keeps which month is shown as local state and asks
 * CalendarMonthLogic for that month's cells and whether paging is allowed. It then passes all of
 * this to SketchCalendar, with a back action below it.
 */
package com.cyvador.bubbook.ui.components.clock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.CalendarMonthLogic
import com.cyvador.bubbook.ui.components.sketch.SketchCalendar
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.theme.scrapNumStyle
import java.time.LocalDate
import java.time.YearMonth
import kotlin.math.cos
import kotlin.math.sin

@Composable
private fun ClockNum(
    text: String,
    angle: Float,
    radius: Float,
    color: Color,
    fontSize: TextUnit,
    hidden: Boolean
) {
    val densityScope = LocalDensity.current
    // The radius is given in dp and converted to pixels here, so the circle stays the same
    // physical size at any screen density.
    val pxRadius = with(densityScope) { radius.dp.toPx() }
    val numStyle = scrapNumStyle(fontSize, color)
    Text(
        text = text,
        style = numStyle,
        modifier = Modifier.graphicsLayer {
            //逆时针转了90度
            alpha = if (hidden) 0f else 1f
            // Angle is in radians, measured clockwise from twelve o'clock. Angle 0 gives offset
            // (0, -r), the top; π/2 gives (r, 0), the right. Screen y grows downward, which is why
            // the cosine term is negated. A hidden number uses alpha 0, so it still takes up
            // layout space.
            translationX = pxRadius * sin(angle.toDouble()).toFloat()
            translationY = -pxRadius * cos(angle.toDouble()).toFloat()
        }
    )
}

@Composable
private fun ClockDatePage(
    selectedDate: LocalDate,
    minDate: LocalDate,
    maxDate: LocalDate,
    onDateSelected: (LocalDate) -> Unit,
    onBack: () -> Unit
) {
    // Keyed on selectedDate, so choosing a new date resets the view to that date's month. Paging
    // does not change the selection.
    var visibleMonth by remember(selectedDate) { mutableStateOf(YearMonth.from(selectedDate)) }
    // Captured once while the page is shown, so "today" does not roll over at midnight until the
    // page is recreated.
    val today = remember { LocalDate.now() }
    // Cells are recomputed only when the month or the bounds change, not on every recomposition.
    val monthCells = remember(visibleMonth, minDate, maxDate) {
        CalendarMonthLogic.monthCells(visibleMonth, minDate, maxDate)
    }
    // Each direction is checked against minDate and maxDate, so SketchCalendar can turn off paging
    // past either bound.
    val canGoPrevious = CalendarMonthLogic.canShiftMonth(
        yearMonth = visibleMonth,
        delta = -1L,
        minDate = minDate,
        maxDate = maxDate
    )
    val canGoNext = CalendarMonthLogic.canShiftMonth(
        yearMonth = visibleMonth,
        delta = 1L,
        minDate = minDate,
        maxDate = maxDate
    )
    SketchCalendar(
        visibleMonth = visibleMonth,
        monthCells = monthCells,
        selectedDate = selectedDate,
        today = today,
        canGoPrevious = canGoPrevious,
        canGoNext = canGoNext,
        onPreviousMonth = { visibleMonth = visibleMonth.minusMonths(1) },
        onNextMonth = { visibleMonth = visibleMonth.plusMonths(1) },
        onDateSelected = onDateSelected
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top
    ) {
        TextAction(
            label = stringResource(R.string.copy_back),
            onClick = onBack,
            testTag = "action_clock_date_back"
        )
    }
}
