/*
 * Holds the time and signature of the last successful report, read back as InstallTelemetryState.
 */
package com.cyvador.bubbook.data.telemetry

interface InstallTelemetryRecordStore {
    fun read(): InstallTelemetryState

    fun save(timeMs: Long, signature: String)
}
