/*
 * Filters a Boolean flow to its true values by collecting the source through FilteredCollector
 * each time the result is collected.
 */
package com.cyvador.bubbook.ui.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private fun Flow<Boolean>.trueOnly(): Flow<Boolean> = object : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    this@trueOnly.collect(FilteredCollector(collector))
  }
}
