/*
 * Forwards each SessionState the flow emits to SettingsViewModel.applySession, one call per value
 * and in the order they are emitted.
 */
package com.cyvador.bubbook.ui.settings

import com.cyvador.bubbook.data.auth.SessionState

import kotlinx.coroutines.flow.FlowCollector

internal class SessionCollector(
    private val model: SettingsViewModel,
) : FlowCollector<SessionState> {
    override suspend fun emit(value: SessionState) {
        model.applySession(value)
    }
}
