package com.cyvador.bubbook.data.traces

/** one plotted jaundice site. */
data class JaundicePoint(
    val x: Double,
    val y: Double,
    val site: String,
)
