package com.cyvador.bubbook.ui.soothe

import android.Manifest
import android.app.Application
import android.media.MediaRecorder
import com.cyvador.bubbook.data.datastore.sootheRecordingTrackId
import com.cyvador.bubbook.data.reminders.startWorkManager
import com.cyvador.bubbook.data.reminders.stopWorkManager
import com.cyvador.bubbook.data.supabase.SupabaseBackend
import com.cyvador.bubbook.data.sync.SyncEngine
import com.cyvador.bubbook.stubs.CloudStandIn
import com.cyvador.bubbook.stubs.createBaby
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.signInAs
import com.cyvador.bubbook.stubs.standInForApp
import com.cyvador.bubbook.ui.AppDriver
import com.cyvador.bubbook.ui.pocket.app
import com.cyvador.bubbook.ui.pocket.awaitValue
import com.cyvador.bubbook.ui.pocket.db
import com.cyvador.bubbook.ui.pocket.leaveApp
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/** The microphone: Robolectric's recorder writes nothing, this one leaves a short AAC file where the app records to. */
@Implements(MediaRecorder::class)
class MicStandIn : ShadowMediaRecorder() {
    @Implementation
    public override fun start() {
        super.start()
        File(outputPath).writeBytes(byteArrayOf(0, 0, 0, 24) + "ftypM4A ".toByteArray() + ByteArray(52))
    }
}

/** A new soothe recording: the sheet's record, stop, name and save keep it for the baby. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp", shadows = [MicStandIn::class])
class SootheRecordTest {
    private var ui: AppDriver? = null

    @Before fun workManager() = startWorkManager(app)

    @After fun stopApp() {
        leaveApp(ui)
        stopWorkManager(app)
    }

    /** Signs in a member with a cloud baby (own recordings are a membership feature; the stand-in sells none). */
    private fun memberWithBaby(): UUID = runBlocking {
        val me = signInAs("mum@soothe.example")
        CloudStandIn.backend.auth.user(me)!!.member = true
        val id = UUID.fromString(SupabaseBackend.createBaby().id)
        // This device already holds the baby and the membership (its last sync).
        SyncEngine.get(app).syncNow()
        id
    }

    /** Opens the sound sheet from the sleep form and starts recording. */
    private fun startRecording(): AppDriver {
        shadowOf(app as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val ui = AppDriver().also { ui = it }
        ui.awaitText("Mia")
        ui.click("fab_add")
        ui.click("action_add_type_sleep")
        ui.click("action_soothe_open_sounds")
        ui.click("action_soothe_record")
        ui.awaitTag("text_soothe_record_elapsed")
        return ui
    }

    @Test
    fun recordingIsNamedSavedForTheBabyAndPlayed() {
        val babyId = memberWithBaby()
        val ui = startRecording()
        // The recorder times the take on the system clock, the sheet on the wall clock: let both pass a second.
        ui.idle(1_500)
        Thread.sleep(1_100)
        ui.idle(400)
        ui.click("action_soothe_record_stop")
        ui.type("field_soothe_record_name", "Mum hums")
        ui.click("action_soothe_record_save")
        val saved = ui.awaitValue { db.sootheRecordingDao().getByBaby(babyId).firstOrNull { !it.deleted } }
        assertTrue(saved.name == "Mum hums" && saved.durationMs >= 1_000)
        ui.await("the saved take to play") { SoothePlayer.state.value.let { it.playing && it.trackId == sootheRecordingTrackId(saved.id) } }
    }

    /** A stop under a second: the recorder rejects the take; the sheet says so and is ready to record again. */
    @Test
    fun tooShortTakeIsReportedAndDropped() {
        val babyId = memberWithBaby()
        val ui = startRecording()
        ui.click("action_soothe_record_stop")
        ui.awaitText("Couldn't record")
        ui.awaitTag("action_soothe_record")
        assertTrue(runBlocking { db.sootheRecordingDao().getByBaby(babyId) }.isEmpty())
        assertTrue(File(app.filesDir, "soothe_pocket").listFiles().orEmpty().isEmpty())
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        @AfterClass @JvmStatic fun leave() = leaveStandIn()
    }
}
