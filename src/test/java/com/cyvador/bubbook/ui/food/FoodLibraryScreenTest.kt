package com.cyvador.bubbook.ui.food

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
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
import com.cyvador.bubbook.ui.AppDriver
import com.cyvador.bubbook.ui.pocket.leaveApp
import com.cyvador.bubbook.ui.pocket.settle
import com.cyvador.bubbook.ui.pocket.show
import com.cyvador.bubbook.ui.pocket.tap
import com.cyvador.bubbook.ui.pocket.tapText
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The food library (pocket row) with marking, and the food record form's picker that lists eaten foods. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class FoodLibraryScreenTest {
    private var ui: AppDriver? = null
    private lateinit var baby: BabyEntity

    @Before fun start() {
        baby = addBaby()
        val now = System.currentTimeMillis()
        val meal = FoodRecordData("Avocado toast", now, listOf("Avocado toast"))
        runBlocking { TraceRepository(app).save(TraceEntity(UUID.randomUUID(), baby.id, "food", now, "", "", ""), meal, isNew = true) }
        ui = AppDriver()
    }

    @After fun stopApp() = leaveApp(ui)

    @Test
    fun libraryMarksAFoodThenClearsTheMark() {
        val ui = this.ui!!
        ui.tap("tab_pocket")
        ui.tap("action_pocket_foods")
        fun chip() = ui.nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("chip_food_lib_") == true }
        ui.await("a library food") { ui.settle(); chip() != null }
        val food = chip()!!.config[SemanticsProperties.TestTag]
        ui.tap(food)
        ui.tap("swatch_food_level_mild")
        ui.tap("action_food_save")
        ui.awaitValue { db.foodMarkDao().observeActiveByBaby(baby.id).first().firstOrNull { it.level == "mild" } }
        // The marked food's sheet offers to clear the mark.
        ui.await("the sheet to close") { ui.settle(); ui.tagged("action_food_save") == null }
        ui.tap(food)
        ui.tap("action_food_clear")
        ui.await("the mark to be cleared") { ui.settle(); runBlocking { db.foodMarkDao().observeActiveByBaby(baby.id).first() }.isEmpty() }
    }

    @Test
    fun foodFormOffersTheEatenFood() {
        ui!!.tap("fab_add")
        ui!!.tap("action_add_type_food")
        // The eaten food is one of the form's food chips (the home timeline also names it).
        fun SemanticsNode.says(text: String): Boolean =
            config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } || children.any { it.says(text) }
        ui!!.await("the eaten food among the form's chips") {
            ui!!.settle()
            ui!!.nodes().any { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("chip_food_") == true && it.says("Avocado toast") }
        }
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        @AfterClass @JvmStatic fun leave() = leaveStandIn()
    }
}
