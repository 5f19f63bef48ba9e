/*
 * Cold flow: nothing runs until collected, and each new collection collects upstream again and
 * calls the model's resolveBaby once more.
 */
package com.cyvador.bubbook.ui.home

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 当前宝宝 id 逐个经 resolveBaby 解析后发出。
 */
internal class HomeViewModelSpecialMap1(
  private val upstream: Flow<String?>,
  private val model: HomeViewModel,
) : Flow<BabyResolve?> {
  override suspend fun collect(collector: FlowCollector<BabyResolve?>) {
        // Null ids go to resolveBaby unchanged, and the next id is not taken until this emit
        // returns.
        upstream.collect { collector.emit(model.resolveBaby(it)) }
    }
}
