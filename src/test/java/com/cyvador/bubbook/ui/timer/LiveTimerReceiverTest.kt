/*
 * Sends the pause and resume broadcasts to LiveTimerReceiver while a breast-feed side and a sleep
 * timer both run. It expects both timers unchanged afterwards, and the broadcast must not crash
 * the test.
 */
package com.cyvador.bubbook.ui.timer

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.cyvador.bubbook.ui.feed.FeedTimer
import com.cyvador.bubbook.ui.record.FeedSide
import com.cyvador.bubbook.ui.sleep.sleepTimer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The notification buttons with an illegal pair of sticky timers: logged, not a receiver crash. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LiveTimerReceiverTest {
    /**
     * Both timers are shared objects, so each test resets them afterwards.
     */
    @After fun reset() {
        FeedTimer.reset()
        sleepTimer.reset()
    }

    @Test
    fun pauseAndResumeWithBreastAndSleepBothRunningLeaveTheTimersAlone() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Both timers start at the same nowMs for the same babyId, which gives the pair the
        // receiver must leave alone.
        FeedTimer.toggleSide(FeedSide.LEFT, nowMs = 1_000L, babyId = "b1")
        sleepTimer.toggle(nowMs = 1_000L, babyId = "b1")
        for (action in listOf(LiveTimerReceiver.ACTION_PAUSE, LiveTimerReceiver.ACTION_RESUME)) {
            app.sendBroadcast(Intent(app, LiveTimerReceiver::class.java).setAction(action))
            // Idling the main looper after each send lets the receiver handle one action before
            // the next is sent.
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(FeedTimer.state.value.runningSide == FeedSide.LEFT && sleepTimer.state.value.running)
    }
}
