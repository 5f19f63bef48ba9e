/*
 * Maps each upstream baby entity to its UUID id, emitting null wherever the entity itself is null.
 */
package com.cyvador.bubbook.ui.home

import com.cyvador.bubbook.data.babies.BabyEntity
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HomeViewModelSpecialMap2(
  private val upstream: Flow<BabyEntity?>,
) : Flow<UUID?> {
  override suspend fun collect(collector: FlowCollector<UUID?>) {
        // Repeated equal ids are all emitted, since no distinct filtering happens here.
        upstream.collect { collector.emit(it?.id) }
    }
}
