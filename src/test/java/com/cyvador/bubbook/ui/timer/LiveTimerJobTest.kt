/*
 * Runs the live timer end to end. A sleep timer started from the dock form asks for
 * LiveTimerService, and the test runs that service as the system would. It then fires the
 * notification's pause and save buttons by looking up their PendingIntents. setUp starts
 * WorkManager and turns the live timer on. reset turns it off and clears TimerSessions, the app
 * singletons and WorkManager, so timers don't carry into the next test. A second test reads the
 * manifest through PackageManager for each service's foreground type and the permissions those
 * types need.
 */
package com.cyvador.bubbook.ui.timer

import android.Manifest
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.datastore.LiveTimerStore
import com.cyvador.bubbook.data.reminders.app
import com.cyvador.bubbook.data.reminders.awaitTrue
import com.cyvador.bubbook.data.reminders.notifications
import com.cyvador.bubbook.data.reminders.resetAppSingletons
import com.cyvador.bubbook.data.reminders.seedLocalBaby
import com.cyvador.bubbook.data.reminders.startWorkManager
import com.cyvador.bubbook.data.reminders.stopWorkManager
import com.cyvador.bubbook.data.traces.RecordDataCodec
import com.cyvador.bubbook.data.traces.SleepRecordData
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.standInForApp
import com.cyvador.bubbook.ui.AppDriver
import com.cyvador.bubbook.ui.feed.FeedOverlayService
import com.cyvador.bubbook.ui.record.TimerSessions
import com.cyvador.bubbook.ui.record.settle
import com.cyvador.bubbook.ui.record.startTimer
import com.cyvador.bubbook.ui.record.tap
import com.cyvador.bubbook.ui.sleep.sleepTimer
import com.cyvador.bubbook.ui.soothe.SoothePlaybackService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A live timer started in its form: the lock-screen timer service it starts, and the notification's buttons. */
@RunWith(RobolectricTestRunner::class)
class LiveTimerJobTest {
    /**
     * WorkManager is started before the store write, and the setting is on before any form starts
     * a timer.
     */
    @Before fun setUp() {
        startWorkManager()
        runBlocking { LiveTimerStore.setEnabled(app(), true) }
    }

    /**
     * Teardown reverses setUp: the setting goes off, timer sessions and singletons are cleared,
     * and WorkManager stops last.
     */
    @After fun reset() {
        runBlocking { LiveTimerStore.setEnabled(app(), false) }
        TimerSessions.resetForTest()
        resetAppSingletons()
        stopWorkManager()
    }

    @Test
    fun sleepTimerShowsTheLockScreenNotificationWhosePauseAndSaveButtonsWork() {
        val baby = runBlocking { seedLocalBaby() }
        AppDriver().use { app ->
            app.tap("action_dock_sleep")
            app.startTimer("action_sleep_toggle") { sleepTimer.state.value.running }
            val from = System.currentTimeMillis()
            // At least 1.3 s of wall clock passes, so the saved sleep lasts a second or more, as
            // the final assert requires.
            app.settle("the sleep timer to run a second") { System.currentTimeMillis() - from >= 1_300 }
        }
        // The form asked for the foreground service; run it as the system would.
        val started = generateSequence { shadowOf(app()).nextStartedService }.toList()
        // The sequence above stops at the first null, so started holds every recorded start, and
        // the live timer's need not be the first.
        assertTrue("$started", started.any { it.component?.className == LiveTimerService::class.java.name })
        // Built without the started intent; create and startCommand(0, 1) drive onCreate and
        // onStartCommand.
        val service = Robolectric.buildService(LiveTimerService::class.java).create().startCommand(0, 1).get()
        // The service first stands in a placeholder; the timer's own notification follows once the baby is looked up.
        awaitTrue(what = "the live timer notification") {
            // All three must hold at once: the notification is posted on the live-timer channel
            // under id 1001, the service's foreground notification has switched to that id, and
            // the pause button is armed.
            notifications().any { it.id == 1001 && it.notification.channelId == LiveTimerNotifier.CHANNEL_ID } &&
                shadowOf(service).lastForegroundNotificationId == 1001 && armed(LiveTimerReceiver.ACTION_PAUSE, 11) != null
        }

        // send() fires the broadcast to LiveTimerReceiver, as a tap on the button would.
        button(LiveTimerReceiver.ACTION_PAUSE, 11).send()
        awaitTrue(what = "the pause") { !sleepTimer.state.value.running }
        button(LiveTimerReceiver.ACTION_SAVE, 13).send()
        var saved: SleepRecordData? = null
        awaitTrue(what = "the sleep saved") {
            // Each poll reads the latest sleep trace and decodes its data as SleepRecordData.
            saved = runBlocking { BabyDatabase.getDatabase(app()).traceDao().getLatestByBabyAndType(baby.id, "sleep") }
                ?.let { RecordDataCodec.decodeExternal(it) as SleepRecordData }
            saved != null
        }
        assertTrue("$saved", saved!!.durationSec >= 1)
        // After saving, the timer leaves the started state and the launcher reports no sticky
        // session left.
        awaitTrue(what = "the timer cleared") { !sleepTimer.state.value.started }
        assertEquals(false, LiveTimerLauncher.anyStickySession())
    }

    /** Android 14 starts a service in the foreground only with a type its manifest entry declares (and that type's permission). */
    @Test
    fun liveTimerOverlayAndSootheServicesAreDeclaredAsTheyStart() {
        // Each service's foregroundServiceType is read from its manifest entry, in the order of
        // the list.
        val pm = app().packageManager
        val types = listOf(LiveTimerService::class.java, FeedOverlayService::class.java, SoothePlaybackService::class.java)
            .map { pm.getServiceInfo(ComponentName(app(), it), 0).foregroundServiceType }
        // The overlay service is started plainly; its keep-alive notification is the live timer service's.
        assertEquals(listOf(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, 0, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK), types)
        // orEmpty covers a null requestedPermissions array.
        val asked = pm.getPackageInfo(app().packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty().toList()
        assertTrue(asked.containsAll(listOf(Manifest.permission.FOREGROUND_SERVICE_SPECIAL_USE, Manifest.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK)))
    }

    /** The PendingIntent the notification armed on its button (null if it armed none). */
    private fun button(action: String, requestCode: Int): PendingIntent =
        armed(action, requestCode) ?: error("the notification armed no $action button")

    /**
     * FLAG_NO_CREATE returns the existing PendingIntent or null, and never creates one. A match
     * needs the same request code and an intent with equal action and component, so these codes
     * must equal the notifier's.
     */
    private fun armed(action: String, requestCode: Int): PendingIntent? = PendingIntent.getBroadcast(
        app(), requestCode, Intent(app(), LiveTimerReceiver::class.java).setAction(action),
        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
    )

    companion object {
        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        @AfterClass @JvmStatic fun leave() = leaveStandIn()
    }
}
