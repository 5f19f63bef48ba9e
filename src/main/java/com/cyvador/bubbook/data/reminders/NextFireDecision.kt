package com.cyvador.bubbook.data.reminders

/**
 * The scheduler-level decision after one reconcile, returned by [NextFireCalculator.decide].
 */
sealed class NextFireDecision {
    /** No active reminder, or no trace to schedule from: clear the alarm and the next-fire. */
    data object Cancel : NextFireDecision()

    /** Schedule the next cycle at [atMillis]. */
    data class Schedule(
        val atMillis: Long,
    ) : NextFireDecision()
}
