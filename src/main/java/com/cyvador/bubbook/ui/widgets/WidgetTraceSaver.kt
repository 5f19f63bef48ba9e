/*
 * Runs as a coroutine block that saves the given trace and its record data through a new
 * TraceRepository. It ignores the scope argument and returns the entity that the repository gives
 * back.
 */
package com.cyvador.bubbook.ui.widgets

import android.content.Context
import com.cyvador.bubbook.data.traces.RecordData
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.data.traces.TraceRepository
import kotlinx.coroutines.CoroutineScope

private class WidgetTraceSaver(
    val context: Context,
    val trace: TraceEntity,
    val data: RecordData,
) : suspend (CoroutineScope) -> TraceEntity {
    override suspend fun invoke(it: CoroutineScope): TraceEntity {
        return TraceRepository(context).save(trace, data, true)
    }
}
