/*
 * Immutable value holding one mapped system exit record, built by ProcessExitCollector.readRecent.
 */
package com.cyvador.bubbook.data.diagnostics

data class ProcessExitSummary(
    val timestampMs: Long,
    val reason: Int,
    val reasonName: String,
    val status: Int,
    val importance: Int,
    val description: String,
    val isAbnormal: Boolean
)
