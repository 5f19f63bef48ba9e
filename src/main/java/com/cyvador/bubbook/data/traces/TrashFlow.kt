/*
 * Wraps a trace-list flow so that each collection is filtered by TrashCollector before it reaches
 * the collector.
 */
package com.cyvador.bubbook.data.traces

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TrashFlow(private val source: Flow<List<TraceEntity>>) : Flow<List<TraceEntity>> {
    override suspend fun collect(collector: FlowCollector<List<TraceEntity>>) = source.collect(TrashCollector(collector))
}
