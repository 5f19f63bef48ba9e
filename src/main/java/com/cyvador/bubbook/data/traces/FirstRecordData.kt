package com.cyvador.bubbook.data.traces

import kotlinx.serialization.Serializable

/**
 * 一个"首次"里程碑的轻量记录。
 */
@Serializable
data class FirstRecordData(
    val event: String,
    val time: Long,
) : RecordData
