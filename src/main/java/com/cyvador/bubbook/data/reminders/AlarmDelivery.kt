/*
 * Decides whether a delivered alarm should record its cycle key as notified. mark calls
 * shouldConsume with superseded left false, so only the notifications flag gates the write, and
 * the returned Mark tells the caller whether anything needs persisting.
 */
package com.cyvador.bubbook.data.reminders

/**
 * Pure rules for the alarm receiver's delivery bookkeeping, kept free of Android so they can be
 * verified on the JVM:
 *
 *  - [mark]: record a cycle key as notified only when the alarm may be consumed and the key is new;
 *  - [shouldConsume]: whether an alarm may be consumed;
 *  - [Mark]: the resulting state plus whether a write happened.
 */
object AlarmDelivery {

    /** The notified-key state after a mark attempt, and whether a write was issued. */
    data class Mark(val key: String?, val wrote: Boolean)

    /**
     * Record [cycleKey] as notified when notifications are enabled and it differs from [existing];
     * otherwise keep [existing] unchanged without writing.
     */
    fun mark(existing: String?, cycleKey: String, notificationsEnabled: Boolean): Mark =
        if (shouldConsume(notificationsEnabled) && existing != cycleKey) {
            /**
             * A key equal to the stored one gives no write, so delivering the same cycle twice
             * records it once.
             */
            Mark(key = cycleKey, wrote = true)
        } else {
            // With notifications off even a new key is not stored, so that cycle stays unconsumed.
            Mark(key = existing, wrote = false)
        }

    /**
     * True when the alarm may be consumed: notifications are enabled, or the reminder is
     * superseded.
     */
    fun shouldConsume(notificationsEnabled: Boolean, superseded: Boolean = false): Boolean =
        superseded || notificationsEnabled
}
