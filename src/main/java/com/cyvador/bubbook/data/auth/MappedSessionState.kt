/*
 * Adapts a StateFlow of Supabase SessionStatus into a StateFlow of SessionState, mapping on each
 * read and emission instead of storing values.
 */
package com.cyvador.bubbook.data.auth

import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow

internal class MappedSessionState(
    private val source: StateFlow<SessionStatus>
) : StateFlow<SessionState> {
    override val value: SessionState get() = source.value.toSessionState()
    /**
     * The replay cache holds only the current mapped value.
     */
    override val replayCache: List<SessionState> get() = listOf(value)
    override suspend fun collect(collector: FlowCollector<SessionState>): Nothing {
        source.collect { status -> collector.emit(status.toSessionState()) }
    }
}
