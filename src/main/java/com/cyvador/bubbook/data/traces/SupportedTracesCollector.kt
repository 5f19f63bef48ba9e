/*
 * Drops traces whose type RecordDataCodec cannot handle as an external type before forwarding each
 * list downstream.
 */
package com.cyvador.bubbook.data.traces

import kotlinx.coroutines.flow.FlowCollector

class SupportedTracesCollector(private val collector: FlowCollector<List<TraceEntity>>) : FlowCollector<List<TraceEntity>> {
    override suspend fun emit(value: List<TraceEntity>) = collector.emit(value.filter { RecordDataCodec.supportsExternalType(it.type) })
}
