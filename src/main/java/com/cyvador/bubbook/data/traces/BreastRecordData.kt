/*
 * Stores left and right durations, the last side, and start and end times as serializable record
 * data.
 */
package com.cyvador.bubbook.data.traces

import kotlinx.serialization.Serializable

/**
 * If startTime is missing when decoding, it becomes 0; endTime is required.
 */
@Serializable
data class BreastRecordData(
    val leftDuration: Int,
    val rightDuration: Int,
    val lastSide: String,
    val startTime: Long = 0,
    val endTime: Long,
) : RecordData
