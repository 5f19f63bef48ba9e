/*
 * Runs a two-account membership case end to end. The owner signs in and creates a baby in the
 * cloud, a second account signs in, and a membership row for it is written straight into the
 * cloud's baby_members table. A sync then brings the baby onto this device, where an overdue
 * diaper reminder arms an alarm. After the membership row is deleted, the next sync must leave
 * neither the baby nor an armed reminder intent. The cloud backend is installed once per class;
 * exact alarms, WorkManager and the app singletons are set up and reset around every test.
 */
package com.cyvador.bubbook.data.sync

import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.reminders.ReminderAlarmReceiver
import com.cyvador.bubbook.data.reminders.ReminderRepository
import com.cyvador.bubbook.data.reminders.allowExactAlarms
import com.cyvador.bubbook.data.reminders.app
import com.cyvador.bubbook.data.reminders.armedIntent
import com.cyvador.bubbook.data.reminders.awaitTrue
import com.cyvador.bubbook.data.reminders.resetAppSingletons
import com.cyvador.bubbook.data.reminders.startWorkManager
import com.cyvador.bubbook.data.reminders.stopWorkManager
import com.cyvador.bubbook.data.supabase.SupabaseBackend
import com.cyvador.bubbook.data.traces.DiaperRecordData
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.data.traces.TraceRepository
import com.cyvador.bubbook.stubs.CloudStandIn
import com.cyvador.bubbook.stubs.createBaby
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.signInAs
import com.cyvador.bubbook.stubs.standInForApp
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A baby that sync removes from this device (its owner took this parent out of the family on another phone):
 * the pull's eviction drops the baby and cancels its armed reminder.
 */
@RunWith(RobolectricTestRunner::class)
class BabyRemovedBySyncTest {
    @Before fun start() {
        // Exact alarms are allowed before anything in the test arms one; WorkManager runs until
        // reset stops it.
        allowExactAlarms()
        startWorkManager()
    }

    @After fun reset() {
        resetAppSingletons()
        stopWorkManager()
    }

    @Test
    fun removedBabysReminderAlarmIsCancelled() {
        val babyId = runBlocking {
            signInAs("owner@removed.example")
            // Created while the owner is signed in, so the baby belongs to the owner and not to
            // dad.
            val baby = SupabaseBackend.createBaby(shareCode = "RMVD2345")
            // Dad signs in last, so every sync after this point runs under dad's account.
            val dadId = signInAs("dad@removed.example")
            // The owner approves dad on their phone (written straight into the stand-in's family table).
            synchronized(CloudStandIn.backend) {
                // Writes to the backend hold its monitor, as the removal further down does too.
                CloudStandIn.backend.rest.store("baby_members", buildJsonObject {
                    put("baby_id", baby.id); put("user_id", dadId); put("role", "member"); put("relation", "dad")
                })
            }
            // This sync pulls the baby dad was just given access to, so the reminder and trace
            // below refer to a baby that is stored locally.
            SyncEngine.get(app()).syncNow()
            val id = UUID.fromString(baby.id)
            // The enabled diaper rule and a change four hours old make the reminder overdue, which
            // is what arms the alarm awaited below.
            ReminderRepository(app()).setEnabled(id, "diaper", true)
            TraceRepository(app()).save(
                TraceEntity(UUID.randomUUID(), id, "diaper", System.currentTimeMillis() - 4 * 3_600_000L, "", "", ""),
                DiaperRecordData("pee", null, null, null, "normal"), isNew = true,
            )
            id to dadId
        }.let { (id, dadId) ->
            awaitTrue(what = "reminder alarm") { armedIntent(ReminderAlarmReceiver.ACTION) != null }
            // Then the owner takes dad out of the family.
            synchronized(CloudStandIn.backend) { CloudStandIn.backend.rest.tables.getValue("baby_members").remove("$id/$dadId") }
            // The row key is the baby id and dad's user id joined by a slash, the same pair the
            // inserted row carried.
            id
        }
        // The second sync runs in its own runBlocking after the alarm is armed; afterwards both
        // the baby row and its reminder intent must be gone.
        runBlocking { SyncEngine.get(app()).syncNow() }
        assertNull(runBlocking { BabyRepository(app()).getBabyById(babyId) })
        assertNull(armedIntent(ReminderAlarmReceiver.ACTION))
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        @AfterClass @JvmStatic fun leave() = leaveStandIn()
    }
}
