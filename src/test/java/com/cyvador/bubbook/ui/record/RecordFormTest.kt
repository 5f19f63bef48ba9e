/*
 * Drives the running app from a widget's record intent to a saved diary trace. Each test saves a
 * baby, starts AppDriver and waits for the baby's name so the home screen is live, dispatches the
 * diary intent without recreating the activity, types the body, saves, and polls the trace
 * repository until the save lands. The class hooks call standInForApp and leaveStandIn around all
 * tests, and resetAppSingletons runs after each one.
 */
package com.cyvador.bubbook.ui.record

import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.reminders.resetAppSingletons
import com.cyvador.bubbook.data.traces.DiaryRecordData
import com.cyvador.bubbook.data.traces.RecordDataCodec
import com.cyvador.bubbook.data.traces.TraceRepository
import com.cyvador.bubbook.dispatchLaunchIntent
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.standInForApp
import com.cyvador.bubbook.ui.AppDriver
import com.cyvador.bubbook.ui.home.appContext
import com.cyvador.bubbook.ui.widgets.WidgetLaunch
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The diary entry opened from the running app's record intent. */
@RunWith(RobolectricTestRunner::class)
class RecordFormTest {
    @After fun stopApp() = resetAppSingletons()

    @Test
    fun diaryEntryFromTheRecordIntentIsSavedForToday() {
        val baby = BabyEntity(UUID.randomUUID(), "", "Mia", "2025-01-02", 2, "", "#FF8A80", null, false, true)
        runBlocking { BabyRepository(appContext).save(baby, isNew = true) }
        val traces = TraceRepository(appContext)
        // The baby is stored before AppDriver starts, so the home screen can show it from launch.
        AppDriver().use { app ->
            app.awaitText("Mia")
            dispatchLaunchIntent(WidgetLaunch.recordIntent(appContext, "diary", baby.id.toString()), recreating = false)
            app.type("field_diary_body", "First smile today")
            app.click("btn_save_draft")
            // The save finishes after the click returns, so the test polls the first emission of
            // the diary flow until it is non-empty.
            app.await("diary saved") { runBlocking { traces.observeByType(baby.id, "diary").first().isNotEmpty() } }
        }
        // single() fails on more than one diary, and the cast fails if the stored data is not
        // diary data; the day must be today's ISO local date.
        val trace = runBlocking { traces.observeByType(baby.id, "diary").first().single() }
        val data = RecordDataCodec.decodeExternal(trace) as DiaryRecordData
        assertEquals("First smile today" to LocalDate.now().toString(), data.content to data.day)
    }

    @Test
    fun diaryFromARecordIntentForAGoneBabyIsSavedForTheFirstBaby() {
        val baby = BabyEntity(UUID.randomUUID(), "", "Mia", "2025-01-02", 2, "", "#FF8A80", null, false, true)
        runBlocking { BabyRepository(appContext).save(baby, isNew = true) }
        val traces = TraceRepository(appContext)
        AppDriver().use { app ->
            app.awaitText("Mia")
            // A widget or notification of a baby since deleted names an id the app no longer has.
            dispatchLaunchIntent(WidgetLaunch.recordIntent(appContext, "diary", UUID.randomUUID().toString()), recreating = false)
            app.type("field_diary_body", "First smile today")
            app.click("btn_save_draft")
            // The trace is awaited under baby.id although the intent named another id, so this
            // passes only if the form falls back to the one stored baby.
            app.await("diary saved for Mia") { runBlocking { traces.observeByType(baby.id, "diary").first().isNotEmpty() } }
        }
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        @AfterClass @JvmStatic fun leave() = leaveStandIn()
    }
}
