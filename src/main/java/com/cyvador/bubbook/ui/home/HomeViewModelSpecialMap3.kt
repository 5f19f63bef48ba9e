/*
 * Maps each upstream baby entity to its id as text, so a null entity emits null.
 */
package com.cyvador.bubbook.ui.home

import com.cyvador.bubbook.data.babies.BabyEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HomeViewModelSpecialMap3(
  private val upstream: Flow<BabyEntity?>,
) : Flow<String?> {
  override suspend fun collect(collector: FlowCollector<String?>) {
        // The safe calls mean toString only runs on a present id, so the text "null" is never
        // emitted.
        upstream.collect { collector.emit(it?.id?.toString()) }
    }
}
