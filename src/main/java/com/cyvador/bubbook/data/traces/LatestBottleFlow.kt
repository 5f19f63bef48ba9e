/*
 * Exposes a nullable trace flow as bottle data by collecting the source through
 * LatestBottleCollector on every collect call.
 */
package com.cyvador.bubbook.data.traces

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LatestBottleFlow(private val source: Flow<TraceEntity?>) : Flow<BottleRecordData?> {
    override suspend fun collect(collector: FlowCollector<BottleRecordData?>) = source.collect(LatestBottleCollector(collector))
}
