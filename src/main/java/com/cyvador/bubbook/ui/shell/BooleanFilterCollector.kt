/*
 * Passes only true values on to the downstream collector and drops every false emission.
 */
package com.cyvador.bubbook.ui.shell

import kotlinx.coroutines.flow.FlowCollector

class BooleanFilterCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) downstream.emit(true)
    }
}
