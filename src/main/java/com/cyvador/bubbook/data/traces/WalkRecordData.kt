/*
 * Serializable walk record with start and end timestamps plus duration in seconds.
 */
package com.cyvador.bubbook.data.traces

import kotlinx.serialization.Serializable

/**
 * A missing startTime decodes as 0, since it has a default value.
 */
@Serializable
data class WalkRecordData(
    val startTime: Long = 0,   // 开始时间戳
    val endTime: Long,         // 结束时间戳
    val durationSec: Int,      // 散步时长（秒）
) : RecordData
