/*
 * Renders the body of a clock-style time picker. It keeps its own working hour and minute, seeded
 * from the initial values, reports each edit through onTimeChanged and hands back the final choice
 * through onConfirmTime. When the date page flag is set, the whole area is given to the supplied
 * date content instead. Otherwise it draws, in order, an optional day-shift row around a tappable
 * date label, the hour and minute digits that switch the face's mode, the analog face itself, and
 * the cancel and confirm actions.
 */
package com.cyvador.bubbook.ui.components.clock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.components.sketch.TextTone
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LucideIcons
import com.cyvador.bubbook.ui.theme.scrapNumStyle

/**
 * Clock picker content: an optional day-shift header with the date button, the hour and
 * minute digits, the analog face and the cancel and confirm actions. When [showDatePage]
 * is set, [datePage] is shown instead.
 */
@Composable
internal fun ClockPickerBody(
    showDayShift: Boolean,
    dateLabel: String,
    onDateClick: () -> Unit,
    showDatePage: Boolean,
    datePage: @Composable () -> Unit,
    initialHour: Int,
    initialMinute: Int,
    onDismiss: () -> Unit,
    onConfirmTime: (Int, Int) -> Unit,
    onTimeChanged: (Int, Int) -> Unit = { _, _ -> },
    prevEnabled: Boolean = false,
    nextEnabled: Boolean = false,
    onDayShift: (Int) -> Unit = {},
    resetKey: Int = 0,
) {
    // The edited time lives here, not in the caller, which only learns about it through the
    // callbacks. Bumping resetKey throws away edits even when the initial time has not changed.
    var hour by remember { mutableIntStateOf(initialHour) }
    var minute by remember { mutableIntStateOf(initialMinute) }
    // Resync the edited time whenever the initial values or the reset key change.
    LaunchedEffect(initialHour, initialMinute, resetKey) {
        hour = initialHour
        minute = initialMinute
    }

    // Both time states are remembered before this early return, so an edited time survives a trip
    // to the date page and is still shown when the clock comes back.
    if (showDatePage) {
        datePage()
        return
    }

    val palette = LocalAppPalette.current
    if (showDayShift) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The shift is passed as a signed step of -1 or +1. Whether each arrow is active
            // depends only on the flags the caller gives, so the caller decides how far the date
            // may move.
            DayShiftButton(forward = false, enabled = prevEnabled, onClick = { onDayShift(-1) })
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                Row(
                    modifier = Modifier
                        .heightIn(min = 44.dp)
                        .appClickable(onClick = onDateClick)
                        .testTag("action_clock_date")
                        .padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A weight with fill = false lets a long date shrink and end in an ellipsis,
                    // so the chevron stays visible, while a short date keeps its natural width.
                    Text(
                        dateLabel,
                        modifier = Modifier.weight(1f, fill = false),
                        color = palette.ink2,
                        fontSize = 15.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Icon(
                        LucideIcons.ChevronDown,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = palette.ink2,
                    )
                }
            }
            DayShiftButton(forward = true, enabled = nextEnabled, onClick = { onDayShift(1) })
        }
    }

    // Declared after the early return, so this state leaves composition while the date page is
    // shown and starts again at Hour when the clock returns.
    var mode by remember { mutableStateOf(ClockMode.Hour) }
    Row(
        modifier = Modifier.padding(top = 6.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tapping a digit only changes which unit the face edits; the value itself changes only
        // through the face's callbacks below.
        ClockDigit(
            value = ClockTimeLogic.pad2(hour),
            selected = mode == ClockMode.Hour,
            onClick = { mode = ClockMode.Hour },
            tag = "action_clock_hour",
        )
        Text(":", style = scrapNumStyle(36.sp, palette.ink3))
        ClockDigit(
            value = ClockTimeLogic.pad2(minute),
            selected = mode == ClockMode.Minute,
            onClick = { mode = ClockMode.Minute },
            tag = "action_clock_minute",
        )
    }

    // Each handler stores its new value first and then reports both values, so onTimeChanged
    // always receives the new value together with the other current one. onMinuteMode lets the
    // face move to minute editing by itself, without a digit tap.
    AnalogClockFace(
        mode = mode,
        hour = hour,
        minute = minute,
        onHourChange = { value ->
            hour = value
            onTimeChanged(hour, minute)
        },
        onMinuteChange = { value ->
            minute = value
            onTimeChanged(hour, minute)
        },
        onMinuteMode = { mode = ClockMode.Minute },
    )

    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp, Alignment.End),
        verticalAlignment = Alignment.Top,
    ) {
        TextAction(
            text = stringResource(R.string.clock_cancel),
            onClick = onDismiss,
            testTag = "action_date_picker_cancel",
        )
        // Confirm sends whatever hour and minute are held at the moment of the tap. Cancel only
        // calls onDismiss and leaves the local values alone until the reset effect runs again.
        TextAction(
            text = stringResource(R.string.clock_confirm),
            onClick = { onConfirmTime(hour, minute) },
            testTag = "action_date_picker_confirm",
            tone = TextTone.Go,
        )
    }
}
