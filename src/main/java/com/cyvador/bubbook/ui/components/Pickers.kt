/*
 * Builds bottom-sheet date pickers. A date-time sheet forwards straight to AppDateTimePicker. A
 * month calendar sheet runs in single-day or range mode, depending on which confirm callback is
 * supplied. The calendar parses its ISO string inputs, keeps the chosen day or range and the shown
 * month as remembered state, and rebuilds the header preview on every recomposition. SheetHeader
 * and SheetButtons give the pickers a shared caption and cancel/confirm row, and the label helpers
 * turn dates into localized text through UiCopy.
 */
package com.cyvador.bubbook.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.clock.AppDateTimePicker
import com.cyvador.bubbook.ui.components.sketch.SketchCalendar
import com.cyvador.bubbook.ui.components.sketch.SketchPrimaryButton
import com.cyvador.bubbook.ui.components.sketch.SketchSheet
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.i18n.UiCopy
import com.cyvador.bubbook.ui.i18n.rememberUiCopy
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth

/** 日期-时间选择。 */
@Composable
fun AppDateTimePickerSheet(
    initial: LocalDateTime,
    min: LocalDateTime,
    max: LocalDateTime,
    onDismiss: () -> Unit,
    onConfirm: (LocalDateTime) -> Unit,
) {
    // Every argument is passed on unchanged, so the rules for min and max are those of
    // AppDateTimePicker.
    AppDateTimePicker(
        initial = initial,
        min = min,
        max = max,
        onDismiss = onDismiss,
        onConfirm = onConfirm,
    )
}

/**
 * A centered caption; the negative y offset draws it 10dp above its laid-out slot.
 */
@Composable
internal fun SheetHeader(text: String) {
    Text(
        text,
        Modifier
            .fillMaxWidth()
            .offset(y = (-10).dp)
            .padding(bottom = 4.dp),
        textAlign = TextAlign.Center,
        fontSize = 13.5.sp,
        color = LocalAppPalette.current.ink2,
    )
}

/**
 * Lays out an optional leading action, then cancel and confirm; the weighted Spacer takes all free
 * width, so the two buttons sit at the right end whether or not extra is given.
 */
@Composable
internal fun SheetButtons(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    confirmText: String = stringResource(R.string.clock_confirm),
    extra: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        extra?.invoke()
        Spacer(Modifier.weight(1f))
        TextAction(
            stringResource(R.string.clock_cancel),
            onDismiss,
            testTag = "action_date_picker_cancel",
        )
        SketchPrimaryButton(
            confirmText,
            onConfirm,
            testTag = "action_date_picker_confirm",
        )
    }
}

