/*
 * Drives the reminders page from the home header: it switches the diaper reminder on, raises its
 * interval and checks that no alarm is armed until the page is left. A six-hour-old diaper trace
 * makes the cycle overdue. The rule is read back through the reminder rule DAO and the armed alarm
 * through armedIntent. Exact alarms are allowed before each test and app singletons are reset
 * after it.
 */
package com.cyvador.bubbook.ui.reminders

import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.reminders.ReminderAlarmReceiver
import com.cyvador.bubbook.data.reminders.allowExactAlarms
import com.cyvador.bubbook.data.reminders.app
import com.cyvador.bubbook.data.reminders.armedIntent
import com.cyvador.bubbook.data.reminders.resetAppSingletons
import com.cyvador.bubbook.data.reminders.seedLocalBaby
import com.cyvador.bubbook.data.traces.DiaperRecordData
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.data.traces.TraceRepository
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.standInForApp
import com.cyvador.bubbook.ui.AppDriver
import java.util.UUID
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The reminders page (settings → reminders): switch a type on, change its interval; catch-ups wait until the page is left. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RemindersScreenTest {
    @Before fun exact() = allowExactAlarms()

    @After fun reset() = resetAppSingletons()

    @Test
    fun switchOnAndSetHoursThenTheOverdueAlarmArmsOnLeaving() {
        // The last diaper is 6 × 3 600 000 ms = 6 h old, so once the interval is 4 h the cycle is
        // 2 h overdue.
        val baby = runBlocking {
            seedLocalBaby().also {
                TraceRepository(app()).save(
                    TraceEntity(UUID.randomUUID(), it.id, "diaper", System.currentTimeMillis() - 6 * 3_600_000L, "", "", ""),
                    DiaperRecordData("pee", null, null, null, "normal"), isNew = true,
                )
            }
        }
        val rules = BabyDatabase.getDatabase(app()).reminderRuleDao()
        AppDriver().use { app ->
            app.click("action_home_settings")
            app.click("action_open_reminders")
            app.click("switch_reminder_diaper")
            // A null rule (no row yet) also fails this check, so the await covers the row's
            // creation.
            app.await("rule on") { runBlocking { rules.getByBabyAndType(baby.id, "diaper")?.deleted == false } }
            app.click("action_reminder_hours_diaper")
            // One plus tap must land the interval on 4 h for the next await to pass.
            app.click("action_reminder_hours_plus")
            app.click("action_reminder_hours_save")
            app.await("4 h") { runBlocking { rules.getByBabyAndType(baby.id, "diaper")!!.intervalHours == 4 } }
            assertTrue(runBlocking { rules.getByBabyAndType(baby.id, "diaper")!!.dirty })
            // While the page is open the overdue diaper cycle is not thrown at the user as a catch-up ...
            app.idle(500)
            assertNull(armedIntent(ReminderAlarmReceiver.ACTION))
            app.click("action_back")
            // ... leaving the page lifts that and re-arms it.
            app.await("catch-up armed") { armedIntent(ReminderAlarmReceiver.ACTION) != null }
            // The type extra names the rule whose alarm was armed.
            assertEquals("diaper", armedIntent(ReminderAlarmReceiver.ACTION)!!.getStringExtra("type"))
        }
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        @AfterClass @JvmStatic fun leave() = leaveStandIn()
    }
}

/** Waits until [tag] is on screen (WidgetsTest's name for [AppDriver.awaitTag]). */
internal fun AppDriver.seeTag(tag: String) {
    awaitTag(tag)
}
