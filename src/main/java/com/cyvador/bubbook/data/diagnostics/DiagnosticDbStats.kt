package com.cyvador.bubbook.data.diagnostics

import kotlinx.serialization.Serializable

/** Non-sensitive local DB counters for diagnostics (row counts + trace counts by type). */
@Serializable
data class DiagnosticDbStats(
    val tables: Map<String, Long>,
    val tracesByType: Map<String, Long>,
)
