/*
 * Drives settings pages of the current baby through AppDriver rather than a compose rule, and
 * checks each change in its backing store. Each test first saves a local baby with addBaby, which
 * also records the current user id. It then launches the app, taps through by tag, and polls a
 * store, a DAO or the view tree until the expected value appears. The Piyo test also answers the
 * document picker through Robolectric's activity shadow, and the keep-screen-on test walks the
 * window's views.
 */
package com.cyvador.bubbook.ui.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsProperties
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.custom.CustomRecordRepository
import com.cyvador.bubbook.data.custom.CustomTypeColors
import com.cyvador.bubbook.data.custom.CustomTypeDraft
import com.cyvador.bubbook.data.datastore.KeepScreenOnStore
import com.cyvador.bubbook.data.datastore.RecordTypePrefs
import com.cyvador.bubbook.data.datastore.keepScreenOnKeyCustom
import com.cyvador.bubbook.data.datastore.StatsReferenceStore
import com.cyvador.bubbook.data.import_.PiyoLog
import com.cyvador.bubbook.data.reminders.app
import com.cyvador.bubbook.data.traces.PiyoImportResult
import com.cyvador.bubbook.data.traces.TraceRepository
import com.cyvador.bubbook.data.reminders.resetAppSingletons
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.standInForApp
import com.cyvador.bubbook.ui.AppDriver
import java.io.File
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Ignore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Settings pages of the current baby (stats reference, record types, the Piyo import) and the record form's keep-screen-on switch, driven without a compose rule. */
@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {
    @After fun reset() = resetAppSingletons()

    /**
     * Written by addBaby; record type preferences are keyed by this id and the baby id.
     */
    private lateinit var userId: String

    /** A local baby (signed out: the local account owns it), saved as the baby form does. */
    private fun addBaby(): UUID = runBlocking {
        val repo = BabyRepository(app())
        userId = repo.requireCurrentUserId()
        UUID.randomUUID().also { repo.save(BabyEntity(it, userId, "Mia", "2025-01-02", 2, "", "#FF7F50", null, false, true), isNew = true) }
    }

    /**
     * Waiting for the baby's name as well as the first row means the hub is showing the saved baby
     * before its pages open.
     */
    private fun AppDriver.openSettings() {
        click("action_home_settings")
        awaitTag("row_language")
        awaitText("Mia")
    }

    @Test
    fun statsReferenceSwitchStoresTheBabysChoice() {
        val babyId = addBaby()
        AppDriver().use { app ->
            app.openSettings()
            app.click("action_settings_stats_reference")
            // The await passes only when the stored choice is off after one tap, so the switch
            // must start on.
            app.await("reference off") { !runBlocking { StatsReferenceStore.observe(app(), babyId).first() }.enabled }
        }
    }

    @Test
    fun recordTypesSwitchTurnsATypeOffAndBackOnAtTheEnd() {
        val babyId = addBaby()
        // Reads the enabled type list fresh on each call, since the awaits call it repeatedly.
        val stored = { runBlocking { RecordTypePrefs.enabledFlow(app(), userId, babyId.toString()).first() } }
        AppDriver().use { app ->
            app.openSettings()
            app.click("action_open_record_types")
            app.click("action_record_type_toggle_breast")
            app.await("breast off in the store", 5_000) { "breast" !in stored() }
            // Off, the type sits in the unused list (no drag handle); its switch there turns it back on, last.
            app.await("breast unused") { app.tagged("action_record_type_handle_breast") == null }
            app.click("action_record_type_toggle_breast")
            // A type switched back on goes to the end of the enabled list, so lastOrNull must be
            // breast.
            app.await("breast on again", 5_000) { stored().lastOrNull() == "breast" }
        }
    }

    @Test
    fun piyoImportReadsThePickedFileIntoTheBabysRecords() {
        val babyId = addBaby()
        val file = File(app().cacheDir, "piyo.txt")
        // The log text is written to the cache dir and later handed to the picker as a file URI;
        // it must parse into two records.
        file.writeText("【ぴよログ】2025年6月\n----------\n2025/6/18(水)\nはな (3か月)\n\n7:10 ミルク 120ml\n7:30 おしっこ\n")
        AppDriver().use { app ->
            app.openSettings()
            app.click("row_import_piyo")
            // The button turns on once the page knows the baby; a tap before that picks a file for no baby.
            app.await("choose enabled") { app.tagged("action_piyo_choose")?.config?.contains(SemanticsProperties.Disabled) == false }
            app.click("action_piyo_choose")
            app.scenario.onActivity { activity ->
                val picker = shadowOf(activity).nextStartedActivityForResult!!
                assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
                shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            }
            app.click("action_dialog_confirm")
            // Re-queried on each call, so the await sees new rows.
            val traces = { runBlocking { BabyDatabase.getDatabase(app()).traceDao().getByBabyIds(listOf(babyId)) } }
            app.await("two imported records") { traces().size == 2 }
            assertEquals(setOf("bottle", "diaper"), traces().map { it.type }.toSet())
            // The same export again adds nothing: each draft matches a stored record.
            val again = PiyoLog.parse(file.readText(), ZoneId.systemDefault()).records
            // Parsing the same text again and importing it directly must give PiyoImportResult(0,
            // 2) and leave the row count at 2.
            assertEquals(PiyoImportResult(0, 2), runBlocking { TraceRepository(app()).importPiyo(babyId, again) })
            assertEquals(2, traces().size)
        }
    }

    @Test @Config(qualifiers = "w411dp-h891dp")
    fun keepScreenOnBulbOnATimerRecordKeepsTheScreenAwake() {
        val babyId = addBaby()
        val typeId = runBlocking {
            // A custom type whose kind is timer; its generated id feeds both the add-menu tag and
            // the keep-screen-on key.
            CustomRecordRepository(app()).add(babyId, CustomTypeDraft("Tummy", "star", CustomTypeColors.DEFAULT, "timer", null, null, null, emptyList(), true))
        }
        AppDriver().use { app ->
            app.click("fab_add")
            app.click("action_add_custom_$typeId")
            app.click("action_record_keep_screen_on")
            app.await("stored", 5_000) { KeepScreenOnStore.isEnabled(keepScreenOnKeyCustom(typeId.toString())) }
            // True if this view or any view below it has keepScreenOn set.
            fun View.keepsOn(): Boolean = keepScreenOn || (this is ViewGroup && (0 until childCount).any { getChildAt(it).keepsOn() })
            // onActivity runs on the main thread, and its answer is carried out through the local
            // var.
            app.await("screen kept on", 5_000) { var on = false; app.scenario.onActivity { on = it.window.decorView.keepsOn() }; on }
        }
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        @AfterClass @JvmStatic fun leave() = leaveStandIn()
    }
}
