/*
 * Checks the feed timer's start-time rule and the helpers that format timer rings and parse typed
 * feed minutes, under Robolectric with a plain Application.
 */
package com.cyvador.bubbook.ui.record

import android.app.Application
import com.cyvador.bubbook.ui.feed.FeedTimer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LiveTimerRulesTest {
    @Test
    fun movingTheStartOfAOneSidedFeedAddsToThatSide() {
        FeedTimer.reset()
        FeedTimer.toggleSide(FeedSide.LEFT, nowMs = 100_000L, babyId = "b1")
        // The start moves from 100 s back to 40 s, so at 130 s the left side holds 130 − 40 = 90 s
        // and the right side none.
        FeedTimer.adjustStartedAt(40_000L, nowMs = 130_000L)
        assertEquals(90 to 0, FeedTimer.snapshot(130_000L))
        FeedTimer.reset()
    }

    @Test
    fun ringTextAndTypedMinutes() {
        assertEquals("07:00", formatBreastDuration(420))
        assertEquals("1:02:05", formatSleepClock(3725))
        assertEquals(90, parseFeedMinutes(" 90 "))
        assertNull(parseFeedMinutes("1441"))
    }
}
