/*
 * One day's timeline entries, display label and optional diary note.
 */
package com.cyvador.bubbook.ui.home

data class DaySection(
    val epochDay: Long,
    val label: String,
    val entries: List<TimelineEntry>,
    val diary: DiaryNote? = null,
)
