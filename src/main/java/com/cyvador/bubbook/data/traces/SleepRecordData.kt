/*
 * Serializable RecordData for sleep; startTime defaults to 0 when omitted on decode.
 */
package com.cyvador.bubbook.data.traces

import kotlinx.serialization.Serializable

@Serializable
data class SleepRecordData(
    val startTime: Long = 0L,
    val endTime: Long,
    val durationSec: Int,
    val position: String
) : RecordData
