package com.cyvador.bubbook.ui.food

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.cyvador.bubbook.MainActivity
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.traces.FoodRecordData
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.data.traces.TraceRepository
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.standInForApp
import com.cyvador.bubbook.ui.pocket.addBaby
import com.cyvador.bubbook.ui.pocket.app
import com.cyvador.bubbook.ui.pocket.awaitValue
import com.cyvador.bubbook.ui.pocket.db
import com.cyvador.bubbook.ui.pocket.launchApp
import com.cyvador.bubbook.ui.pocket.leaveApp
import com.cyvador.bubbook.ui.pocket.tap
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.Ignore
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The food library (pocket row) with marking, and the food record form's picker that lists eaten foods. */
@Ignore("Passes as the first app test of a JVM only: later tests in the same JVM do not see the baby they add (process-wide state outlives Robolectric's per-test Application); see the t11 report")
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class FoodLibraryScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null
    private lateinit var baby: BabyEntity

    @Before fun start() {
        baby = addBaby()
        val now = System.currentTimeMillis()
        val meal = FoodRecordData("Avocado toast", now, listOf("Avocado toast"))
        runBlocking { TraceRepository(app).save(TraceEntity(UUID.randomUUID(), baby.id, "food", now, "", "", ""), meal, isNew = true) }
        scenario = launchApp()
    }

    @After fun stopApp() = leaveApp(scenario)

    @Test
    fun libraryMarksAFoodWithAReaction() {
        rule.tap("tab_pocket")
        rule.tap("action_pocket_foods")
        val chip = SemanticsMatcher("a library food") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("chip_food_lib_") == true }
        rule.waitUntil(15_000) { rule.onAllNodes(chip, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(chip, useUnmergedTree = true)[0].performClick()
        rule.tap("swatch_food_level_mild")
        rule.tap("action_food_save")
        rule.awaitValue { db.foodMarkDao().observeActiveByBaby(baby.id).first().firstOrNull { it.level == "mild" } }
    }

    @Test
    fun foodFormOffersTheEatenFood() {
        rule.tap("fab_add")
        rule.tap("action_add_type_food")
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Avocado toast").fetchSemanticsNodes().isNotEmpty() }
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        @AfterClass @JvmStatic fun leave() = leaveStandIn()
    }
}
