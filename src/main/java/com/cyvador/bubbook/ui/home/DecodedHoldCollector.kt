/*
 * Decodes each emitted trace list through the shared cache and emits the result as a snapshot
 * tagged with this fixed id.
 */
package com.cyvador.bubbook.ui.home

import com.cyvador.bubbook.data.traces.TraceEntity
import java.util.UUID
import kotlinx.coroutines.flow.FlowCollector

public class DecodedHoldCollector(
    private val collector: FlowCollector<HomeTraceSnapshot>,
    private val id: UUID,
    private val cache: DecodedTraceCache,
) : FlowCollector<List<TraceEntity>> {
    override suspend fun emit(value: List<TraceEntity>) {
        collector.emit(HomeTraceSnapshot(id, cache.decode(value)))
    }
}
