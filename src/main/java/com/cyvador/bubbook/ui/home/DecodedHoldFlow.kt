/*
 * Turns trace lists into snapshots for one id, wrapping each downstream collector in a
 * DecodedHoldCollector that shares the same cache.
 */
package com.cyvador.bubbook.ui.home

import com.cyvador.bubbook.data.traces.TraceEntity
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class DecodedHoldFlow(
    private val flow: Flow<List<TraceEntity>>,
    private val id: UUID,
    private val cache: DecodedTraceCache,
) : Flow<HomeTraceSnapshot> {
    override suspend fun collect(collector: FlowCollector<HomeTraceSnapshot>) {
        flow.collect(DecodedHoldCollector(collector, id, cache))
    }
}
