/*
 * Computes when the next reminder alarm should fire and whether a pending fire still belongs to
 * the current cycle. fireAt adds the interval in milliseconds to the last trace time. notifiedKey
 * joins the trace id, the interval and that fire time, so a change to any of them gives a new
 * cycle. shouldFire and decide compare that key with the stored notified key to skip cycles
 * already delivered.
 */
package com.cyvador.bubbook.data.reminders

import java.util.UUID

/**
 * Pure `next_fire_at` math with no IO.
 *
 * Cycle identity is derived from domain values: a cycle key combines the last trace id, the
 * configured interval and the resulting fire time.
 */
object NextFireCalculator {

    /** The scheduled fire time: the last trace's timestamp plus the interval. */
    fun fireAt(lastTimeMillis: Long, intervalHours: Int): Long {
        ReminderTypes.requireHours(intervalHours)
        // The Long literal makes the product Long, so a 2-hour interval adds 7,200,000 ms without
        // Int overflow.
        return lastTimeMillis + intervalHours * 3_600_000L
    }

    /**
     * The per-cycle identity of one active reminder, derived only from domain values.
     */
    fun notifiedKey(lastTraceId: UUID, intervalHours: Int, lastTimeMillis: Long): String =
        "$lastTraceId:$intervalHours:${fireAt(lastTimeMillis, intervalHours)}"

    /**
     * Is a scheduled fire still the current, unconsumed cycle? True when [scheduledKey] matches the
     * current cycle key, that cycle has not been notified yet, and its fire time has been reached.
     */
    fun shouldFire(
        scheduledKey: String,
        lastTraceId: UUID,
        lastTimeMillis: Long,
        intervalHours: Int,
        nowMillis: Long,
        notifiedKey: String?,
    ): Boolean {
        val key = notifiedKey(lastTraceId, intervalHours, lastTimeMillis)
        // A key from an older trace or interval fails this first test, so a stale alarm does not
        // fire.
        return scheduledKey == key &&
            notifiedKey != key &&
            fireAt(lastTimeMillis, intervalHours) <= nowMillis
    }

    /**
     * Decide the next scheduled cycle at [nowMillis].
     */
    @Suppress("ReturnCount")
    fun decide(
        hasActiveRule: Boolean,
        lastTraceId: UUID?,
        lastTimeMillis: Long?,
        intervalHours: Int,
        nowMillis: Long,
        notifiedKey: String?,
        notificationsEnabled: Boolean = true,
    ): NextFireDecision {
        if (!hasActiveRule) return NextFireDecision.Cancel
        ReminderTypes.requireHours(intervalHours)
        if (lastTraceId == null || lastTimeMillis == null) {
            // Nothing to schedule from.
            return NextFireDecision.Cancel
        }
        val nextFireAt = fireAt(lastTimeMillis, intervalHours)
        val current = notificationsEnabled
        val decision =
            when {
                // The current cycle was already notified, so nothing is scheduled until a new
                // trace changes the key.
                notifiedKey == notifiedKey(lastTraceId, intervalHours, lastTimeMillis) -> {
                    NextFireDecision.Cancel
                }
                nextFireAt >= nowMillis -> NextFireDecision.Schedule(nextFireAt)
                // The cycle is overdue and not yet notified, so it fires 5 s from now instead of
                // at a past time. For example, with now at 10,000 it is scheduled at 15,000.
                current -> NextFireDecision.Schedule(nowMillis + CATCH_UP_DELAY_MS)
                else -> NextFireDecision.Cancel
            }
        // With notifications off, a schedule within the catch-up window is dropped.
        return when {
            current || decision !is NextFireDecision.Schedule -> decision
            // This is reached only with notifications off and a fireAt no earlier than now. Such a
            // fireAt at or before now plus 5,000 ms is cancelled.
            isCatchUp(decision.atMillis, nowMillis) -> NextFireDecision.Cancel
            else -> decision
        }
    }

    /** True when [atMillis] is no later than the catch-up delay after [nowMillis]. */
    fun isCatchUp(
        atMillis: Long,
        nowMillis: Long,
    ): Boolean = atMillis <= nowMillis + CATCH_UP_DELAY_MS

    /** Delay before a catch-up fire for an overdue cycle. */
    const val CATCH_UP_DELAY_MS = 5_000L
}
