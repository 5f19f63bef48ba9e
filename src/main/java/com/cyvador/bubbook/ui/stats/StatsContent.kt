package com.cyvador.bubbook.ui.stats

import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.traces.RecordData
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.ui.LocalCalendarDay
import java.time.LocalDate
import kotlin.Pair

/** 看板就绪内容。 */
internal data class StatsContent(
    val baby: BabyEntity,
    val decoded: List<Pair<TraceEntity, RecordData>>,
    val day: LocalCalendarDay,
    val minDate: LocalDate,
    val growth: GrowthChartArgs,
)
