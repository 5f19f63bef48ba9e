/*
 * A serializable sync snapshot: in-progress flag, last pulled revision, last error and dirty keys
 * with longs.
 */
package com.cyvador.bubbook.data.diagnostics

import kotlinx.serialization.Serializable

@Serializable
data class DiagnosticSyncState(
    val isSyncing: Boolean,
    val lastPulledRevision: Long,
    val lastError: String?,
    val dirty: Map<String, Long>,
)
