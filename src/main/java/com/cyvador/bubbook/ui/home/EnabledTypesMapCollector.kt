/*
 * Wraps a downstream collector, turning each upstream value into an EnabledHold carrying the
 * constructor's baby id.
 */
package com.cyvador.bubbook.ui.home

import kotlinx.coroutines.flow.FlowCollector

/** Maps a types list into [EnabledHold] with the captured baby id. */
internal class EnabledTypesMapCollector<T>(
    private val collector: FlowCollector<EnabledHold>,
    private val babyId: String?,
) : FlowCollector<T> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        // Upstream values must be List<String>.
        collector.emit(EnabledHold(babyId, value as List<String>))
    }
}
