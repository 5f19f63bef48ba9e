/*
 * Serializable RecordData pairing a Celsius reading with a Long time value.
 */
package com.cyvador.bubbook.data.traces

import kotlinx.serialization.Serializable

@Serializable
data class TemperatureRecordData(
    val celsius: Double,
    val time: Long
) : RecordData
