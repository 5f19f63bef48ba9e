/*
 * Acts as the transform that turns each gated triple into a panel flow. It forwards every emission
 * of that flow to the downstream collector.
 */
package com.cyvador.bubbook.ui.widgets

import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.traces.TraceRepository
import java.util.UUID
import kotlin.Triple
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * Maps the access-gated (baby, access, binding) triple to a [BottlePanelData] flow:
 * with a baby and access, the latest bottle and today's bottle count are combined live;
 * otherwise a single panel without trace data is emitted.
 */
class BottlePanelFlatMap(
    val traces: TraceRepository,
    val babyUuid: UUID?,
) : suspend (FlowCollector<BottlePanelData>, Triple<BabyEntity?, Boolean, String>) -> Unit {
    override suspend fun invoke(
        collector: FlowCollector<BottlePanelData>,
        it: Triple<BabyEntity?, Boolean, String>,
    ) {
        val (baby, hasPremiumAccess, binding) = it
        val flow = if (baby != null && hasPremiumAccess) {
            // The day window is computed once per triple, so the count range moves forward only
            // when a new triple is handled.
            val (startOfDay, endOfDay) = todayRangeMs()
            // Both queries use the constructor's babyUuid rather than the triple's baby, and it
            // must be non-null whenever a baby with access arrives or the assertion throws.
            val latestFlow = traces.observeLatestBottleEntity(babyUuid!!)
            val countFlow = traces.observeCountInRange(babyUuid!!, "bottle", startOfDay, endOfDay)
            combine(latestFlow, countFlow, BottlePanelMapper(binding, baby))
        } else {
            // Without a baby or without access, the panel is emitted once and carries only the
            // binding, the nickname if any, and the access flag.
            flowOf(
                BottlePanelData(
                    true,
                    binding,
                    baby?.nickName,
                    hasPremiumAccess,
                )
            )
        }
        // emitAll keeps collecting the chosen flow, so this call returns only when that flow
        // completes.
        collector.emitAll(flow)
    }
}
