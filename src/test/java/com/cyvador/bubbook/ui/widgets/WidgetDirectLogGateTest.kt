/*
 * Checks the direct-log gate on one key. A first tryAcquire wins and a second is refused while the
 * first is in flight. A release with a save time refuses a tap 1,999 ms later.
 */
package com.cyvador.bubbook.ui.widgets

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WidgetDirectLogGateTest {
    @Test
    fun savedLogDebouncesUntilUndoClearsTheCooldown() {
        val gate = WidgetDirectLogGate()
        val key = "bottle:gate-test"
        assertTrue(gate.tryAcquire(key, 10_000L))
        assertFalse(gate.tryAcquire(key, 10_100L)) // still in flight
        gate.release(key, savedAtMs = 10_000L)
        assertFalse(gate.tryAcquire(key, 11_999L)) // 2 s re-log debounce
        gate.clearCooldown(key) // what undoWidgetLog does on the shared gate
        // After clearCooldown, a tap is taken even at a time before the old cooldown ends.
        assertTrue(gate.tryAcquire(key, 10_500L))
        gate.release(key)
    }
}
