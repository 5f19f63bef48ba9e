/*
 * Holds the install facts for one heartbeat. signature() joins every field except installId and
 * usageBucket with "|".
 */
package com.cyvador.bubbook.data.telemetry

data class InstallTelemetrySnapshot(
    val installId: String,
    val channel: String,
    val osVersion: String,
    val appVersion: String,
    val usageBucket: String,
    val signedIn: Boolean,
    val isMember: Boolean
) {
    fun signature(): String = "$channel|$appVersion|$osVersion|$signedIn|$isMember"
}
