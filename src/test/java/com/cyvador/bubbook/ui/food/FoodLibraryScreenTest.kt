/*
 * Runs the whole app for a baby with one food record and checks two paths. In the pocket tab's
 * food library, a food marked at the mild level gets an active mark, and reopening its sheet
 * clears that mark. Opening the food form from the add button lists the eaten food among the
 * form's chips. The meal is saved before launch, so both paths start with it.
 */
package com.cyvador.bubbook.ui.food

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.cyvador.bubbook.data.traces.FoodRecordData
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.data.traces.TraceRepository
import com.cyvador.bubbook.ui.pocket.AppWithBabyTest
import com.cyvador.bubbook.ui.pocket.app
import com.cyvador.bubbook.ui.pocket.awaitValue
import com.cyvador.bubbook.ui.pocket.db
import com.cyvador.bubbook.ui.AppDriver
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The food library (pocket row) with marking, and the food record form's picker that lists eaten foods. */
@RunWith(RobolectricTestRunner::class)
class FoodLibraryScreenTest : AppWithBabyTest() {
    @Before fun start() {
        val now = System.currentTimeMillis()
        val meal = FoodRecordData("Avocado toast", now, listOf("Avocado toast"))
        // Saved before launch() so the app starts with the meal already stored, and isNew = true
        // saves it as a new record.
        runBlocking { TraceRepository(app).save(TraceEntity(UUID.randomUUID(), baby.id, "food", now, "", "", ""), meal, isNew = true) }
        launch()
    }

    @Test
    fun libraryMarksAFoodThenClearsTheMark() {
        val ui = this.ui!!
        ui.click("tab_pocket")
        ui.click("action_pocket_foods")
        // Takes the first node whose tag has the library chip prefix. Any library food will do,
        // and its tag is reused for both clicks on it.
        fun chip() = ui.nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("chip_food_lib_") == true }
        ui.await("a library food") { chip() != null }
        val food = chip()!!.config[SemanticsProperties.TestTag]
        ui.click(food)
        ui.click("swatch_food_level_mild")
        ui.click("action_food_save")
        // The lambda gives null until an active mark at level mild exists for the baby.
        ui.awaitValue { db.foodMarkDao().observeActiveByBaby(baby.id).first().firstOrNull { it.level == "mild" } }
        // The marked food's sheet offers to clear the mark.
        ui.await("the sheet to close") { ui.tagged("action_food_save") == null }
        ui.click(food)
        ui.click("action_food_clear")
        // Cleared means the DAO's first emission of active marks for the baby is an empty list.
        ui.await("the mark to be cleared") { runBlocking { db.foodMarkDao().observeActiveByBaby(baby.id).first() }.isEmpty() }
    }

    @Test
    fun foodFormOffersTheEatenFood() {
        ui!!.click("fab_add")
        ui!!.click("action_add_type_food")
        // The eaten food is one of the form's food chips (the home timeline also names it).
        fun SemanticsNode.says(text: String): Boolean =
            config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } || children.any { it.says(text) }
        // The food's text may sit on a child of the chip, so says searches the node and all its
        // descendants.
        ui!!.await("the eaten food among the form's chips") {
            ui!!.nodes().any { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("chip_food_") == true && it.says("Avocado toast") }
        }
    }
}
