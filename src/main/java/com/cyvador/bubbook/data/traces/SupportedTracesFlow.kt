/*
 * Wraps a trace-list flow so that every collection passes through SupportedTracesCollector and
 * emits only supported-type traces.
 */
package com.cyvador.bubbook.data.traces

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SupportedTracesFlow(private val source: Flow<List<TraceEntity>>) : Flow<List<TraceEntity>> {
    override suspend fun collect(collector: FlowCollector<List<TraceEntity>>) = source.collect(SupportedTracesCollector(collector))
}
