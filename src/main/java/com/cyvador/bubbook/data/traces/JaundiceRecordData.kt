/*
 * Serializable jaundice reading as RecordData: method, unit string, per-site values and a Long
 * time.
 */
package com.cyvador.bubbook.data.traces

import kotlinx.serialization.Serializable

@Serializable
data class JaundiceRecordData(
    val method: String,
    val unit: String,
    val sites: List<JaundiceSite>,
    val time: Long,
) : RecordData
