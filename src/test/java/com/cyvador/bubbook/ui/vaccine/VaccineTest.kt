/*
 * Drives the vaccine plan from the pocket tab and checks each outcome in the database. Each test
 * opens the plan, which seeds rows for the baby. It then acts through tagged controls and polls
 * vaccinePlanDao or traceDao until the change shows. The class runs at a fixed screen size. One
 * test adds the zh locale so that the new baby's plan starts as cn.
 */
package com.cyvador.bubbook.ui.vaccine

import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.auth.currentLocalUserId
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.reminders.app
import com.cyvador.bubbook.data.reminders.resetAppSingletons
import com.cyvador.bubbook.data.reminders.seedLocalBaby
import com.cyvador.bubbook.data.vaccine.VaccinePlanEntity
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.standInForApp
import com.cyvador.bubbook.ui.AppDriver
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The vaccine plan (pocket → vaccines): seeding, a custom dose, marking a dose, the CN bundle and the plan switch. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class VaccineTest {
    /**
     * Clears the app singletons after each test.
     */
    @After fun reset() = resetAppSingletons()

    /**
     * A getter, so each read asks getDatabase for the app's database.
     */
    private val db get() = BabyDatabase.getDatabase(app())

    /**
     * A blocking read on every call, so polled conditions see rows written meanwhile.
     */
    private fun rows(baby: BabyEntity): List<VaccinePlanEntity> = runBlocking { db.vaccinePlanDao().getByBaby(baby.id) }

    /** Opens the plan; the owner's first visit seeds it from the birthday. */
    private fun AppDriver.openPlan(baby: BabyEntity): List<VaccinePlanEntity> {
        click("tab_pocket")
        click("action_pocket_vaccine")
        // Seeding is asynchronous, so rows are polled until any appear.
        await("plan seeded") { rows(baby).isNotEmpty() }
        return rows(baby)
    }

    @Test
    fun planSeedsAndTakesACustomDose() {
        val baby = runBlocking { seedLocalBaby() }
        AppDriver().use { app ->
            val seeded = app.openPlan(baby)
            // Right after seeding, no row carries a custom: template key.
            assertTrue(seeded.none { it.templateKey.startsWith("custom:") })
            app.click("action_vaccine_add")
            app.awaitTag("field_vaccine_name")
            app.type("field_vaccine_name", "Flu")
            app.click("action_vaccine_add_save")
            app.await("custom dose") { rows(baby).any { it.vaccineName == "Flu" && it.templateKey.startsWith("custom:") } }
            // The new custom row is marked dirty.
            assertTrue(rows(baby).single { it.vaccineName == "Flu" }.dirty)
        }
    }

    @Test
    fun markingADoseRecordsItsVaccineTraceAndRevokingUndoesIt() {
        val baby = runBlocking { seedLocalBaby() }
        AppDriver().use { app ->
            val first = app.openPlan(baby).filter { it.included }.minWith(compareBy({ it.recommendedAgeMonths }, { it.vaccineName }))
            app.click("row_vaccine_${first.id}")
            app.click("action_vaccine_mark")
            app.await("dose marked") { runBlocking { db.vaccinePlanDao().getById(first.id)!!.completed } }
            val marked = runBlocking { db.vaccinePlanDao().getById(first.id)!! }
            // Marking sets traceId on the row, and that trace must exist with type vaccine.
            val trace = runBlocking { db.traceDao().getById(marked.traceId!!) }!!
            assertEquals("vaccine", trace.type)
            // Revoking (after its confirm) resets the row and sends the dose's record to the trash.
            app.click("action_vaccine_filter_1") // given doses
            app.click("row_vaccine_${first.id}")
            app.click("action_vaccine_revoke")
            app.click("action_dialog_confirm")
            app.await("dose revoked") { runBlocking { !db.vaccinePlanDao().getById(first.id)!!.completed } }
            // The record is soft-deleted: the trace row stays, with deleted set.
            assertTrue(runBlocking { db.traceDao().getById(trace.id) }!!.deleted)
        }
    }

    @Test
    @Config(qualifiers = "zh-w411dp-h891dp") // a new baby's plan follows the language: cn unless English
    fun cnBundleAppliesAndThePlanSwitchesToUs() {
        // Made as the app makes it: only its owner (a member row) may switch the plan.
        val baby = runBlocking {
            // The birthday is three months ago, as a plain date.
            BabyEntity(UUID.randomUUID(), currentLocalUserId(app()), "Mia", LocalDate.now().minusMonths(3).toString(), 2, "", "#E07A5F", null, false, true)
                .also { BabyRepository(app()).save(it, isNew = true) }
        }
        AppDriver().use { app ->
            val before = app.openPlan(baby).filter { it.included }.map { it.templateKey }.toSet()
            app.click("action_vaccine_bundle")
            app.click("bundle_combo_penta")
            app.click("action_bundle_apply")
            // The penta bundle changes the set of included template keys.
            app.await("penta bundle applied") { rows(baby).filter { it.included }.map { it.templateKey }.toSet() != before }

            app.click("action_vaccine_bundle")
            app.click("action_vaccine_switch_plan")
            app.click("action_dialog_confirm")
            app.await("us plan") {
                // Looked up by baby id and owner id until the plan field reads us.
                runBlocking { db.babyDao().getBabyByIdForUser(baby.id, baby.ownerUserId)!!.vaccinePlan } == "us"
            }
            // The switch reseeds the rows, and a non-empty key set that differs from the cn one
            // shows the us plan is in place.
            app.await("us rows") { rows(baby).isNotEmpty() && rows(baby).map { it.templateKey }.toSet() != before }
        }
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        @AfterClass @JvmStatic fun leave() = leaveStandIn()
    }
}
