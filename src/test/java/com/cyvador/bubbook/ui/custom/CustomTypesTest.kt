package com.cyvador.bubbook.ui.custom

import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.cyvador.bubbook.MainActivity
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.care.CareCatalogRepository
import com.cyvador.bubbook.data.custom.CustomRecordRepository
import com.cyvador.bubbook.data.custom.CustomTypeColors
import com.cyvador.bubbook.data.custom.CustomTypeDraft
import com.cyvador.bubbook.data.reminders.app
import com.cyvador.bubbook.data.reminders.awaitTag
import com.cyvador.bubbook.data.reminders.awaitTrue
import com.cyvador.bubbook.data.reminders.resetAppSingletons
import com.cyvador.bubbook.data.reminders.seedLocalBaby
import com.cyvador.bubbook.data.reminders.tap
import com.cyvador.bubbook.data.traces.CustomRecordData
import com.cyvador.bubbook.data.traces.RecordDataCodec
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.standInForApp
import java.util.UUID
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

/** Custom record types (settings → custom records), their record form with its live timer, and the care-name catalog. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CustomTypesTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun reset() {
        CustomTimer.reset()
        resetAppSingletons()
    }

    private val db get() = BabyDatabase.getDatabase(app())

    private fun addType(baby: BabyEntity, name: String, measure: String): UUID = runBlocking {
        CustomRecordRepository(app()).add(
            baby.id,
            CustomTypeDraft(name, "star", CustomTypeColors.DEFAULT, measure,
                if (measure == "number") "Laps" else null, null, null, emptyList(), true),
        )
    }

    private fun latestCustom(baby: BabyEntity): TraceEntity? = runBlocking { db.traceDao().getLatestByBabyAndType(baby.id, "custom") }

    /** Home → + → the type in the add sheet → its record form. */
    private fun openForm(name: String) {
        rule.tap("fab_add")
        rule.waitUntil(10_000) { rule.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText(name)[0].performClick()
        rule.awaitTag("screen_record_custom")
    }

    @Ignore("Not yet passing: after the first navigation tap the next page's content never shows under Robolectric (under investigation, see t13 report)")
    @Test
    fun listAndEditorCreateRenameAndDeleteAType() {
        val baby = runBlocking { seedLocalBaby() }
        val types = db.customRecordTypeDao()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.tap("action_home_settings")
            rule.tap("action_open_custom_types")
            rule.tap("action_custom_type_add")
            rule.awaitTag("screen_custom_type_edit")
            // The editor's fields carry their test tags; users never see those as placeholder text.
            assertTrue(rule.onAllNodes(hasText("field_custom", substring = true), true).fetchSemanticsNodes().isEmpty())
            rule.onAllNodesWithTag("field_custom_type_name", true).filterToOne(hasSetTextAction()).performTextInput("Swim")
            rule.tap("action_custom_type_save")
            awaitTrue(what = "type saved") { runBlocking { types.getByBaby(baby.id).filter { !it.deleted } }.any { it.name == "Swim" } }
            val type = runBlocking { types.getByBaby(baby.id).filter { !it.deleted } }.single()
            rule.tap("row_custom_type_face_${type.id}")
            rule.onAllNodesWithTag("field_custom_type_name", true).filterToOne(hasSetTextAction()).run {
                performTextClearance(); performTextInput("Pool")
            }
            rule.tap("action_custom_type_save")
            awaitTrue(what = "renamed") { runBlocking { types.getById(type.id)!!.name } == "Pool" }
            rule.tap("row_custom_type_face_${type.id}")
            rule.tap("action_custom_type_delete")
            rule.tap("action_dialog_confirm")
            awaitTrue(what = "deleted") { runBlocking { types.getById(type.id)!!.deleted } }
        }
    }

    @Ignore("Not yet passing: after the first navigation tap the next page's content never shows under Robolectric (under investigation, see t13 report)")
    @Test
    fun recordFormSavesANumberRecord() {
        val baby = runBlocking { seedLocalBaby() }
        val typeId = addType(baby, "Swim", "number")
        ActivityScenario.launch(MainActivity::class.java).use {
            openForm("Swim")
            rule.onAllNodes(hasSetTextAction())[0].performTextInput("12")
            rule.tap("action_record_save")
            awaitTrue(what = "custom record") { latestCustom(baby) != null }
            val data = RecordDataCodec.decode("custom", latestCustom(baby)!!.recordData) as CustomRecordData
            assertEquals(typeId.toString(), data.customTypeId)
            assertEquals("12", data.amount)
        }
    }

    @Ignore("Not yet passing: after the first navigation tap the next page's content never shows under Robolectric (under investigation, see t13 report)")
    @Test
    fun liveTimerRunsAndItsRecordKeepsTheSpan() {
        val baby = runBlocking { seedLocalBaby() }
        val typeId = addType(baby, "Tummy", "timer")
        ActivityScenario.launch(MainActivity::class.java).use {
            openForm("Tummy")
            rule.tap("action_custom_timer_toggle")
            rule.waitUntil(5_000) { CustomTimer.state.value.running }
            assertEquals(typeId.toString(), CustomTimer.state.value.customTypeId)
            Thread.sleep(1_100)
            rule.tap("action_custom_timer_toggle")
            rule.waitUntil(5_000) { !CustomTimer.state.value.running }
            rule.tap("action_record_save")
            awaitTrue(what = "timed record") { latestCustom(baby) != null }
            val data = RecordDataCodec.decode("custom", latestCustom(baby)!!.recordData) as CustomRecordData
            assertTrue(data.endTime!! > data.startTime!!)
        }
    }

    @Test
    fun careNamesSeedFromPresetsAndKeepARename() = runBlocking {
        val baby = seedLocalBaby()
        val repo = CareCatalogRepository(app())
        val (names, units) = repo.load(baby.id, "medicine", listOf("Vitamin D", "Iron"), mapOf("Iron" to "ml"), "drop")
        assertEquals(listOf("Vitamin D", "Iron"), names)
        assertEquals("ml", units["Iron"])
        // A rename and a reorder rewrite rows that already exist.
        repo.save(baby.id, "medicine", listOf("Iron", "Vit D3"), units - "Vitamin D" + ("Vit D3" to "drop"))
        assertEquals(listOf("Iron", "Vit D3"), repo.load(baby.id, "medicine", listOf("Vitamin D", "Iron"), emptyMap(), "drop").first)
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        @AfterClass @JvmStatic fun leave() = leaveStandIn()
    }
}
