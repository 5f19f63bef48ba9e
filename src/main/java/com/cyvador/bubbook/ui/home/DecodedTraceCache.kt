/*
 * Memoizes decoding across calls: each batch reuses a stored result while a trace's type and raw
 * payload are unchanged, decodes otherwise, then forgets ids absent from the batch.
 */
package com.cyvador.bubbook.ui.home

import com.cyvador.bubbook.data.traces.RecordData
import com.cyvador.bubbook.data.traces.RecordDataCodec
import com.cyvador.bubbook.data.traces.TraceEntity
import java.util.UUID

class DecodedTraceCache(
    private val decodeRow: (TraceEntity) -> RecordData? = RecordDataCodec::decodeExternal
) {
    private val rows = HashMap<UUID, Row>()


    fun decode(traces: List<TraceEntity>): List<Pair<TraceEntity, RecordData>> {
        val ids = HashSet<UUID>(traces.size)
        val decoded = ArrayList<Pair<TraceEntity, RecordData>>(traces.size)
        for (trace in traces) {
            // A repeated id within one batch throws IllegalStateException.
            check(ids.add(trace.id)) { "同一批发了两条相同记录: ${trace.id}" }
            val cached = rows[trace.id]
            val data = if (cached == null || cached.type != trace.type ||
                cached.raw != trace.recordData
            ) {
                // Null results are stored too, so a failing row isn't re-decoded until its type or
                // payload changes.
                decodeRow(trace).also { rows[trace.id] = Row(trace.type, trace.recordData, it) }
            } else {
                cached.data
            }
            if (data != null) decoded += trace to data
        }
        // Every batch id is now a key, so a larger map means stale entries: 3 cached with 2 in the
        // batch prunes one.
        if (rows.size != ids.size) rows.keys.retainAll(ids)
        return decoded
    }

    private data class Row(val type: String, val raw: String, val data: RecordData?)
}
