package com.cyvador.bubbook.ui.home

import java.time.LocalDate
import java.util.UUID

/** 一条日记，归属 [day] 这一天。 */
data class DiaryNote(
    val id: UUID,
    val day: LocalDate,
    val mood: String,
    val content: String,
    val timeMillis: Long,
    val weather: String = "",
)
