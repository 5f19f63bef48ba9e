package com.cyvador.bubbook.ui.stats

import com.cyvador.bubbook.data.traces.RecordData
import com.cyvador.bubbook.data.traces.TraceEntity
import java.util.UUID

/** 某个宝宝的 trace 及其解码后的记录数据。 */
internal data class StatsTraceSnapshot(
    val babyId: UUID,
    val decoded: List<Pair<TraceEntity, RecordData>>,
)
