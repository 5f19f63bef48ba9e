package com.cyvador.bubbook.ui.record

import java.time.LocalDate

/**
 * The diary fields being edited for one day.
 */
internal data class DiarySnapshot(
    val day: LocalDate,
    val mood: String,
    val content: String,
    val weather: String,
)
