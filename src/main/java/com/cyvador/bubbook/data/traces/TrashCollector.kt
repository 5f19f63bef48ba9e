/*
 * Filters each emitted list to the trace types that RecordDataCodec supports as external types,
 * then forwards it.
 */
package com.cyvador.bubbook.data.traces

import kotlinx.coroutines.flow.FlowCollector

class TrashCollector(private val collector: FlowCollector<List<TraceEntity>>) : FlowCollector<List<TraceEntity>> {
    override suspend fun emit(value: List<TraceEntity>) = collector.emit(value.filter { RecordDataCodec.supportsExternalType(it.type) })
}
