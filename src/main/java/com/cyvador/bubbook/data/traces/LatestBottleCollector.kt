/*
 * Decodes an optional trace into bottle data, so an emitted null stays null instead of failing.
 */
package com.cyvador.bubbook.data.traces

import kotlinx.coroutines.flow.FlowCollector

class LatestBottleCollector(private val collector: FlowCollector<BottleRecordData?>) : FlowCollector<TraceEntity?> {
    override suspend fun emit(value: TraceEntity?) {
        // The cast throws if a non-null trace does not decode to bottle data.
        collector.emit(value?.let { RecordDataCodec.decode(it.type, it.recordData) as BottleRecordData })
    }
}
