/*
 * Serializable pump record payload; lotId defaults to null, so RecordDataCodec.encode leaves it
 * out of the JSON when it is unset.
 */
package com.cyvador.bubbook.data.traces

import kotlinx.serialization.Serializable

@Serializable
data class PumpRecordData(
    val time: Long,
    val leftMl: Int,
    val rightMl: Int,
    val totalMl: Int,
    val lotId: String? = null,
) : RecordData
