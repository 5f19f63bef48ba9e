package com.cyvador.bubbook.ui.checklist

import java.time.LocalDate

/** 编辑每隔条目时保留的原锚点。 */
data class ChecklistDaysOriginal(
    val dueDate: LocalDate,
    val lastDoneDate: LocalDate?,
)
