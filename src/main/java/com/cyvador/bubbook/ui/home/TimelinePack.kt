/*
 * Groups into one immutable value a baby id, zone, two saved timelines, filters, an optional day,
 * trace-record pairs and a clock.
 */
package com.cyvador.bubbook.ui.home

import com.cyvador.bubbook.data.traces.RecordData
import com.cyvador.bubbook.data.traces.TraceEntity
import java.time.ZoneId
import java.util.UUID

/**
 * Being private at top level, it is visible only inside this file.
 */
internal data class TimelinePack(
    val babyId: UUID?,
    val zone: ZoneId,
    val allSaved: HomeTimeline,
    val listSaved: HomeTimeline,
    val filterTypes: Set<String>,
    val filterCustomTypeIds: Set<String>,
    val diaperMode: DiaperFilterMode,
    val epochDay: Long?,
    val decoded: List<Pair<TraceEntity, RecordData>>,
    val clock: DayClockModel,
    val recent: List<Pair<TraceEntity, RecordData>>
)
