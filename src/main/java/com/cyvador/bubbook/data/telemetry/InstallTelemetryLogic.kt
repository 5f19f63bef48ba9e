/*
 * Pure rules for usage buckets, channel names and report timing.
 */
package com.cyvador.bubbook.data.telemetry

const val HEARTBEAT_INTERVAL_MS = 24L * 60L * 60L * 1000L

fun usageBucket(activeTraceCount: Int): String = when {
    activeTraceCount <= 0 -> "0"
    activeTraceCount < 10 -> "1-9"
    else -> "10+"
}

fun channelForFlavor(flavor: String): String = when (flavor) {
    "cn" -> "android-cn"
    "play" -> "android-play"
    else -> error("未知渠道: $flavor")
}

fun shouldReport(
    enabled: Boolean,
    isRelease: Boolean,
    snapshot: InstallTelemetrySnapshot,
    state: InstallTelemetryState,
    nowMs: Long
): Boolean {
    if (!enabled || !isRelease) return false
    // A first report is always due.
    val lastSuccessAtMs = state.lastSuccessAtMs ?: return true
    // A changed snapshot signature reports at once, ignoring the heartbeat.
    if (state.lastSignature != snapshot.signature()) return true
    // Otherwise a report is due once 86,400,000 ms (one day) have passed since the last success.
    return nowMs - lastSuccessAtMs >= HEARTBEAT_INTERVAL_MS
}
