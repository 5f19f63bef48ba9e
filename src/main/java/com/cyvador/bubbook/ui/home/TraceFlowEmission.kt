/*
 * Feeds the collector the latest-trace stream for one baby, or a single null when no baby is
 * given.
 */
package com.cyvador.bubbook.ui.home

import java.util.UUID
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * "Latest trace" sub-flow helper.
 *
 * Takes the baby id. When null, emits a single null. Otherwise subscribes to
 * traceRepo.observeTraces(babyId) and decodes the traces through a cache
 * created for this baby.
 */
internal suspend fun FlowCollector<HomeTraceSnapshot?>.emitTraceFlow(viewModel: HomeViewModel, babyId: UUID?) {
    val flow =
        if (babyId == null) {
            flowOf(null)
        } else {
            // Created per call, so each subscription decodes with its own cache, reused across
            // successive trace lists.
            val cache = DecodedTraceCache()
            viewModel.traceRepo.observeTraces(babyId).map { traces ->
                HomeTraceSnapshot(babyId, cache.decode(traces))
            }
        }
    // Suspends until the chosen flow completes.
    emitAll(flow)
}
