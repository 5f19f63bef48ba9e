/*
 * Builds two dialog time pickers on a shared clock face: a plain hour-and-minute picker and a
 * date-time picker bounded by a range. Both wrap ClockPickerBody in ClockDialogScaffold. The
 * date-time variant keeps the selected LocalDateTime, the date-picking flag and a dial sync
 * counter as Compose state. It routes each time edit, day shift and confirm through ClockTimeLogic
 * with the ordered bounds. Small accessors at the end read and write those state holders.
 */
package com.cyvador.bubbook.ui.components.clock

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.ui.components.datetimePickerStateKey
import com.cyvador.bubbook.ui.i18n.rememberUiCopy
import java.time.LocalDate
import java.time.LocalDateTime

private const val OuterR = 110f
private const val InnerR = 70f
private const val InnerMax = 90f

/** 钟表面 276dp。 */
private val FaceSize = 276.dp
private val KnobSize = 36.dp
private const val KnobPressScale = 1.06f

// ──────────────────────────────────────────── 入口 ────────────────────────────────────────────

@Composable
fun AppClockTimePicker(
    initialHour: Int,
    initialMinute: Int,
    onDismiss: () -> Unit,
    onConfirm: (Int, Int) -> Unit,
) {
    // Out-of-range values throw IllegalArgumentException during composition, before any dialog is
    // drawn; for example, initialHour 24 fails here.
    require(initialHour in 0..23) { "小时须在 0–23: $initialHour" }
    require(initialMinute in 0..59) { "分钟须在 0–59: $initialMinute" }
    ClockDialogScaffold(onDismiss = onDismiss) {
        ClockPickerBody(
            showDateChip = false,
            dateLabel = "",
            onClickDate = {},
            pickingDate = false,
            footerContent = {},
            initialHour = initialHour,
            initialMinute = initialMinute,
            onDismiss = onDismiss,
            onConfirm = onConfirm,
        )
    }
}

@Composable
fun AppDateTimePicker(
    initial: LocalDateTime,
    min: LocalDateTime,
    max: LocalDateTime,
    onDismiss: () -> Unit,
    onConfirm: (LocalDateTime) -> Unit,
) {
    // The bounds are ordered, so callers may pass them reversed: min 18:00 and max 09:00 give lo
    // 09:00 and hi 18:00, and equal bounds leave a single allowed instant.
    val lo = if (min <= max) min else max
    val hi = if (min <= max) max else min
    val initialKey = remember(initial) { datetimePickerStateKey(initial) }
    // Keyed on initialKey, so the selection resets only when the key derived from initial changes,
    // not on every recomposition.
    var selected by remember(initialKey) {
        mutableStateOf(ClockTimeLogic.clampDateTime(
            initialKey,
            lo,
            hi,
        ))
    }
    var pickingDate by remember { mutableStateOf(false) }
    // Incremented after each day shift and passed to ClockPickerBody as dialSyncKey; it is never
    // reset or decremented here.
    var dialSyncKey by remember { mutableIntStateOf(0) }
    val today = remember { LocalDate.now() }

    ClockDialogScaffold(onDismiss = onDismiss) {
        val selectedDate = selected.toLocalDate()
        val dateLabel = ClockTimeLogic.dateChipLabel(selectedDate, today, rememberUiCopy())
        // Checks a shift of -1 or 1 day against the same ordered bounds that shiftDate uses.
        val canPrevDay = ClockTimeLogic.canShiftDate(selected, -1, lo, hi)
        val canNextDay = ClockTimeLogic.canShiftDate(selected, 1, lo, hi)

        ClockPickerBody(
            showDateChip = true,
            dateLabel = dateLabel,
            onClickDate = { pickingDate = true },
            pickingDate = pickingDate,
            footerContent = dateTimePickerBody(lo, hi, selected, { dialSyncKey }, { pickingDate }),
            initialHour = selected.hour,
            initialMinute = selected.minute,
            onDismiss = onDismiss,
            onConfirm = { hour, minute ->
                onConfirm(
                    ClockTimeLogic.clampDateTime(
                        selected.withHour(hour).withMinute(minute),
                        lo,
                        hi,
                    ),
                )
            },
            onSelectTimeFromCalendar = { hour, minute ->
                selected = ClockTimeLogic.clampDateTime(
                    selected.withHour(hour).withMinute(minute),
                    lo,
                    hi,
                )
            },
            canGoPrevDay = canPrevDay,
            canGoNextDay = canNextDay,
            onShiftDate = { delta ->
                selected = ClockTimeLogic.shiftDate(selected, delta, lo, hi)
                dialSyncKey++
            },
            dialSyncKey = dialSyncKey,
        )
    }
}

internal fun selectedValue(state: MutableState<LocalDateTime>): LocalDateTime = state.value

private fun pickingDateValue(state: MutableState<Boolean>): Boolean = state.value

internal fun setPickingDateValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun dialSyncValue(state: MutableIntState): Int = state.intValue
