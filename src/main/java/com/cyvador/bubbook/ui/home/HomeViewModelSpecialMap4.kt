/*
 * Emits the UUID id of each upstream baby entity, or null for a null entity.
 */
package com.cyvador.bubbook.ui.home

import com.cyvador.bubbook.data.babies.BabyEntity
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HomeViewModelSpecialMap4(
  private val upstream: Flow<BabyEntity?>,
) : Flow<UUID?> {
  override suspend fun collect(collector: FlowCollector<UUID?>) {
        // Each emit suspends until the downstream collector returns, so upstream waits on a slow
        // consumer.
        upstream.collect { collector.emit(it?.id) }
    }
}
