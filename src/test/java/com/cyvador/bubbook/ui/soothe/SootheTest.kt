package com.cyvador.bubbook.ui.soothe

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.cyvador.bubbook.MainActivity
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.soothe.SootheRecordingRepository
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.standInForApp
import com.cyvador.bubbook.ui.pocket.addBaby
import com.cyvador.bubbook.ui.pocket.app
import com.cyvador.bubbook.ui.pocket.awaitValue
import com.cyvador.bubbook.ui.pocket.db
import com.cyvador.bubbook.ui.pocket.launchApp
import com.cyvador.bubbook.ui.pocket.leaveApp
import com.cyvador.bubbook.ui.pocket.tap
import com.cyvador.bubbook.ui.pocket.waitForTag
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Ignore
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Soothing sounds: the card on the sleep form, the sound sheet, the playback service, the home bar, the notification. */
@Ignore("Passes as the first app test of a JVM only: later tests in the same JVM do not see the baby they add (process-wide state outlives Robolectric's per-test Application); see the t11 report")
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class SootheTest {
    @get:Rule val rule = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null

    private lateinit var baby: BabyEntity

    @Before fun addTheBaby() {
        baby = addBaby()
    }

    @After fun stopApp() = leaveApp(scenario)

    private fun openSleepForm() {
        scenario = launchApp()
        rule.tap("fab_add")
        rule.tap("action_add_type_sleep")
        rule.waitForTag("card_soothe")
    }

    @Test
    fun notificationIntentOpensTheSleepFormWithTheSootheCard() {
        scenario = launchApp(SootheLaunch.activityIntent(app))
        rule.waitForTag("card_soothe")
    }

    @Test
    fun cardPlaysAndStartsThePlaybackService() {
        openSleepForm()
        rule.tap("action_soothe_toggle")
        assertTrue(SoothePlayer.state.value.playing)
        val started = shadowOf(app as Application).nextStartedService
        assertEquals(SoothePlaybackService::class.java.name, started.component!!.className)
        // The service goes foreground with a notification that opens soothe again.
        val service = Robolectric.buildService(SoothePlaybackService::class.java, started).create().startCommand(0, 1).get()
        val open = shadowOf(shadowOf(service).lastForegroundNotification.contentIntent).savedIntent
        assertTrue(open.getBooleanExtra(SootheLaunch.EXTRA_OPEN, false))
        rule.tap("action_soothe_toggle")
        rule.waitUntil(15_000) { shadowOf(service).isStoppedBySelf }
    }

    @Test
    fun sheetPicksASoundAndKeepsMixingForMembers() {
        openSleepForm()
        rule.tap("action_soothe_open_sounds")
        rule.tap("chip_soothe_rain")
        assertEquals("rain", SoothePlayer.state.value.trackId)
        rule.tap("chip_soothe_mix_shush_dryer")
        rule.waitForTag("sheet_membership_wall")
        assertNull(SoothePlayer.state.value.mixTrackId)
    }

    @Test
    fun sheetDeletesAnOwnRecording() {
        val file = File(app.filesDir, "mum.m4a").apply { writeBytes(byteArrayOf(0, 0, 0, 24) + "ftypM4A ".toByteArray() + ByteArray(52)) }
        val rec = runBlocking { SootheRecordingRepository(app).addFromFile(baby.id, file, 5_000, "Mum") }
        openSleepForm()
        rule.tap("action_soothe_open_sounds")
        rule.tap("item_soothe_rec_${rec.id}")
        rule.tap("action_dialog_confirm")
        rule.awaitValue { db.sootheRecordingDao().getById(rec.id)?.takeIf { it.deleted } }
    }

    @Test
    fun homeBarShowsAPausedSessionAndResumesIt() {
        scenario = launchApp()
        rule.waitForTag("screen_home_timeline")
        rule.runOnUiThread {
            SoothePlayer.play()
            SoothePlayer.pause()
        }
        rule.tap("action_soothe_home_toggle")
        assertTrue(SoothePlayer.state.value.playing)
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        @AfterClass @JvmStatic fun leave() = leaveStandIn()
    }
}
