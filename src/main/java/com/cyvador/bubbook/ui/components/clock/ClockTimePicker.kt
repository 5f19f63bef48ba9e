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
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import com.cyvador.bubbook.ui.components.sketch.SketchDialogWindow
import com.cyvador.bubbook.ui.components.sketch.sketchCard
import com.cyvador.bubbook.ui.components.sketch.Tape
import com.cyvador.bubbook.ui.components.sketch.TapeTone
import com.cyvador.bubbook.ui.components.sketch.tapeColor
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.components.sketch.TextTone
import com.cyvador.bubbook.ui.theme.LucideIcons
import com.cyvador.bubbook.ui.theme.scrapNumStyle
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import com.cyvador.bubbook.ui.components.sketch.WobbleShape
import com.cyvador.bubbook.ui.theme.appNumFontFeatures
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.TextUnit
import com.cyvador.bubbook.ui.components.CalendarMonthLogic
import com.cyvador.bubbook.ui.components.sketch.SketchCalendar
import java.time.YearMonth
import kotlin.math.cos
import kotlin.math.sin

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
            showDayShift = false,
            dateLabel = "",
            onDateClick = {},
            showDatePage = false,
            datePage = {},
            initialHour = initialHour,
            initialMinute = initialMinute,
            onDismiss = onDismiss,
            onConfirmTime = onConfirm,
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
    val selectedState = remember(initialKey) {
        mutableStateOf(ClockTimeLogic.clampDateTime(
            initialKey,
            lo,
            hi,
        ))
    }
    var selected by selectedState
    val pickingDateState = remember { mutableStateOf(false) }
    var pickingDate by pickingDateState
    // Incremented after each day shift and passed to ClockPickerBody as dialSyncKey; it is never
    // reset or decremented here.
    val dialSyncState = remember { mutableIntStateOf(0) }
    var dialSyncKey by dialSyncState
    val today = remember { LocalDate.now() }

    ClockDialogScaffold(onDismiss = onDismiss) {
        val selectedDate = selected.toLocalDate()
        val dateLabel = ClockTimeLogic.dateChipLabel(selectedDate, today, rememberUiCopy())
        // Checks a shift of -1 or 1 day against the same ordered bounds that shiftDate uses.
        val canPrevDay = ClockTimeLogic.canShiftDate(selected, -1, lo, hi)
        val canNextDay = ClockTimeLogic.canShiftDate(selected, 1, lo, hi)

        ClockPickerBody(
            showDayShift = true,
            dateLabel = dateLabel,
            onDateClick = { pickingDate = true },
            showDatePage = pickingDate,
            datePage = dateTimePickerBody(lo, hi, selectedState, dialSyncState, pickingDateState),
            initialHour = selected.hour,
            initialMinute = selected.minute,
            onDismiss = onDismiss,
            onConfirmTime = { hour, minute ->
                onConfirm(
                    ClockTimeLogic.clampDateTime(
                        selected.withHour(hour).withMinute(minute),
                        lo,
                        hi,
                    ),
                )
            },
            onTimeChanged = { hour, minute ->
                selected = ClockTimeLogic.clampDateTime(
                    selected.withHour(hour).withMinute(minute),
                    lo,
                    hi,
                )
            },
            prevEnabled = canPrevDay,
            nextEnabled = canNextDay,
            onDayShift = { delta ->
                selected = ClockTimeLogic.shiftDate(selected, delta, lo, hi)
                dialSyncKey++
            },
            resetKey = dialSyncKey,
        )
    }
}

internal fun selectedValue(state: MutableState<LocalDateTime>): LocalDateTime = state.value

private fun pickingDateValue(state: MutableState<Boolean>): Boolean = state.value

internal fun setPickingDateValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun dialSyncValue(state: MutableIntState): Int = state.intValue

/** The date page handed to ClockPickerBody: it edits the picker's own state holders. */
private fun dateTimePickerBody(
    lo: LocalDateTime,
    hi: LocalDateTime,
    selected: MutableState<LocalDateTime>,
    dialSync: MutableIntState,
    pickingDate: MutableState<Boolean>,
): @Composable () -> Unit = { ClockDatePageContent(lo, hi, selected, dialSync, pickingDate) }

private fun setHour(state: MutableIntState, v: Int) {
    state.intValue = v
}

private fun setMinute(state: MutableIntState, v: Int) {
    state.intValue = v
}

/*
 * Frames a clock time picker: a private scaffold opens a sketch dialog and places the caller's
 * column content inside ClockCard, which draws it on a slightly rotated sketch card with a tape
 * strip over its top edge. Content flows one way, from the caller's lambda into the card's Column,
 * and dismissal passes straight to the dialog window.
 */
// Wraps the clock card in a sketch dialog window.
@Composable
private fun ClockDialogScaffold(
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    SketchDialogWindow(onDismissRequest = onDismiss) {
        ClockCard(content = content)
    }
}

