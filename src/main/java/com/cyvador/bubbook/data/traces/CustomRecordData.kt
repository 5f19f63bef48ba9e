/*
 * Holds one record of a custom type: its display fields, a timestamp, and optional amount, unit,
 * tag and time-span values.
 */
package com.cyvador.bubbook.data.traces

import kotlinx.serialization.Serializable

/**
 * The nullable fields default to null, so serialized input that leaves them out still decodes.
 */
@Serializable
data class CustomRecordData(
    val customTypeId: String,
    val name: String,
    val icon: String,
    val color: String,
    val time: Long,
    val amount: String? = null,
    val unit: String? = null,
    val tag: String? = null,
    val startTime: Long? = null,
    val endTime: Long? = null,
    val durationSec: Int? = null,
) : RecordData
