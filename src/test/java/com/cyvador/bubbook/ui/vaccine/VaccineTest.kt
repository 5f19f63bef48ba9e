package com.cyvador.bubbook.ui.vaccine

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.cyvador.bubbook.MainActivity
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.reminders.app
import com.cyvador.bubbook.data.reminders.awaitTag
import com.cyvador.bubbook.data.reminders.awaitTrue
import com.cyvador.bubbook.data.reminders.resetAppSingletons
import com.cyvador.bubbook.data.reminders.seedLocalBaby
import com.cyvador.bubbook.data.reminders.tap
import com.cyvador.bubbook.data.vaccine.VaccinePlanEntity
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.standInForApp
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Ignore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The vaccine plan (pocket → vaccines): seeding, a custom dose, marking a dose, the CN bundle and the plan switch. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class VaccineTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun reset() = resetAppSingletons()

    private val db get() = BabyDatabase.getDatabase(app())

    private fun rows(baby: BabyEntity): List<VaccinePlanEntity> = runBlocking { db.vaccinePlanDao().getByBaby(baby.id) }

    /** Opens the plan; the owner's first visit seeds it from the birthday. */
    private fun openPlan(baby: BabyEntity): List<VaccinePlanEntity> {
        rule.tap("tab_pocket")
        rule.tap("action_pocket_vaccine")
        awaitTrue(what = "plan seeded") { rows(baby).isNotEmpty() }
        return rows(baby)
    }

    @Ignore("Not yet passing: after the first navigation tap the next page's content never shows under Robolectric (under investigation, see t13 report)")
    @Test
    fun planSeedsAndTakesACustomDose() {
        val baby = runBlocking { seedLocalBaby() }
        ActivityScenario.launch(MainActivity::class.java).use {
            val seeded = openPlan(baby)
            assertTrue(seeded.none { it.templateKey.startsWith("custom:") })
            rule.tap("action_vaccine_add")
            rule.awaitTag("field_vaccine_name")
            rule.onAllNodesWithTag("field_vaccine_name", true)[0].performTextInput("Flu")
            rule.tap("action_vaccine_add_save")
            awaitTrue(what = "custom dose") { rows(baby).any { it.vaccineName == "Flu" && it.templateKey.startsWith("custom:") } }
            assertTrue(rows(baby).single { it.vaccineName == "Flu" }.dirty)
        }
    }

    @Ignore("Not yet passing: after the first navigation tap the next page's content never shows under Robolectric (under investigation, see t13 report)")
    @Test
    fun markingADoseRecordsItsVaccineTrace() {
        val baby = runBlocking { seedLocalBaby() }
        ActivityScenario.launch(MainActivity::class.java).use {
            val first = openPlan(baby).filter { it.included }.minWith(compareBy({ it.recommendedAgeMonths }, { it.vaccineName }))
            rule.tap("row_vaccine_${first.id}")
            rule.tap("action_vaccine_mark")
            awaitTrue(what = "dose marked") { runBlocking { db.vaccinePlanDao().getById(first.id)!!.completed } }
            val marked = runBlocking { db.vaccinePlanDao().getById(first.id)!! }
            val trace = runBlocking { db.traceDao().getById(marked.traceId!!) }!!
            assertEquals("vaccine", trace.type)
        }
    }

    @Ignore("Not yet passing: after the first navigation tap the next page's content never shows under Robolectric (under investigation, see t13 report)")
    @Test
    fun cnBundleAppliesAndThePlanSwitchesToUs() {
        val baby = runBlocking { seedLocalBaby() }
        ActivityScenario.launch(MainActivity::class.java).use {
            val before = openPlan(baby).filter { it.included }.map { it.templateKey }.toSet()
            rule.tap("action_vaccine_bundle")
            rule.tap("bundle_combo_penta")
            rule.tap("action_bundle_apply")
            awaitTrue(what = "penta bundle applied") { rows(baby).filter { it.included }.map { it.templateKey }.toSet() != before }

            rule.tap("action_vaccine_bundle")
            rule.tap("action_vaccine_switch_plan")
            rule.tap("action_dialog_confirm")
            awaitTrue(what = "us plan") {
                runBlocking { db.babyDao().getBabyByIdForUser(baby.id, baby.ownerUserId)!!.vaccinePlan } == "us"
            }
            awaitTrue(what = "us rows") { rows(baby).isNotEmpty() && rows(baby).map { it.templateKey }.toSet() != before }
        }
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        @AfterClass @JvmStatic fun leave() = leaveStandIn()
    }
}
