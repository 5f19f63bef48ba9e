package com.cyvador.bubbook.data.traces

import kotlinx.serialization.Serializable

/** structured data for a growth measurement. */
@Serializable
data class GrowthRecordData(
    val heightCm: Double? = null,
    val weightKg: Double? = null,
    val headCm: Double? = null,
    val measuredAt: Long,
) : RecordData
