package com.cyvador.bubbook.ui.custom

import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.care.CareCatalogRepository
import com.cyvador.bubbook.data.custom.CustomRecordRepository
import com.cyvador.bubbook.data.custom.CustomTypeColors
import com.cyvador.bubbook.data.custom.CustomTypeDraft
import com.cyvador.bubbook.data.datastore.LiveTimerStore
import com.cyvador.bubbook.data.datastore.MembershipStore
import com.cyvador.bubbook.data.reminders.app
import com.cyvador.bubbook.data.reminders.resetAppSingletons
import com.cyvador.bubbook.data.reminders.seedLocalBaby
import com.cyvador.bubbook.data.traces.CustomRecordData
import com.cyvador.bubbook.data.traces.RecordDataCodec
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.standInForApp
import com.cyvador.bubbook.ui.components.PurposeKind
import com.cyvador.bubbook.ui.AppDriver
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.cyvador.bubbook.ui.stats.awaitLaidOut
import com.cyvador.bubbook.ui.stats.settle
import com.cyvador.bubbook.ui.stats.tap
import com.cyvador.bubbook.ui.stats.layOut
import com.cyvador.bubbook.ui.stats.typeInto
import androidx.compose.ui.text.AnnotatedString
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf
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

/** Custom record types (settings → custom records), their record form with its live timer, and the care-name catalog. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CustomTypesTest {
    @After fun reset() {
        CustomTimer.reset()
        resetAppSingletons()
    }

    private val db get() = BabyDatabase.getDatabase(app())

    private fun addType(baby: BabyEntity, name: String, measure: String, unit: String? = null): UUID = runBlocking {
        CustomRecordRepository(app()).add(
            baby.id,
            CustomTypeDraft(name, "star", CustomTypeColors.DEFAULT, measure,
                if (measure == "number") "Laps" else null, unit, null, emptyList(), true),
        )
    }

    /**
     * Opens the number's inline field (a click on its display) and types [text] as soon as the field is there, a frame
     * later: under the driver a tap followed by whole 50 ms steps could find the display back, the field closed again.
     */
    private fun AppDriver.enterAmount(text: String) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            layOut()
            val field = tagged("field_custom_amount")
            if (field != null && SemanticsActions.SetText in field.config) {
                field.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
                idle()
                return
            }
            field?.config?.getOrNull(SemanticsActions.OnClick)?.action?.invoke()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            check(System.currentTimeMillis() < end) { "the amount field never opened; on screen: ${texts()}" }
            Thread.sleep(10)
        }
    }

    private fun latestCustom(baby: BabyEntity): TraceEntity? = runBlocking { db.traceDao().getLatestByBabyAndType(baby.id, "custom") }

    /** Home → + → the type in the add sheet → its record form, once it has loaded (its save turns on). */
    private fun AppDriver.openForm(typeId: UUID) {
        tap("fab_add")
        // Lets the sheet open before its cell is tapped.
        idle(500)
        tap("action_add_custom_$typeId")
        awaitFormLoaded()
    }

    /** Waits for the record form to have loaded (its save turns on). */
    private fun AppDriver.awaitFormLoaded() {
        awaitLaidOut("screen_record_custom")
        settle("form loaded") { tagged("btn_save_draft")?.config?.contains(SemanticsProperties.Disabled) == false }
    }

    @Test
    fun listAndEditorCreateRenameAndDeleteAType() {
        val baby = runBlocking { seedLocalBaby() }
        val types = db.customRecordTypeDao()
        AppDriver().use { app ->
            app.tap("action_home_settings")
            app.tapEnabled("action_open_custom_types")
            app.tapEnabled("action_custom_type_add")
            app.awaitLaidOut("screen_custom_type_edit")
            // The editor's fields carry their test tags; users never see those as placeholder text.
            assertTrue(app.texts().none { "field_custom" in it })
            app.typeInto("field_custom_type_name", "Swim")
            app.tap("action_custom_type_save")
            app.await("type saved") { runBlocking { types.getByBaby(baby.id).filter { !it.deleted } }.any { it.name == "Swim" } }
            val type = runBlocking { types.getByBaby(baby.id).filter { !it.deleted } }.single()
            app.tap("row_custom_type_face_${type.id}")
            app.typeInto("field_custom_type_name", "Pool")
            app.tap("action_custom_type_save")
            app.await("renamed") { runBlocking { types.getById(type.id)!!.name } == "Pool" }
            app.tap("row_custom_type_face_${type.id}")
            app.tap("action_custom_type_delete")
            app.tap("action_dialog_confirm")
            app.await("deleted") { runBlocking { types.getById(type.id)!!.deleted } }
        }
    }

    /** Number records keep their type's unit: home reads "85ml" for a type with one, "12" for one without, an edit keeps "ml", and one left empty keeps neither amount nor unit. On a tall screen, where home shows both rows below its cards. */
    @Test @Config(qualifiers = "w400dp-h1600dp")
    fun recordFormSavesNumberRecordsWithTheirTypesUnit() {
        val baby = runBlocking { seedLocalBaby() }
        val pumping = addType(baby, "Pumping", "number", "ml")
        val swim = addType(baby, "Swim", "number")
        fun data(trace: TraceEntity) = RecordDataCodec.decode("custom", trace.recordData) as CustomRecordData
        AppDriver().use { app ->
            // Types [amount] into the loaded form, saves it and waits for home.
            fun save(amount: String) {
                // Opened while the page still comes in, the number's inline field lost its focus and closed again in
                // some runs (after the timer test): let the entrance end first (looper time, not wall time).
                app.idle(2_000)
                app.enterAmount(amount)
                app.tap("btn_save_draft")
                app.settle("the form to close after saving $amount") { app.tagged("btn_save_draft") == null }
            }
            // The texts of [trace]'s home row, once it shows them.
            fun row(trace: TraceEntity): List<String> {
                app.settle("the home row") { app.textsIn("item_trace_${trace.id}").isNotEmpty() }
                return app.textsIn("item_trace_${trace.id}")
            }
            app.openForm(pumping)
            save("85")
            val first = latestCustom(baby)!!
            assertEquals(pumping.toString() to "85", data(first).customTypeId to data(first).amount)
            assertTrue(row(first).toString(), row(first).any { "85ml" in it })
            app.openForm(swim)
            save("12")
            val second = latestCustom(baby)!!
            assertEquals("12" to null, data(second).amount to data(second).unit)
            assertTrue(row(second).toString(), row(second).none { "ml" in it } && "12" in row(second))
            app.click("item_trace_${first.id}")
            app.awaitFormLoaded()
            save("132")
            val edited = data(runBlocking { db.traceDao().getById(first.id) }!!)
            assertEquals("132" to "ml", edited.amount to edited.unit)
            // Left empty, the amount goes without the unit, and the row shows no lone unit.
            app.openForm(pumping)
            save("")
            val empty = latestCustom(baby)!!
            assertEquals(null to null, data(empty).amount to data(empty).unit)
            assertTrue(row(empty).toString(), row(empty).none { "ml" in it })
            // Opened again, the empty record is still a number record: its form loads unlocked and saves an amount.
            app.click("item_trace_${empty.id}")
            app.awaitFormLoaded()
            save("5")
            assertEquals("5" to "ml", data(runBlocking { db.traceDao().getById(empty.id) }!!).let { it.amount to it.unit })
        }
    }

    /** A new timer record given only its minutes (never started, no start or end picked) is refused with a hint, not stored dated 1970. */
    @Test
    fun timerRecordWithMinutesButNoSpanIsNotSaved() {
        val baby = runBlocking { seedLocalBaby() }
        val typeId = addType(baby, "Tummy", "timer")
        // The minutes editor is for members with the baby on their plan; nothing here sells it, so the test grants it.
        runBlocking {
            MembershipStore.setMember(app(), baby.ownerUserId, true)
            MembershipStore.setPerkBabyIds(app(), baby.ownerUserId, setOf(baby.id.toString()))
        }
        AppDriver().use { app ->
            app.openForm(typeId)
            app.tap("action_custom_timer_edit")
            app.typeInto("field_number_input", "15")
            app.tap("action_number_input_confirm")
            app.tap("btn_save_draft")
            app.settle("the save's answer") { latestCustom(baby) != null || app.texts().any { "先开始计时" in it } }
            assertEquals(null, latestCustom(baby))
        }
    }

    @Test
    fun photoMeetsTheWallForAFreeUserAndAMemberAttachesOneOnEitherType() {
        val baby = runBlocking { seedLocalBaby() }
        val swim = addType(baby, "Swim", "number")
        AppDriver().use { app ->
            app.openForm(swim)
            app.settle("the member badge") { "Member" in app.texts() }
            app.tap("action_photo_add")
            app.awaitLaidOut("sheet_membership_wall")
            app.scenario.onActivity { assertEquals(null, shadowOf(it).nextStartedActivityForResult) }
        }
        // Photos are a membership feature; nothing here sells it, so the test grants it.
        runBlocking { MembershipStore.setMember(app(), baby.ownerUserId, true) }
        val photo = File(app().cacheDir, "custom.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        for (typeId in listOf(swim, addType(baby, "Tummy", "timer"))) AppDriver().use { app ->
            app.openForm(typeId)
            app.tap("action_photo_add")
            app.scenario.onActivity { activity ->
                val picker = shadowOf(activity).nextStartedActivityForResult
                shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
            }
            app.settle("the picked photo shown without the badge") { app.tagged("field_photo_thumb") != null && "Member" !in app.texts() }
        }
    }

    @Test
    fun liveTimerRunsAndItsRecordKeepsTheSpan() {
        val baby = runBlocking { seedLocalBaby() }
        val typeId = addType(baby, "Tummy", "timer")
        AppDriver().use { app ->
            app.openForm(typeId)
            app.settle("timer running") { CustomTimer.state.value.running || run { app.tap("action_custom_timer_toggle"); false } }
            assertEquals(typeId.toString(), CustomTimer.state.value.customTypeId)
            Thread.sleep(1_100)
            app.idle(1_100) // the clock Robolectric's looper keeps moves too
            app.settle("timer stopped") { !CustomTimer.state.value.running || run { app.tap("action_custom_timer_toggle"); false } }
            app.tap("btn_save_draft")
            app.await("timed record") { latestCustom(baby) != null }
            val data = RecordDataCodec.decode("custom", latestCustom(baby)!!.recordData) as CustomRecordData
            assertTrue(data.endTime!! > data.startTime!!)
        }
    }

    @Test
    fun liveTimerNotificationExplainerIsAnsweredOnce() {
        val baby = runBlocking { seedLocalBaby() }
        val typeId = addType(baby, "Tummy", "timer")
        val explainer = app().getString(PurposeKind.Notification.title)
        // The explainer comes with the lock-screen timer the settings turn on.
        runBlocking { LiveTimerStore.setEnabled(app(), true) }
        try {
            AppDriver().use { app ->
                app.openForm(typeId)
                app.settle("explainer") { explainer in app.texts() || run { app.tap("action_custom_timer_toggle"); false } }
                app.tap("action_dialog_confirm")
                app.settle("explainer answered") { explainer !in app.texts() }
                // Stopped and started again, the timer asks nothing more.
                app.settle("timer stopped") { !CustomTimer.state.value.running || run { app.tap("action_custom_timer_toggle"); false } }
                app.settle("timer running") { CustomTimer.state.value.running || run { app.tap("action_custom_timer_toggle"); false } }
                app.idle(300)
                assertTrue(explainer !in app.texts())
            }
        } finally {
            runBlocking { LiveTimerStore.setEnabled(app(), false) }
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

/**
 * Taps [tag] once the page has turned it on. Settings rows that need the current baby (custom records, trash...) and
 * the custom types' add button are composed disabled, without a click, until the page has loaded the baby; a tap
 * before that does nothing.
 */
internal fun AppDriver.tapEnabled(tag: String) {
    fun SemanticsNode.live(): Boolean =
        (SemanticsActions.OnClick in config && SemanticsProperties.Disabled !in config) || children.any { it.live() }
    settle("$tag enabled") { tagged(tag)?.live() == true }
    tap(tag)
}
