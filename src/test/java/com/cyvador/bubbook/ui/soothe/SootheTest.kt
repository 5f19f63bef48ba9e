package com.cyvador.bubbook.ui.soothe

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.datastore.sootheRecordingTrackId
import com.cyvador.bubbook.data.soothe.SootheRecordingRepository
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.standInForApp
import com.cyvador.bubbook.ui.pocket.addBaby
import com.cyvador.bubbook.ui.pocket.app
import com.cyvador.bubbook.ui.pocket.awaitValue
import com.cyvador.bubbook.ui.pocket.db
import com.cyvador.bubbook.ui.pocket.enter
import com.cyvador.bubbook.ui.AppDriver
import com.cyvador.bubbook.ui.pocket.leaveApp
import com.cyvador.bubbook.ui.pocket.settle
import com.cyvador.bubbook.ui.pocket.show
import com.cyvador.bubbook.ui.pocket.showText
import com.cyvador.bubbook.ui.pocket.tap
import com.cyvador.bubbook.ui.pocket.tapText
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Soothing sounds: the card on the sleep form, the sound sheet, the playback service, the home bar, the notification. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class SootheTest {
    private var ui: AppDriver? = null

    private lateinit var baby: BabyEntity

    @Before fun addTheBaby() {
        baby = addBaby()
    }

    @After fun stopApp() = leaveApp(ui)

    private fun openSleepForm(): AppDriver = AppDriver().also {
        ui = it
        it.tap("fab_add")
        it.tap("action_add_type_sleep")
        it.show("card_soothe")
    }

    @Test
    fun notificationIntentOpensTheSleepFormWithTheSootheCard() {
        ui = AppDriver(SootheLaunch.activityIntent(app))
        ui!!.show("card_soothe")
    }

    @Test
    fun cardPlaysAndStartsThePlaybackService() {
        val ui = openSleepForm()
        ui.tap("action_soothe_toggle")
        assertTrue(SoothePlayer.state.value.playing)
        val started = shadowOf(app as Application).nextStartedService
        assertEquals(SoothePlaybackService::class.java.name, started.component!!.className)
        // The service goes foreground with a notification that opens soothe again.
        val service = Robolectric.buildService(SoothePlaybackService::class.java, started).create().startCommand(0, 1).get()
        val open = shadowOf(shadowOf(service).lastForegroundNotification.contentIntent).savedIntent
        assertTrue(open.getBooleanExtra(SootheLaunch.EXTRA_OPEN, false))
        ui.tap("action_soothe_toggle")
        ui.await("the service to stop") { ui.settle(); shadowOf(service).isStoppedBySelf }
    }

    @Test
    fun sheetPicksASoundAndKeepsMixingForMembers() {
        val ui = openSleepForm()
        ui.tap("action_soothe_open_sounds")
        ui.tap("chip_soothe_rain")
        assertEquals("rain", SoothePlayer.state.value.trackId)
        ui.tap("chip_soothe_mix_shush_dryer")
        ui.show("sheet_membership_wall")
        assertNull(SoothePlayer.state.value.mixTrackId)
    }

    @Test
    fun sheetDeletesAnOwnRecording() {
        val file = File(app.filesDir, "mum.m4a").apply { writeBytes(byteArrayOf(0, 0, 0, 24) + "ftypM4A ".toByteArray() + ByteArray(52)) }
        val rec = runBlocking { SootheRecordingRepository(app).addFromFile(baby.id, file, 5_000, "Mum") }
        val ui = openSleepForm()
        ui.tap("action_soothe_open_sounds")
        ui.tap("item_soothe_rec_${rec.id}_button")
        ui.tap("action_dialog_confirm")
        ui.awaitValue { db.sootheRecordingDao().getById(rec.id)?.takeIf { it.deleted } }
    }

    @Test
    fun sheetPlaysAndRenamesAnOwnRecording() {
        val file = File(app.filesDir, "mum.m4a").apply { writeBytes(byteArrayOf(0, 0, 0, 24) + "ftypM4A ".toByteArray() + ByteArray(52)) }
        val rec = runBlocking { SootheRecordingRepository(app).addFromFile(baby.id, file, 5_000, "Mum") }
        val ui = openSleepForm()
        ui.tap("action_soothe_open_sounds")
        ui.tap("row_soothe_rec_${rec.id}")
        assertEquals(sootheRecordingTrackId(rec.id), SoothePlayer.state.value.trackId)
        // A long press on the row asks for the new name.
        val row = ui.show("row_soothe_rec_${rec.id}")
        generateSequence(row) { it.parent }.first { SemanticsActions.OnLongClick in it.config }.config[SemanticsActions.OnLongClick].action!!.invoke()
        ui.enter("field_number_input", "Mum sings")
        ui.tap("action_number_input_confirm")
        ui.awaitValue { db.sootheRecordingDao().getById(rec.id)?.takeIf { it.name == "Mum sings" } }
    }

    @Test
    fun homeBarShowsAPausedSessionAndResumesIt() {
        val ui = AppDriver().also { this.ui = it }
        ui.show("screen_home_timeline")
        SoothePlayer.play()
        SoothePlayer.pause()
        ui.tap("action_soothe_home_toggle")
        assertTrue(SoothePlayer.state.value.playing)
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        @AfterClass @JvmStatic fun leave() = leaveStandIn()
    }
}