// Slightly tilted sketch card holding the clock content, with a strip of tape on top.
@Composable
fun ClockCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val p = LocalAppPalette.current
    // The whole Box is rotated, so the card and its tape tilt together; a graphicsLayer rotation
    // changes only drawing, not the measured layout size.
    Box(modifier = modifier.graphicsLayer { rotationZ = -0.6f }, contentAlignment = Alignment.TopStart) {
        // The 22.dp top padding matches the tape height. The tape is shifted up 11.dp, so its
        // lower 11.dp overlaps the padding and never covers the content.
        Column(
            Modifier
                .fillMaxWidth()
                .sketchCard(p.surface, p.ink, wobble = 8.dp, seed = 83)
                .padding(start = 16.dp, end = 16.dp, top = 22.dp, bottom = 8.dp)
                .testTag("screen_clock_time"),
            horizontalAlignment = Alignment.CenterHorizontally,
            content = content,
        )
        // Declared after the Column, so the Box draws it on top of the card.
        Tape(
            color = tapeColor(TapeTone.Mustard),
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = (-11).dp)
                .size(width = 80.dp, height = 22.dp)
                .graphicsLayer { rotationZ = -3f },
        )
    }
}

/*
 * Renders the body of a clock-style time picker. It keeps its own working hour and minute, seeded
 * from the initial values, reports each edit through onTimeChanged and hands back the final choice
 * through onConfirmTime. When the date page flag is set, the whole area is given to the supplied
 * date content instead. Otherwise it draws, in order, an optional day-shift row around a tappable
 * date label, the hour and minute digits that switch the face's mode, the analog face itself, and
 * the cancel and confirm actions.
 */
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
            DayShiftButton(isNext = false, enabled = prevEnabled, onClick = { onDayShift(-1) })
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
            DayShiftButton(isNext = true, enabled = nextEnabled, onClick = { onDayShift(1) })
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
            text = ClockTimeLogic.pad2(hour),
            highlighted = mode == ClockMode.Hour,
            onClick = { mode = ClockMode.Hour },
            testTag = "action_clock_hour",
        )
        Text(":", style = scrapNumStyle(36.sp, palette.ink3))
        ClockDigit(
            text = ClockTimeLogic.pad2(minute),
            highlighted = mode == ClockMode.Minute,
            onClick = { mode = ClockMode.Minute },
            testTag = "action_clock_minute",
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

/*
 * Holds private helpers for a clock time picker. Readers return the hour, minute and mode state
 * values. Two handlers store a newly tapped hour or minute and then report the full pair through
 * onPick. DayShiftButton draws a 30dp sketched badge with a chevron inside a 44dp tap target, to
 * step to the next or previous day.
 */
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

/*
 * Renders one clock digit, with the caller choosing whether it is highlighted and what a tap does.
 */
// Draws a single clock digit as a tappable box with an optional tape strip behind the number.
@Composable
private fun ClockDigit(
    text: String,
    highlighted: Boolean,
    onClick: () -> Unit,
    testTag: String,
) {
    val palette = LocalAppPalette.current
    // Click handling and the test tag sit on the outer box, so taps on the tape or the padding
    // also count.
    Box(
        modifier = Modifier
            .appClickable(onClick = onClick)
            .testTag(testTag),
        contentAlignment = Alignment.Center,
    ) {
        if (highlighted) {
            // matchParentSize makes the tape span the box, and the 8 dp top and 6 dp bottom insets
            // keep it as a band behind the digit.
            Tape(
                color = tapeColor(TapeTone.Mustard),
                modifier = Modifier
                    .matchParentSize()
                    .padding(top = 8.dp, bottom = 6.dp),
            )
        }
        // The 8 dp horizontal padding widens the box and so the tape; unhighlighted digits use the
        // palette's ink3 instead of ink.
        Text(
            text = text,
            style = scrapNumStyle(
                fontSize = 46.sp,
                color = if (highlighted) palette.ink else palette.ink3,
            ).copy(fontFeatureSettings = appNumFontFeatures),
            modifier = Modifier.padding(horizontal = 8.dp),
        )
    }
}

/*
 * Draws two pieces of a clock-style picker: a single clock number placed on a circle, and a date
 * page for choosing a day. The date page keeps which month is shown as local state and asks
 * CalendarMonthLogic for that month's cells and whether paging is allowed. It then passes all of
 * this to SketchCalendar, with a back action below it.
 */
@Composable
internal fun ClockNum(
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
internal fun ClockDatePage(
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
        from = visibleMonth,
        deltaMonths = -1L,
        minDate = minDate,
        maxDate = maxDate
    )
    val canGoNext = CalendarMonthLogic.canShiftMonth(
        from = visibleMonth,
        deltaMonths = 1L,
        minDate = minDate,
        maxDate = maxDate
    )
    SketchCalendar(
        month = visibleMonth,
        cells = monthCells,
        date = selectedDate,
        today = today,
        canPrev = canGoPrevious,
        canNext = canGoNext,
        onPrev = { visibleMonth = visibleMonth.minusMonths(1) },
        onNext = { visibleMonth = visibleMonth.plusMonths(1) },
        onSelect = onDateSelected
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top
    ) {
        TextAction(
            text = stringResource(R.string.copy_back),
            onClick = onBack,
            testTag = "action_clock_date_back"
        )
    }
}
