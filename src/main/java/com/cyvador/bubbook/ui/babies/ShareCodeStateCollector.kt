/*
 * Feeds each share code emitted by a flow into a Compose state, combining it with the current
 * value through mergeObservedShareCode.
 */
package com.cyvador.bubbook.ui.babies

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class ShareCodeCollector(
    private val shareCodeState: MutableState<String>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val current = shareCodeState.value
        shareCodeState.value = mergeObservedShareCode(current, value)
    }
}
