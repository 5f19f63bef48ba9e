package com.cyvador.bubbook.ui.home

import com.cyvador.bubbook.data.traces.RecordData
import com.cyvador.bubbook.data.traces.TraceEntity
import java.util.UUID
import kotlin.Pair

// 首页 trace 快照：某个宝宝的 trace 行及其解码后的记录数据。
data class HomeTraceSnapshot(
    val babyId: UUID,
    val decoded: List<Pair<TraceEntity, RecordData>>,
)
