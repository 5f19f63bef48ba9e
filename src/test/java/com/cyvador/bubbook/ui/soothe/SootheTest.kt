/*
 * Drives the soothing-sound features through the app's UI under Robolectric, on top of the
 * launched app and seeded baby that AppWithBabyTest provides. Most tests reach the sleep form
 * through launchTo and tap tagged controls. They then check the shared SoothePlayer.state flow or
 * the database. The service test builds the service that Robolectric only recorded as started, so
 * its foreground notification and self-stop can be inspected. Recordings are saved through
 * SootheRecordingRepository directly, and the sheet then finds them by tags built from the
 * recording id.
 */
package com.cyvador.bubbook.ui.soothe

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import com.cyvador.bubbook.data.datastore.sootheRecordingTrackId
import com.cyvador.bubbook.data.soothe.SootheRecordingRepository
import com.cyvador.bubbook.ui.pocket.AppWithBabyTest
import com.cyvador.bubbook.ui.pocket.app
import com.cyvador.bubbook.ui.pocket.awaitValue
import com.cyvador.bubbook.ui.pocket.db
import com.cyvador.bubbook.ui.AppDriver
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Soothing sounds: the card on the sleep form, the sound sheet, the playback service, the home bar, the notification. */
@RunWith(RobolectricTestRunner::class)
class SootheTest : AppWithBabyTest() {
    /**
     * The tags of the add button and the sleep type are passed to launchTo, with card_soothe as
     * the tag expected on screen.
     */
    private fun openSleepForm(): AppDriver = launchTo("fab_add", "action_add_type_sleep", shown = "card_soothe")

    /**
     * also hands back the same driver after the click, so callers go on from the open sheet.
     */
    private fun openSounds(): AppDriver = openSleepForm().also { it.click("action_soothe_open_sounds") }

    /** Saves a short recording "Mum" (an m4a header) for the baby, as the recorder does. */
    private fun addRecording() = runBlocking {
        // The file is written under filesDir before addFromFile is given it.
        val file = File(app.filesDir, "mum.m4a").apply { writeBytes(byteArrayOf(0, 0, 0, 24) + "ftypM4A ".toByteArray() + ByteArray(52)) }
        // runBlocking makes the helper return the repository's result, whose id the tests build
        // tags from.
        SootheRecordingRepository(app).addFromFile(baby.id, file, 5_000, "Mum")
    }

    @Test
    fun notificationIntentOpensTheSleepFormWithTheSootheCard() {
        // The intent is launched directly, with no taps, so reaching card_soothe is the whole
        // check.
        launch(SootheLaunch.activityIntent(app)).awaitTag("card_soothe")
    }

    @Test
    fun cardPlaysAndStartsThePlaybackService() {
        val ui = openSleepForm()
        ui.click("action_soothe_toggle")
        // The state is read right after the click, with no wait.
        assertTrue(SoothePlayer.state.value.playing)
        // Robolectric records a startService call without running the service, and
        // nextStartedService hands back that recorded intent.
        val started = shadowOf(app as Application).nextStartedService
        assertEquals(SoothePlaybackService::class.java.name, started.component!!.className)
        // The service goes foreground with a notification that opens soothe again.
        val service = Robolectric.buildService(SoothePlaybackService::class.java, started).create().startCommand(0, 1).get()
        // The shadow of the content PendingIntent exposes the Intent it wraps.
        val open = shadowOf(shadowOf(service).lastForegroundNotification.contentIntent).savedIntent
        assertTrue(open.getBooleanExtra(SootheLaunch.EXTRA_OPEN, false))
        ui.click("action_soothe_toggle")
        ui.await("the service to stop") { shadowOf(service).isStoppedBySelf }
    }

    @Test
    fun sheetPicksASoundAndKeepsMixingForMembers() {
        val ui = openSounds()
        ui.click("chip_soothe_rain")
        assertEquals("rain", SoothePlayer.state.value.trackId)
        // A mix chip is gated for a free user, so the wall opens and mixTrackId stays null.
        ui.click("chip_soothe_mix_shush_dryer")
        ui.awaitTag("sheet_membership_wall")
        assertNull(SoothePlayer.state.value.mixTrackId)
    }

    @Test
    fun recordingMeetsTheMembershipWallForAFreeUser() {
        val ui = openSounds()
        ui.click("action_soothe_record")
        ui.awaitTag("sheet_membership_wall")
        // The wall comes before any recording starts, so no elapsed-time text exists.
        assertNull(ui.tagged("text_soothe_record_elapsed"))
    }

    @Test
    fun sheetDeletesAnOwnRecording() {
        val rec = addRecording()
        val ui = openSounds()
        ui.click("item_soothe_rec_${rec.id}_button")
        ui.click("action_dialog_confirm")
        // The deletion is soft: the row stays and its deleted flag is awaited.
        ui.awaitValue { db.sootheRecordingDao().getById(rec.id)?.takeIf { it.deleted } }
    }

    @Test
    fun sheetPlaysAndRenamesAnOwnRecording() {
        val rec = addRecording()
        val ui = openSounds()
        ui.click("row_soothe_rec_${rec.id}")
        assertEquals(sootheRecordingTrackId(rec.id), SoothePlayer.state.value.trackId)
        // A long press on the row asks for the new name.
        val row = ui.awaitTag("row_soothe_rec_${rec.id}")
        // The tagged node need not hold OnLongClick itself, so the walk climbs through its parents
        // to the first node that does and invokes that action.
        generateSequence(row) { it.parent }.first { SemanticsActions.OnLongClick in it.config }.config[SemanticsActions.OnLongClick].action!!.invoke()
        ui.type("field_number_input", "Mum sings")
        ui.click("action_number_input_confirm")
        ui.awaitValue { db.sootheRecordingDao().getById(rec.id)?.takeIf { it.name == "Mum sings" } }
    }

    @Test
    fun homeBarShowsAPausedSessionAndResumesIt() {
        val ui = launchTo(shown = "screen_home_timeline")
        SoothePlayer.play()
        // play then pause leaves a paused session in the shared player for the home bar to resume.
        SoothePlayer.pause()
        ui.click("action_soothe_home_toggle")
        assertTrue(SoothePlayer.state.value.playing)
    }
}
