/*
 * Data for the Home checklist card: its kind, counts and shown rows.
 */
package com.cyvador.bubbook.ui.checklist

data class HomeChecklistCardUi(
    val kind: HomeChecklistKind,
    val remainingCount: Int = 0,
    val shown: List<ChecklistRowUi> = emptyList(),
    val moreCount: Int = 0,
)
