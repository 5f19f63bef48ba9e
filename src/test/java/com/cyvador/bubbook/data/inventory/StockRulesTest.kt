package com.cyvador.bubbook.data.inventory

import android.app.AlarmManager
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.traces.BottleRecordData
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.data.traces.TraceRepository
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.standInForApp
import com.cyvador.bubbook.ui.pocket.addBaby
import com.cyvador.bubbook.ui.pocket.app
import com.cyvador.bubbook.ui.pocket.db
import com.cyvador.bubbook.ui.pocket.leaveApp
import java.time.LocalDate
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
import org.robolectric.shadows.ShadowAlarmManager

/** The stock rules the inventory jobs rest on: thaw limits, expired lots at deduction, alarms of removed cans. */
@RunWith(RobolectricTestRunner::class)
class StockRulesTest {
    private lateinit var baby: BabyEntity
    private val hour = 60L * 60 * 1000

    @Before fun addTheBaby() {
        baby = addBaby()
    }

    @After fun stopApp() = leaveApp(null)

    @Test
    fun frozenLotMovedToTheFridgeIsThawedForADay() {
        val now = System.currentTimeMillis()
        val repo = MilkInventoryRepository(app)
        val lot = runBlocking { repo.addLot(baby.id, 150, "freezer", now - hour, "") }
        runBlocking { repo.updateLot(lot.id, 150, "fridge", lot.storedAt, "", now) }
        val moved = runBlocking { db.milkInventoryDao().getById(lot.id) }!!
        assertTrue(moved.thawed)
        assertEquals(now + MilkExpiry.THAW_FRIDGE_TTL_MS, moved.expiresAt)
    }

    @Test
    fun bottleFromAnExpiredLotFailsAndExpiresTheLot() {
        val now = System.currentTimeMillis()
        val lot = runBlocking { MilkInventoryRepository(app).addLot(baby.id, 120, "room", now - 5 * hour, "") }
        val bottle = BottleRecordData("母乳袋", 60, now, now, lotId = lot.id.toString())
        val failed = runCatching {
            runBlocking { TraceRepository(app).save(TraceEntity(UUID.randomUUID(), baby.id, "bottle", now, "", "", ""), bottle, isNew = true) }
        }
        assertTrue(failed.isFailure)
        val kept = runBlocking { db.milkInventoryDao().getById(lot.id) }!!
        assertEquals("expired" to 120, kept.status to kept.remainingMl)
    }

    @Test
    fun deletedFormulaCanLosesItsAlarm() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val repo = HouseholdSupplyRepository(app)
        val scheduler = FormulaExpiryScheduler.get(app)
        val can = runBlocking {
            repo.addFormulaCans(baby.ownerUserId, 1, 800, "Aptamil", unopenedExpiry = LocalDate.now().plusDays(3).toString())
        }.single()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        fun formulaAlarms() = alarms.scheduledAlarms.count { shadowOf(it.operation).savedIntent.action == FormulaExpiryReceiver.ACTION }
        runBlocking { scheduler.rescheduleAllNow() }
        assertEquals(1, formulaAlarms())
        runBlocking { repo.softDelete(can.id) }
        runBlocking { scheduler.rescheduleAllNow() }
        assertEquals(0, formulaAlarms())
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        @AfterClass @JvmStatic fun leave() = leaveStandIn()
    }
}
