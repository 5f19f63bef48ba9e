/*
 * Wraps one DayBar as a composable call that renders DayAxisLabel, passing its index, the total
 * number of bars and the bar's day fields.
 */
package com.cyvador.bubbook.ui.stats

import androidx.compose.runtime.Composable

internal class DayAxisLabelContent(
    private val index: Int,
    private val bars: List<DayBar>,
    private val bar: DayBar,
    private val mark: Boolean,
    private val scrub: Boolean,
) {
    @Composable
    operator fun invoke() {
        DayAxisLabel(
            index = index,
            size = bars.size,
            epochDay = bar.epochDay,
            weekdayLabel = bar.label,
            isToday = bar.isToday,
            isSel = mark,
            isWeekAxis = scrub,
        )
    }
}