/** 日期选：单日或区间月历。 */
@Composable
fun AppCalendarPickerSheet(
    initial: String, minDate: LocalDate, maxDate: LocalDate, onDismiss: () -> Unit,
    onConfirm: ((String) -> Unit)? = null,
    showTodayAction: Boolean = false,
    initialEnd: String? = null,
    onConfirmRange: ((String, String) -> Unit)? = null,
    title: String? = null,
    confirmText: String? = null,
    marked: Set<LocalDate> = emptySet(),
) {
    // Bad arguments fail at once: require throws IllegalArgumentException for inverted bounds, and
    // the checks below throw IllegalStateException unless exactly one confirm callback is set and
    // initialEnd comes only with the range callback.
    require(!minDate.isAfter(maxDate)) { "minDate 不能晚于 maxDate" }
    check((onConfirm == null) xor (onConfirmRange == null)) { "月历必须且只能有一种确认" }
    check(initialEnd == null || onConfirmRange != null) { "区间初值只能用于区间月历" }
    val rangeMode = onConfirmRange != null
    // A blank or unparsable initial falls back to maxDate, and either result goes through
    // clampDate with the bounds; the bounds are keys, so new bounds recompute it.
    val start = remember(initial, minDate, maxDate) {
        CalendarMonthLogic.clampDate(
            runCatching { if (initial.isBlank()) null else LocalDate.parse(initial) }.getOrNull()
                ?: maxDate,
            minDate,
            maxDate,
        )
    }
    val end = remember(initialEnd, minDate, maxDate) {
        // Unlike initial, initialEnd is parsed outside runCatching, so a malformed string throws
        // DateTimeParseException here.
        initialEnd?.let { CalendarMonthLogic.clampDate(LocalDate.parse(it), minDate, maxDate) }
    }
    check(end == null || !end.isBefore(start)) { "结束日不能早于开始日" }
    // Keyed on start, so a new initial or new bounds drop any unconfirmed tap and reset the
    // selection.
    val selected = remember(start) { mutableStateOf(start) }
    // Begins as start..end when an end is given, otherwise as a range opened at start alone; later
    // taps pass through calendarRangeAfterTap.
    val rangePick = remember(start, end) {
        mutableStateOf(
            end?.let { CalendarMonthLogic.calendarRangeOpened(start, it) }
                ?: CalendarMonthLogic.calendarRangeOpened(start),
        )
    }
    // The shown month begins at start's month and moves only through the arrows and the today
    // action.
    val visibleMonth = remember(start) { mutableStateOf(YearMonth.from(start)) }
    // Captured once, so today stays fixed for as long as the sheet stays composed, even across
    // midnight.
    val today = remember { LocalDate.now() }
    val month = visibleMonth.value
    val cells = remember(month, minDate, maxDate) {
        CalendarMonthLogic.monthCells(month, minDate, maxDate)
    }
    // Each arrow is enabled only when canShiftMonth permits a one-month step from the shown month
    // within the bounds.
    val canPrev = CalendarMonthLogic.canShiftMonth(month, -1, minDate, maxDate)
    val canNext = CalendarMonthLogic.canShiftMonth(month, 1, minDate, maxDate)
    val copy = rememberUiCopy()
    // Single mode and a one-day range show the date with its weekday; a longer range shows two day
    // labels without weekdays, joined by an en dash.
    val preview = when {
        !rangeMode -> calendarPreviewLabel(selected.value, today, copy)
        rangePick.value.start == rangePick.value.end ->
            calendarPreviewLabel(rangePick.value.start, today, copy)
        else -> "${calendarDayLabel(rangePick.value.start, today, copy)} – ${calendarDayLabel(rangePick.value.end, today, copy)}"
    }
    SketchSheet(
        true,
        onDismiss,
        "screen_date_calendar",
        title ?: stringResource(R.string.stats_pick_day),
    ) {
        SheetHeader(preview)
        // Single mode passes selected and null range ends; range mode passes null for selected and
        // supplies both ends, so only one kind of highlight reaches SketchCalendar.
        SketchCalendar(
            month = visibleMonth.value,
            cells = cells,
            date = if (rangeMode) null else selected.value,
            today = today,
            canPrev = canPrev,
            canNext = canNext,
            onPrev = { visibleMonth.value = visibleMonth.value.minusMonths(1) },
            onNext = { visibleMonth.value = visibleMonth.value.plusMonths(1) },
            onSelect = { date ->
                if (rangeMode) rangePick.value = CalendarMonthLogic.calendarRangeAfterTap(rangePick.value, date)
                else selected.value = date
            },
            marked = marked,
            rangeStart = if (rangeMode) rangePick.value.start else null,
            rangeEnd = if (rangeMode) rangePick.value.end else null,
        )
        // Results are reported as LocalDate.toString strings in ISO yyyy-MM-dd form, the same form
        // that initial and initialEnd are parsed from.
        SheetButtons(
            onDismiss = onDismiss,
            onConfirm = {
                if (rangeMode) {
                    (onConfirmRange ?: error("区间月历缺少确认"))(
                        rangePick.value.start.toString(),
                        rangePick.value.end.toString(),
                    )
                } else {
                    (onConfirm ?: error("单日月历缺少确认"))(selected.value.toString())
                }
            },
            confirmText = confirmText ?: stringResource(R.string.clock_confirm),
            extra = if (showTodayAction) {
                {
                    TextAction(
                        stringResource(R.string.cal_today),
                        {
                            // Today goes through clampDate with the bounds first; in range mode it
                            // replaces the whole range with a one-day range, and the view jumps to
                            // that date's month.
                            val date = CalendarMonthLogic.clampDate(today, minDate, maxDate)
                            if (rangeMode) rangePick.value = CalendarMonthLogic.calendarRangeOpened(date)
                            else selected.value = date
                            visibleMonth.value = YearMonth.from(date)
                        },
                        testTag = "action_date_picker_today",
                    )
                }
            } else {
                null
            },
        )
    }
}

/** 去掉秒与纳秒，作为时间选择器状态的键。 */
fun datetimePickerStateKey(initial: LocalDateTime): LocalDateTime =
    initial.withSecond(0).withNano(0)

/**
 * java.time numbers Monday as 1 through Sunday as 7, so % 7 sends Sunday to index 0 and Monday to
 * 1; WEEKDAY_RES is read as a Sunday-first list.
 */
internal fun calendarPreviewLabel(date: LocalDate, today: LocalDate, copy: UiCopy): String =
    copy(
        R.string.date_with_weekday,
        calendarDayLabel(date, today, copy),
        copy(CalendarMonthLogic.WEEKDAY_RES[date.dayOfWeek.value % 7]),
    )

/**
 * The year is printed only when it differs from today's year: a date in the current year gets
 * month and day, any other date gets year, month and day, so each end of a range that crosses a
 * year boundary is labelled by its own rule.
 */
private fun calendarDayLabel(date: LocalDate, today: LocalDate, copy: UiCopy): String =
    if (date.year == today.year) {
        copy(R.string.date_month_day, date.monthValue, date.dayOfMonth)
    } else {
        copy(R.string.date_year_month_day, date.year, date.monthValue, date.dayOfMonth)
    }
