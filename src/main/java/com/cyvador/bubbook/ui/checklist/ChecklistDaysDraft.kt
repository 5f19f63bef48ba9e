/*
 * Works out the first date for checklist items that repeat every N days, and validates changes to
 * the editor state. shownStart and savedStart choose a date in the same order: a date the user
 * picked, then the anchors of the item being edited, then autoStart. When editing, shownStart uses
 * lastDoneDate plus the interval, while savedStart keeps the stored dueDate. preview builds its
 * sentences from shownStart, and passed decides whether a warning is added. The with* extensions
 * reject out-of-range input through check and keep kind consistent with intervalByDays.
 */
package com.cyvador.bubbook.ui.checklist

import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.checklist.ChecklistKinds
import com.cyvador.bubbook.ui.i18n.UiCopy
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** 「每隔」首次日子规则。 */
object ChecklistDaysDraft {

    /** 快选：今天起 0..2 天。 */
    val QUICK_OFFSETS = listOf(0, 1, 2)

    /** 「其他日子」的快选标记（不在 [QUICK_OFFSETS] 内）。 */
    const val PICK_DATE = -1

    /** 选定日落在快选 0..2 天内时返回该偏移；否则归「其他日子」。 */
    fun quickPick(start: LocalDate, today: LocalDate): Int {
        // The day count is signed, so a start two days ahead gives 2 and yesterday gives -1.
        val d = ChronoUnit.DAYS.between(today, start).toInt()
        // Any offset outside 0..2, including past dates and later dates, falls back to PICK_DATE.
        return if (d in QUICK_OFFSETS) d else PICK_DATE
    }

    /** 未动日子时的默认首次日子：今天刷时点前 = 今天，已过 = 明天。 */
    fun autoStart(today: LocalDate, nowMinutes: Int, dailyMinutes: Int): LocalDate =
        if (nowMinutes >= dailyMinutes) today.plusDays(1) else today

    /** 显示的首次日子：选定日优先；编辑时取 lastDone＋间隔天，无 lastDone 则取原到期日；否则按 [autoStart]。 */
    fun shownStart(state: ChecklistEditorState, today: LocalDate, nowMinutes: Int): LocalDate {
        state.pickedStart?.let { return it }
        // For example, if the item was last done three days ago with a five-day interval, the date
        // shown is two days ahead. With no lastDoneDate, the stored dueDate is used as it is.
        state.daysOriginal?.let { o -> return (o.lastDoneDate?.plusDays(state.intervalDays.toLong()) ?: o.dueDate) }
        return autoStart(today, nowMinutes, state.dailyMinutes)
    }

    /** 存盘的首次日子：动过取选定，否则原首次日子，新建按 [autoStart]；格式 yyyy-MM-dd。 */
    fun savedStart(state: ChecklistEditorState, today: LocalDate, nowMinutes: Int): String =
        when {
            state.pickedStart != null -> state.pickedStart.toString()
            // This branch ignores lastDoneDate, so the saved date can differ from what shownStart
            // displayed.
            state.daysOriginal != null -> state.daysOriginal.dueDate.toString()
            else -> autoStart(today, nowMinutes, state.dailyMinutes).toString()
        }

    /** 首次日子是否已过：早于今天，或就是今天且已过刷时点。 */
    fun passed(
        start: LocalDate,
        today: LocalDate,
        nowMinutes: Int,
        dailyMinutes: Int,
    ): Boolean =
        start.isBefore(today) || (start == today && nowMinutes >= dailyMinutes)

    /** 草案预览：新建与编辑两态的预览句；首次日子已过时附已过说明，否则为 null。 */
    fun preview(
        state: ChecklistEditorState,
        today: LocalDate,
        nowMinutes: Int,
        copy: UiCopy,
    ): ChecklistDaysPreview {
        // check throws IllegalStateException, using the same 2..30 range as withIntervalDays.
        check(state.intervalDays in 2..30) { "间隔天数越界: ${state.intervalDays}" }
        val start = shownStart(state, today, nowMinutes)
        val mins = ChecklistKinds.formatDailyMinutes(state.dailyMinutes)
        // A new item gets a full rule sentence with interval and time. An edit only describes the
        // next date relative to today.
        val text = if (state.daysOriginal == null) {
            copy(
                R.string.checklist_days_preview_new,
                ChecklistPresentation.everyDaysRule(state.intervalDays, copy),
                ChecklistPresentation.dayAtText(start, today, state.dailyMinutes, copy),
                state.intervalDays,
                mins,
            )
        } else {
            copy(
                R.string.checklist_days_preview_edit,
                ChecklistPresentation.dateRelAtText(start, today, state.dailyMinutes, copy),
                state.intervalDays,
            )
        }
        // With dailyMinutes 480, a start of today and nowMinutes 540, this is true. At nowMinutes
        // 479 it is false.
        val passedHint = if (passed(start, today, nowMinutes, state.dailyMinutes)) {
            copy(R.string.checklist_days_passed, ChecklistPresentation.dayAtText(start, today, state.dailyMinutes, copy))
        } else {
            null
        }
        return ChecklistDaysPreview(text, passedHint)
    }
}

/**
 * These are the two intervalByDays values, with days listed first.
 */
val CHECKLIST_INTERVAL_UNITS = listOf(true, false)

fun ChecklistEditorState.withKind(next: String): ChecklistEditorState {
    check(next in CHECKLIST_EDITOR_KINDS) { "调度分段越界: $next" }
    // 已选天单位时，切回「每隔」落到按天的 kind
    val resolved = if (next == "interval" && intervalByDays) "interval_days" else next
    // Other kinds pass through unchanged. intervalByDays is left as it was, so the chosen unit
    // survives switching away and back.
    return copy(kind = resolved)
}

fun ChecklistEditorState.withIntervalUnit(byDays: Boolean): ChecklistEditorState {
    check(kind == "interval" || kind == "interval_days") { "只有每隔能切单位: $kind" }
    // kind and intervalByDays are always set together here, so they agree after this call.
    return copy(intervalByDays = byDays, kind = if (byDays) "interval_days" else "interval")
}

fun ChecklistEditorState.withIntervalDays(days: Int): ChecklistEditorState {
    check(days in 2..30) { "间隔天数越界: $days" }
    return copy(intervalDays = days)
}

fun ChecklistEditorState.withStart(date: LocalDate, today: LocalDate): ChecklistEditorState {
    // Allowed dates run from today through one year ahead, inclusive. A date set here takes
    // priority in both shownStart and savedStart.
    check(!date.isBefore(today) && !date.isAfter(today.plusYears(1))) { "首次日子越界: $date" }
    return copy(pickedStart = date)
}
