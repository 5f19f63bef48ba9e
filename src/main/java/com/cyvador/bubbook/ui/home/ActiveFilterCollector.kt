/*
 * Tracks successive baby ids so that a change of baby resets the model's active filter; the shared
 * ref carries the last id between emissions.
 */
package com.cyvador.bubbook.ui.home

import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class ActiveFilterCollector(
    private val prevId: Ref.ObjectRef<UUID?>,
    private val model: HomeViewModel,
) : FlowCollector<UUID?> {
    override suspend fun emit(value: UUID?) {
        // A null previous id blocks the update, so null then A sets nothing, while A then B sets
        // ActiveFilter(B).
        if (prevId.element != null && value != prevId.element) {
            model.activeFilter.value = ActiveFilter(value)
        }
        prevId.element = value
    }
}
