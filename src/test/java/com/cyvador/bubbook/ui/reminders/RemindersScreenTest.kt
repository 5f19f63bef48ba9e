package com.cyvador.bubbook.ui.reminders

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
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
            app.tap("action_home_settings")
            app.tap("action_open_reminders")
            app.tap("switch_reminder_diaper")
            app.await("rule on") { runBlocking { rules.getByBabyAndType(baby.id, "diaper")?.deleted == false } }
            app.tap("action_reminder_hours_diaper")
            app.tap("action_reminder_hours_plus")
            app.tap("action_reminder_hours_save")
            app.await("4 h") { runBlocking { rules.getByBabyAndType(baby.id, "diaper")!!.intervalHours == 4 } }
            assertTrue(runBlocking { rules.getByBabyAndType(baby.id, "diaper")!!.dirty })
            // While the page is open the overdue diaper cycle is not thrown at the user as a catch-up ...
            app.idle(500)
            assertNull(armedIntent(ReminderAlarmReceiver.ACTION))
            app.tap("action_back")
            // ... leaving the page lifts that and re-arms it.
            app.await("catch-up armed") { armedIntent(ReminderAlarmReceiver.ACTION) != null }
            assertEquals("diaper", armedIntent(ReminderAlarmReceiver.ACTION)!!.getStringExtra("type"))
        }
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        @AfterClass @JvmStatic fun leave() = leaveStandIn()
    }
}

/**
 * Measures and places every window's compose roots, then lets a frame pass. Under Robolectric without a compose test
 * rule a page composed after a navigation is never laid out by itself (it stays 0×0, and a lazy list in it shows no rows).
 */
@OptIn(ExperimentalComposeUiApi::class)
internal fun AppDriver.settle() {
    val global = Class.forName("android.view.WindowManagerGlobal")
    @Suppress("UNCHECKED_CAST")
    val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null)) as List<View>
    fun roots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }
    views.toList().flatMap(::roots).forEach { it.measureAndLayoutForTest() }
    idle()
}

/** Waits, laying out frame by frame, until [tag] is on screen. */
internal fun AppDriver.seeTag(tag: String) = await(tag) { settle(); tagged(tag) != null }

/** Taps [tag] once it takes taps: a row is drawn before its page's data loads, and is disabled (no click) until then. */
internal fun AppDriver.tap(tag: String) {
    fun clickable() = tagged(tag)?.let { node -> generateSequence(node) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config } }
    await("$tag enabled") { settle(); clickable() != null }
    clickable()!!.config[SemanticsActions.OnClick].action!!.invoke()
    settle()
}
