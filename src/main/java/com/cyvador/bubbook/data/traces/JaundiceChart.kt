package com.cyvador.bubbook.data.traces

/** one renderable jaundice chart. */
data class JaundiceChart(
    val unit: String,
    val byHours: Boolean,
    val points: List<JaundicePoint>,
    val xMax: Double,
    val yMax: Double,
    val latestSites: List<JaundiceSite>,
    val latestAgeHours: Long,
    val otherUnit: String?,
    val otherCount: Int,
)
