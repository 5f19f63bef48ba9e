package com.cyvador.bubbook.data.traces

import kotlinx.serialization.Serializable

/** 辅食记录内容：若干辅食条目 + 时间。 */
@Serializable
data class TonicRecordData(
    val items: List<TonicItem>,
    val time: Long,
) : RecordData
