/*
 * Drives the checklist through MainActivity with an empty Compose rule and the tap and awaitTag
 * helpers, and confirms every effect in the checklist DAO. Each test seeds a local baby first.
 * overdueItem adds an item through ChecklistRepository, waits for the scheduler, moves its
 * creation two hours back and reschedules it, so the item counts as due. Exact alarms are allowed
 * before each test and singletons are reset after it. The qualifier fixes the screen size, so
 * swipe distances are the same on every run.
 */
package com.cyvador.bubbook.ui.checklist

import android.app.NotificationManager
import android.provider.Settings
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.cyvador.bubbook.MainActivity
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.checklist.ChecklistItemEntity
import com.cyvador.bubbook.data.checklist.ChecklistRepository
import com.cyvador.bubbook.data.checklist.ChecklistScheduler
import com.cyvador.bubbook.data.reminders.allowExactAlarms
import com.cyvador.bubbook.data.reminders.app
import com.cyvador.bubbook.data.reminders.awaitTag
import com.cyvador.bubbook.data.reminders.awaitTrue
import com.cyvador.bubbook.data.reminders.resetAppSingletons
import com.cyvador.bubbook.data.reminders.seedLocalBaby
import com.cyvador.bubbook.data.reminders.tap
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.standInForApp
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Ignore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

/** The checklist: its screen (add, tick, delete, the two permission banners) and the home card. (Its alarm: AlarmsTest.) */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChecklistTest {
    /**
     * Attaches to the activity that ActivityScenario.launch starts inside each test.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Runs before every test; the banner test then turns exact alarms off itself.
     */
    @Before fun exact() = allowExactAlarms()

    @After fun reset() = resetAppSingletons()

    private val dao get() = BabyDatabase.getDatabase(app()).checklistItemDao()

    /** An every-hour item created two hours ago: overdue, so due on the home card and its alarm is a catch-up. */
    private fun overdueItem(baby: BabyEntity, title: String): ChecklistItemEntity = runBlocking {
        // After the add, the scheduler must finish its own reaction before the row is rewritten,
        // or that reaction could act on the old values.
        val id = ChecklistRepository(app()).add(baby.id, title, "interval", null, 1, null, "")
        ChecklistScheduler.get(app()).awaitIdleForTest()
        // Writes the row again with createdAt 7,200,000 ms (2 × 3,600,000) in the past; with a
        // one-hour interval the item is then overdue.
        dao.insert(dao.getById(id)!!.copy(createdAt = System.currentTimeMillis() - 2 * 3_600_000L))
        // Rescheduling makes the alarm follow the backdated time instead of the original creation.
        ChecklistScheduler.get(app()).rescheduleNow(id)
        dao.getById(id)!!
    }

    /**
     * The checklist sits under the pocket tab, so both taps are needed from home.
     */
    private fun openChecklist() {
        rule.tap("tab_pocket")
        rule.tap("action_pocket_checklist")
    }


    @Test
    fun screenAddsTicksAndDeletesAnItem() {
        val baby = runBlocking { seedLocalBaby() }
        ActivityScenario.launch(MainActivity::class.java).use {
            openChecklist()
            rule.tap("action_checklist_add")
            // The add form's title field is found as the first node that accepts text, not by a
            // tag.
            rule.onAllNodes(hasSetTextAction())[0].performTextInput("Bath")
            rule.tap("action_checklist_save")
            awaitTrue(what = "saved item") { runBlocking { dao.getByBaby(baby.id).any { it.title == "Bath" } } }
            val item = runBlocking { dao.getByBaby(baby.id).single { it.title == "Bath" } }
            assertTrue(item.dirty)
            rule.tap("action_checklist_toggle_${item.id}")
            awaitTrue(what = "ticked") { runBlocking { dao.getById(item.id)!!.lastCompletedAt != null } }
            // The ticked item sits under the done fold, which must be opened before the item can
            // be clicked by its title.
            rule.tap("action_checklist_done_fold")
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Bath").fetchSemanticsNodes().isNotEmpty() }
            rule.onAllNodesWithText("Bath")[0].performClick()
            rule.tap("action_checklist_delete")
            // The confirm dialog names the item.
            rule.waitUntil(10_000) { rule.onAllNodesWithText(app().getString(R.string.checklist_delete_title, "Bath")).fetchSemanticsNodes().isNotEmpty() }
            rule.tap("action_dialog_confirm")
            // getById still returns the row after deletion, with deleted set, so the delete only
            // flags the row.
            awaitTrue(what = "deleted") { runBlocking { dao.getById(item.id)!!.deleted } }
        }
    }


    @Test
    fun permissionBannersOpenTheSystemSettings() {
        runBlocking { seedLocalBaby() }
        // Both permissions are switched off through Robolectric shadows, so both banners are
        // shown.
        shadowOf(app().getSystemService(NotificationManager::class.java)!!).setNotificationsEnabled(false)
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        ActivityScenario.launch(MainActivity::class.java).use {
            openChecklist()
            rule.tap("action_checklist_notification_settings")
            // nextStartedActivity is the intent the banner fired; its action names the system
            // settings page.
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app()).nextStartedActivity.action)
            rule.tap("action_checklist_exact_settings")
            assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app()).nextStartedActivity.action)
        }
    }


    @Test
    fun swipingARowShowsDeleteAndDeletesTheItem() {
        val baby = runBlocking { seedLocalBaby() }
        val item = overdueItem(baby, "Vitamin D drops")
        ActivityScenario.launch(MainActivity::class.java).use {
            openChecklist()
            val row = "action_checklist_row_delete_${item.id}"
            rule.awaitTag(row)
            // Swipes left across nearly the whole row, 4 px inside each edge, searching the
            // unmerged tree (true).
            rule.onAllNodesWithTag(row, true)[0].performTouchInput { swipeLeft(startX = right - 4f, endX = left + 4f) }
            rule.waitForIdle()
            // The revealed button reads Delete, not the item's title.
            rule.onNode(hasText(app().getString(R.string.swipe_delete)) and hasParent(hasTestTag("${row}_button")), true).assertExists()
            rule.tap("${row}_button")
            rule.tap("action_dialog_confirm")
            awaitTrue(what = "deleted") { runBlocking { dao.getById(item.id)!!.deleted } }
        }
    }

    @Test
    fun homeCardTicksADueItemAndOpensTheChecklist() {
        val baby = runBlocking { seedLocalBaby() }
        val item = overdueItem(baby, "Vitamin D")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.tap("action_home_checklist_toggle_${item.id}")
            awaitTrue(what = "ticked from home") { runBlocking { dao.getById(item.id)!!.lastCompletedAt != null } }
            // A second overdue item is added while the activity runs; the open action must then
            // lead to the checklist screen.
            overdueItem(baby, "Nails")
            rule.tap("action_home_checklist_open")
            rule.awaitTag("action_checklist_add")
        }
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        @AfterClass @JvmStatic fun leave() = leaveStandIn()
    }
}
