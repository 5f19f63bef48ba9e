/*
 * Wires the date page's callbacks into shared picker state. A picked day is combined with the
 * current hour and minute and clamped. Then dialSync is bumped and pickingDate is cleared, which
 * returns to the clock.
 */
package com.cyvador.bubbook.ui.components.clock

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.time.LocalDateTime

/**
 * The date page of `AppDateTimePicker`: a picked day keeps the selected time,
 * is clamped to [lo]..[hi], resyncs the dial and returns to the clock.
 */
@Composable
internal fun ClockDatePageContent(
    lo: LocalDateTime, hi: LocalDateTime,
    selected: MutableState<LocalDateTime>,
    dialSync: MutableIntState,
    pickingDate: MutableState<Boolean>,
) {
    // Read once for display only. The pick callback re-reads selected.value, so it uses the time
    // current at the moment of the pick.
    val current = selected.value
    // The min and max dates drop their times. A day at either edge, combined with the selected
    // hour and minute, can still fall outside lo..hi, which is why each pick goes through
    // clampDateTime.
    ClockDatePage(
        selectedDate = current.toLocalDate(),
        minDate = lo.toLocalDate(),
        maxDate = hi.toLocalDate(),
        onDateSelected = { day ->
            selected.value = ClockTimeLogic.clampDateTime(day.atTime(selected.value.hour, selected.value.minute), lo, hi)
            dialSync.intValue = dialSync.intValue + 1
            pickingDate.value = false
        },
        onBack = { pickingDate.value = false },
    )
}
