/*
 * Wraps a Boolean flow so that its collectors see only the true values. Each collect call collects
 * the source again through a new BooleanFilterCollector.
 */
package com.cyvador.bubbook.ui.shell

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BooleanFilterFlow(
    private val source: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(BooleanFilterCollector(collector))
    }
}
