/*
 * Each successful tryAcquire must be paired with one release for the same key. Release clears the
 * in-flight mark and, when given a save time, starts the debounce from it. All methods share one
 * monitor.
 */
package com.cyvador.bubbook.ui.widgets

/**
 * Guards direct logging per key: a tap is refused while a save for the key is in flight,
 * before the confirm window ends, or within [debounceMs] after the last recorded save.
 */
class WidgetDirectLogGate(
    private val debounceMs: Long = WIDGET_DEBOUNCE_MS,
) {
    private val inFlight = mutableSetOf<String>()
    private val lastSavedAt = mutableMapOf<String, Long>()

    @Synchronized
    fun tryAcquire(key: String, nowMs: Long, confirmUntilMs: Long = 0L): Boolean {
        if (key in inFlight) return false
        if (nowMs < confirmUntilMs) return false
        // With the 2000 ms default and a last save at 10000, taps before 12000 are refused and a
        // tap at 12000 passes.
        lastSavedAt[key]?.let { last ->
            if (nowMs - last < debounceMs) return false
        }
        inFlight.add(key)
        return true
    }

    @Synchronized
    fun release(key: String, savedAtMs: Long? = null) {
        inFlight.remove(key)
        if (savedAtMs != null) lastSavedAt[key] = savedAtMs
    }

    /** Clears the cooldown for [key] so the next tap is not debounced. */
    @Synchronized
    fun clearCooldown(key: String) {
        lastSavedAt.remove(key)
    }
}
