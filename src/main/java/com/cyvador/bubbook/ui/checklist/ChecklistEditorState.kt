/*
 * Holds the editor's form as an immutable value. Each with* extension checks its input and returns
 * a copy, and the ChecklistDaysDraft functions read these fields to produce dates and previews.
 */
package com.cyvador.bubbook.ui.checklist

import java.time.LocalDate
import java.util.UUID

/**
 * weekday and monthDay have no defaults, so every construction must supply them.
 */
data class ChecklistEditorState(
    val itemId: UUID? = null,
    val title: String = "",
    val kind: String = "daily",
    val dailyMinutes: Int = 480,
    val intervalHours: Int = 3,
    val weekday: Int,
    val monthDay: Int,
    val note: String = "",
    /** 「每隔」天单位下的间隔天数。 */
    val intervalDays: Int = 2,
    /** 「每隔」单位：false＝interval（N 小时）、true＝interval_days（N 天）。 */
    val intervalByDays: Boolean = false,
    /** 「每隔」天单位下用户选的首次日子；null＝未动。 */
    val pickedStart: LocalDate? = null,
    /** 编辑每隔条目时的原锚点。 */
    val daysOriginal: ChecklistDaysOriginal? = null,
)

/** 编辑面板的调度分段；「每隔」的天单位由 [withIntervalUnit] 切到 interval_days。 */
val CHECKLIST_EDITOR_KINDS = listOf("daily", "interval", "weekly", "monthly")

/** 新建缺省：每周 / 每月的日子取 [today] 的星期与日。 */
fun newChecklistEditor(today: LocalDate): ChecklistEditorState =
    ChecklistEditorState(weekday = today.dayOfWeek.value, monthDay = today.dayOfMonth)
