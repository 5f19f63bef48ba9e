package com.cyvador.bubbook.data.reminders

import android.app.AlarmManager
import android.content.Intent
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.checklist.ChecklistAlarmReceiver
import com.cyvador.bubbook.data.checklist.ChecklistRepository
import com.cyvador.bubbook.data.checklist.ChecklistScheduler
import com.cyvador.bubbook.data.traces.DiaperRecordData
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.data.traces.TraceRepository
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.signInAs
import com.cyvador.bubbook.stubs.standInForApp
import com.cyvador.bubbook.ui.AppDriver
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The alarms: an interval reminder and a checklist item each fire the broadcast their scheduler armed, notify,
 * and the tap opens their page; boot, clock changes and sign-in re-arm them. No compose test rule here: the
 * tap's navigation runs on the app's own main dispatcher.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AlarmsTest {
    @Before fun exact() = allowExactAlarms()

    @After fun reset() = resetAppSingletons()

    /** A diaper rule on a baby changed 4 h ago: the catch-up alarm fires, notifies, and the tap opens the diaper form. */
    private fun overdueDiaperReminder(): Pair<BabyEntity, Intent> = runBlocking {
        val baby = seedLocalBaby()
        ReminderRepository(app()).setEnabled(baby.id, "diaper", true)
        val rule = BabyDatabase.getDatabase(app()).reminderRuleDao().getByBabyAndType(baby.id, "diaper")!!
        assertTrue("an edited rule is marked for upload", rule.dirty)
        val at = System.currentTimeMillis() - 4 * 3_600_000L
        TraceRepository(app()).save(
            TraceEntity(UUID.randomUUID(), baby.id, "diaper", at, "", "", ""),
            DiaperRecordData("pee", null, null, null, "normal"), isNew = true,
        )
        awaitTrue(what = "reminder alarm") { armedIntent(ReminderAlarmReceiver.ACTION) != null }
        baby to armedIntent(ReminderAlarmReceiver.ACTION)!!
    }

    @Test
    fun overdueReminderFiresAndItsTapOpensTheRecordForm() {
        val (baby, alarm) = overdueDiaperReminder()
        assertEquals("mybabysitter://reminder/${baby.id}/diaper", alarm.dataString)
        fireAlarm(ReminderAlarmReceiver.ACTION)
        awaitTrue(what = "notification") { notifications().any { it.tag == "reminder:${baby.id}:diaper" } }
        // Consumed: the same cycle is not armed again.
        awaitTrue(what = "slot released") { armedIntent(ReminderAlarmReceiver.ACTION) == null }

        val tap = notifications().single { it.tag == "reminder:${baby.id}:diaper" }.notification.contentIntent
        AppDriver(shadowOf(tap).savedIntent).use { it.awaitTag("action_diaper_type_pee") }
    }

    /** An alarm that arrives after a newer record (its cycle is stale) notifies nothing; the next cycle is armed instead. */
    @Test
    fun staleReminderAlarmAfterANewerRecordNotifiesNothing() = runBlocking {
        val (baby, alarm) = overdueDiaperReminder()
        val stale = Intent(alarm) // the armed PendingIntent's intent is updated in place when re-armed
        TraceRepository(app()).save(
            TraceEntity(UUID.randomUUID(), baby.id, "diaper", System.currentTimeMillis(), "", "", ""),
            DiaperRecordData("poop", null, null, null, "normal"), isNew = true,
        )
        awaitTrue(what = "next cycle armed") {
            armedIntent(ReminderAlarmReceiver.ACTION)?.getStringExtra("cycle_key").let { it != null && it != stale.getStringExtra("cycle_key") }
        }
        app().sendBroadcast(stale) // delivered late
        val end = System.currentTimeMillis() + 1_500
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertTrue(notifications().none { it.tag == "reminder:${baby.id}:diaper" })
    }

    @Test
    fun checklistAlarmNotifiesAndItsTapOpensTheChecklist() = runBlocking {
        val baby = seedLocalBaby()
        val id = ChecklistRepository(app()).add(baby.id, "Vitamin D", "interval", null, 1, null, "")
        val scheduler = ChecklistScheduler.get(app())
        scheduler.awaitIdleForTest()
        // Created two hours ago: the every-hour item is overdue, so its alarm is a catch-up.
        val dao = BabyDatabase.getDatabase(app()).checklistItemDao()
        dao.insert(dao.getById(id)!!.copy(createdAt = System.currentTimeMillis() - 2 * 3_600_000L))
        scheduler.rescheduleNow(id)
        assertEquals("mybabysitter://checklist/$id", armedIntent(ChecklistAlarmReceiver.ACTION)!!.dataString)
        fireAlarm(ChecklistAlarmReceiver.ACTION)
        awaitTrue(what = "notification") { notifications().any { it.tag == "checklist:$id" } }
        val tap = notifications().single { it.tag == "checklist:$id" }.notification.contentIntent
        AppDriver(shadowOf(tap).savedIntent).use { it.awaitTag("action_checklist_toggle_$id") }
        Unit
    }

    @Test
    fun bootAndClockChangesReArmRemindersAndChecklist() = runBlocking {
        val (baby, alarm) = overdueDiaperReminder()
        ChecklistRepository(app()).add(baby.id, "Vitamin D", "interval", null, 2, null, "")
        awaitTrue(what = "checklist alarm") { armedIntent(ChecklistAlarmReceiver.ACTION) != null }
        val am = app().getSystemService(AlarmManager::class.java)!!
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED)) {
            alarms().mapNotNull { it.operation }.forEach { am.cancel(it) }
            assertTrue(alarms().isEmpty())
            app().sendBroadcast(Intent(action))
            awaitTrue(what = "re-armed on $action") {
                armedIntent(ReminderAlarmReceiver.ACTION)?.dataString == alarm.dataString &&
                    armedIntent(ChecklistAlarmReceiver.ACTION) != null
            }
        }
    }

    @Test
    fun signInReArmsForTheAccountAndSignOutClearsItsReminders() = runBlocking {
        val (baby, alarm) = overdueDiaperReminder()
        fireAlarm(ReminderAlarmReceiver.ACTION)
        awaitTrue(what = "notification") { notifications().any { it.tag == "reminder:${baby.id}:diaper" } }
        // A new cycle (a fresh change 4 h ago) so an alarm is due again.
        TraceRepository(app()).save(
            TraceEntity(UUID.randomUUID(), baby.id, "diaper", System.currentTimeMillis() - 3 * 3_600_000L - 60_000, "", "", ""),
            DiaperRecordData("poop", null, null, null, "normal"), isNew = true,
        )
        awaitTrue(what = "next alarm") { armedIntent(ReminderAlarmReceiver.ACTION) != null }
        val userId = signInAs("reminders@example.com")
        // The local baby is adopted by the account, and its alarm is re-armed for that user.
        awaitTrue(15_000, "alarm for the account") {
            armedIntent(ReminderAlarmReceiver.ACTION)?.getStringExtra("user_id") == userId
        }
        com.cyvador.bubbook.data.auth.AuthRepository().signOut()
        // Signing out clears the reminders shown (the local account stays bound to the user, so its alarms stay).
        awaitTrue(15_000, "signed-out clean-up") { notifications().none { it.tag?.startsWith("reminder:") == true } }
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        @AfterClass @JvmStatic fun leave() = leaveStandIn()
    }
}
