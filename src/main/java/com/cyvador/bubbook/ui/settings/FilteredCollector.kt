/*
 * Wraps a downstream collector and passes on only true values; false emissions are dropped without
 * reaching it.
 */
package com.cyvador.bubbook.ui.settings

import kotlinx.coroutines.flow.FlowCollector

internal class FilteredCollector(
  private val collector: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
  override suspend fun emit(value: Boolean) {
    if (value) collector.emit(value)
  }
}
