package com.cyvador.bubbook.data.import_

import com.cyvador.bubbook.data.traces.RecordData

import java.time.ZoneId

/** 解析出的一条记录草稿。 */
data class PiyoDraft(
    val type: String,
    val time: Long,            // 终点
    val start: Long,           // 起点
    val data: RecordData,
    val dedupKey: String,
    val note: String = "",         // 备注
    val zone: ZoneId,
)
