/*
 * Holds the last saved report record, with null for any value never stored.
 */
package com.cyvador.bubbook.data.telemetry

data class InstallTelemetryState(
    val lastSuccessAtMs: Long?,
    val lastSignature: String?
)
