/*
 * Fills each built-in record form by tapping and typing through AppDriver, saves it, and decodes
 * the stored record to check every field the test set. Forms on home's dock are opened with tap,
 * the others through openForm's record intent. saveAndRead presses save, waits until the form is
 * gone and reads the single live trace of that type for the baby seeded in setUp. Forms that draw
 * on inventory are also checked against the supply or milk rows they change, and timer forms get
 * real wall time through letTimerRun. The photo test answers the picker through Robolectric's
 * activity shadow.
 */
package com.cyvador.bubbook.ui.record

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.datastore.MembershipStore
import com.cyvador.bubbook.data.inventory.HouseholdSupplyRepository
import com.cyvador.bubbook.data.reminders.app
import com.cyvador.bubbook.data.reminders.resetAppSingletons
import com.cyvador.bubbook.data.reminders.seedLocalBaby
import com.cyvador.bubbook.data.reminders.startWorkManager
import com.cyvador.bubbook.data.reminders.stopWorkManager
import com.cyvador.bubbook.data.traces.BathRecordData
import com.cyvador.bubbook.data.traces.BottleRecordData
import com.cyvador.bubbook.data.traces.BreastRecordData
import com.cyvador.bubbook.data.traces.DiaperRecordData
import com.cyvador.bubbook.data.traces.FirstRecordData
import com.cyvador.bubbook.data.traces.FoodRecordData
import com.cyvador.bubbook.data.traces.GrowthRecordData
import com.cyvador.bubbook.data.traces.JaundiceRecordData
import com.cyvador.bubbook.data.traces.JaundiceSite
import com.cyvador.bubbook.data.traces.MedicineRecordData
import com.cyvador.bubbook.data.traces.PumpRecordData
import com.cyvador.bubbook.data.traces.RecordData
import com.cyvador.bubbook.data.traces.RecordDataCodec
import com.cyvador.bubbook.data.traces.SleepRecordData
import com.cyvador.bubbook.data.traces.TemperatureRecordData
import com.cyvador.bubbook.data.traces.TonicRecordData
import com.cyvador.bubbook.data.traces.TraceRepository
import com.cyvador.bubbook.data.traces.WalkRecordData
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.standInForApp
import com.cyvador.bubbook.ui.AppDriver
import com.cyvador.bubbook.ui.feed.FeedTimer
import com.cyvador.bubbook.ui.widgets.WidgetLaunch
import java.io.File
import kotlinx.coroutines.flow.first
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
 * Each built-in record form opened as the app opens it (home's dock, or the add sheet behind the + button), filled,
 * saved, and read back from the database. No compose rule: the save pops the form after Room's IO (see AppDriver).
 */
@RunWith(RobolectricTestRunner::class)
class BuiltInFormsTest {
    /**
     * Seeded again before each test; its id and owner are used by the forms and by every query.
     */
    private lateinit var baby: BabyEntity

    @Before fun setUp() {
        startWorkManager()
        // seedLocalBaby suspends, so it runs inside runBlocking.
        baby = runBlocking { seedLocalBaby() }
    }

    /**
     * Runs after every test, including one that fails mid-form, so timer sessions and app
     * singletons are reset before the next test.
     */
    @After fun reset() {
        TimerSessions.resetForTest()
        resetAppSingletons()
        stopWorkManager()
    }

    @Test
    fun bottleOfFormulaDeductsItsGramsFromTheChosenTin() = AppDriver().use { app ->
        val tin = runBlocking {
            // A 400 g tin; with the 4.5 and 30.0 arguments, the 90 ml bottle below is expected to
            // take 90 / 30 × 4.5 = 13.5 g.
            HouseholdSupplyRepository(app()).addItem(baby.ownerUserId, "Tin", "bottle_formula", "gram", 400.0, 4.5, 30.0, "")
        }
        app.tap("action_dock_bottle")
        app.tap("action_bottle_type_formula")
        // The first tap turns the amount into an editable field, which enter then types into.
        app.tap("field_bottle_amount")
        app.enter("field_bottle_amount", "90")
        app.tap("action_bottle_supply_${tin.id}")
        val data = app.saveAndRead<BottleRecordData>("bottle")
        // Expects the bottle type as the given literal, 90 ml, the tin's id and a 13.5 g
        // deduction.
        assertEquals(listOf("奶粉", 90, tin.id.toString(), 13.5), listOf(data.bottleType, data.amountMl, data.supplyItemId, data.supplyDeductQty))
        val left = runBlocking { BabyDatabase.getDatabase(app()).householdSupplyDao().getById(tin.id)!!.remainingQty }
        // 400 − 13.5 = 386.5 g should remain in the tin.
        assertEquals(386.5, left, 0.001)
    }

    @Test
    fun breastTimesTheSideThatRan() = AppDriver().use { app ->
        app.tap("action_dock_breast")
        // startTimer taps the toggle and waits until FeedTimer reports a running side.
        app.startTimer("action_breast_toggle_left") { FeedTimer.state.value.runningSide != null }
        app.letTimerRun()
        val data = app.saveAndRead<BreastRecordData>("breast")
        // Only the left side ran, so the right side stays at 0 and lastSide is left; more than 1.3
        // s passed, so at least 1 s is counted.
        assertTrue("$data", data.leftDuration >= 1 && data.rightDuration == 0 && data.lastSide == "left")
        // Saving is expected to clear the timer the form started.
        assertTrue("the saved timer is cleared", !FeedTimer.state.value.started)
    }

    @Test
    fun breastStartMovedBackTwiceAddsBothShiftsToTheRunningSide() = AppDriver().use { app ->
        app.tap("action_dock_breast")
        app.startTimer("action_breast_toggle_left") { FeedTimer.state.value.runningSide != null }
        // The clock face takes drags only; its day arrow moves the start back a whole day per edit.
        repeat(2) {
            // Each pass opens the start field's picker, steps back one day, confirms, and waits
            // for the clock to close before the next pass.
            app.tap("field_record_start")
            app.tap("clock_prev_day")
            app.tap("action_date_picker_confirm")
            app.settle("the picker to close") { app.tagged("screen_clock_time") == null }
        }
        val data = app.saveAndRead<BreastRecordData>("breast")
        // Two day shifts move the start back about 2 × 86,400 = 172,800 s; the running side must
        // take all of it, so its duration equals end minus start within 60 s.
        assertEquals("$data", (data.endTime - data.startTime) / 1000.0, data.leftDuration.toDouble(), 60.0)
    }

    @Test
    fun diaperOfPoopTakesOnePieceFromTheChosenPack() = AppDriver().use { app ->
        val pack = runBlocking {
            // A pack of 20 pieces, so one poop diaper should leave 19.
            HouseholdSupplyRepository(app()).addItem(baby.ownerUserId, "Pack", "diaper", "piece", 20.0, null, null, "", size = "M")
        }
        app.tap("action_dock_diaper")
        app.tap("action_diaper_type_poop")
        app.tap("action_diaper_poop_color_绿")
        app.tap("action_diaper_supply_${pack.id}")
        val data = app.saveAndRead<DiaperRecordData>("diaper")
        // A poop change stores no pee colour, the tapped poop colour, the pack's id and a
        // deduction of one piece.
        assertEquals(listOf("poop", null, "绿", pack.id.toString(), 1.0), listOf(data.diaperType, data.peeColor, data.poopColor, data.supplyItemId, data.supplyDeductQty))
        val left = runBlocking { BabyDatabase.getDatabase(app()).householdSupplyDao().getById(pack.id)!!.remainingQty }
        assertEquals(19.0, left, 0.001)
    }

    @Test
    fun sleepTimesTheRunningSegment() = AppDriver().use { app ->
        app.tap("action_dock_sleep")
        // The sleep timer has its own state object; startTimer waits until that state reads
        // running.
        app.startTimer("action_sleep_toggle") { com.cyvador.bubbook.ui.sleep.sleepTimer.state.value.running }
        app.letTimerRun()
        val data = app.saveAndRead<SleepRecordData>("sleep")
        // More than 1.3 s of wall time passed, so at least 1 s should be counted.
        assertTrue("$data", data.durationSec >= 1 && data.endTime >= data.startTime)
    }

    @Test
    fun walkTimesTheRunningSegment() = openForm("walk").use { app ->
        app.startTimer("action_walk_toggle") { com.cyvador.bubbook.ui.walk.walkTimer.state.value.running }
        app.letTimerRun()
        val data = app.saveAndRead<WalkRecordData>("walk")
        assertTrue("$data", data.durationSec >= 1)
    }

    @Test
    fun pumpOfBothSidesStoresItsMilkAsALot() = openForm("pump").use { app ->
        app.tap("field_pump_left_ml")
        app.enter("field_pump_left_ml", "60")
        app.tap("field_pump_right_ml")
        app.enter("field_pump_right_ml", "40")
        val data = app.saveAndRead<PumpRecordData>("pump")
        // The total is the sum of the two sides, 60 + 40 = 100.
        assertEquals(listOf(60, 40, 100), listOf(data.leftMl, data.rightMl, data.totalMl))
        // The pump record carries the id of the lot it created, and that lot holds the whole 100
        // ml.
        val lot = runBlocking { BabyDatabase.getDatabase(app()).milkInventoryDao().getById(java.util.UUID.fromString(data.lotId!!)) }
        assertEquals(100, lot?.remainingMl)
    }

    @Test
    fun growthKeepsTheTypedWeight() = openForm("growth").use { app ->
        app.tap("field_growth_tab_weight")
        app.tap("field_growth_weight")
        app.enter("field_growth_weight", "6.4")
        val data = app.saveAndRead<GrowthRecordData>("growth")
        // Only the weight was typed, so height and head stay null.
        assertEquals(listOf(null, 6.4, null), listOf(data.heightCm, data.weightKg, data.headCm))
    }

    @Test
    fun temperatureKeepsTheTypedCelsius() = openForm("temperature").use { app ->
        app.tap("field_temperature_celsius")
        app.enter("field_temperature_celsius", "38.2")
        // Compared as a Double within 0.001.
        assertEquals(38.2, app.saveAndRead<TemperatureRecordData>("temperature").celsius, 0.001)
    }

    @Test
    fun medicineKeepsThePickedNameWithItsCatalogUnitAndTheDoseTypedThenStepped() = openForm("medicine").use { app ->
        app.tap("chip_medicine_0")
        // 2.5 is entered through the number dialog, and one plus step brings the saved dose to
        // 3.0.
        app.typeAmount("field_medicine_amount_value", "2.5")
        app.tap("field_medicine_amount_plus")
        val data = app.saveAndRead<MedicineRecordData>("medicine")
        // The first preset's name is saved with unit "ml", which the test never types.
        assertEquals(listOf<Any?>(MEDICINE_PRESETS[0], "ml", 3.0), listOf(data.medicineName, data.unit, data.amount))
    }

    @Test
    fun tonicKeepsThePickedItemsWithTheirTypedAmounts() = openForm("tonic").use { app ->
        app.tap("chip_tonic_0")
        app.tap("chip_tonic_1")
        // Each picked item has its own amount field, tagged by its index.
        app.typeAmount("field_tonic_amount_0_value", "3")
        app.typeAmount("field_tonic_amount_1_value", "2")
        val data = app.saveAndRead<TonicRecordData>("tonic")
        assertEquals(listOf(TONIC_PRESETS[0] to 3.0, TONIC_PRESETS[1] to 2.0), data.items.map { it.name to it.amount })
        // The first tonic preset is saved with unit "drop".
        assertEquals("drop", data.items[0].unit)
    }

    @Test
    fun foodKeepsEveryPickedFood() = openForm("food").use { app ->
        app.tap("chip_food_1")
        val data = app.saveAndRead<FoodRecordData>("food")
        // Tapping preset 1 adds to preset 0, which the form already holds, so both are saved in
        // that order.
        assertEquals(listOf(FOOD_PRESETS[0], FOOD_PRESETS[1]), data.foods)
    }

    @Test
    fun foodTakesTwoFoodsPickedFromTheLibrary() = openForm("food").use { app ->
        fun libraryChips() = app.nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) }.filter { it.startsWith("chip_food_lib_") }
        // pick opens the library, waits until it lists more than index chips, taps that chip,
        // waits for the picker to close and returns the food from the tag's suffix; libraryChips
        // reads the chips from every node's test tag.
        fun pick(index: Int): String {
            app.tap("action_food_pick_library")
            app.settle("the food list") { libraryChips().size > index }
            val chip = libraryChips()[index]
            app.tap(chip)
            app.settle("the food list to close") { app.tagged("screen_food_picker") == null }
            return chip.removePrefix("chip_food_lib_")
        }
        val picked = listOf(pick(0), pick(1))
        // The library picks are expected last on the record, in the order they were picked.
        assertEquals(picked, app.saveAndRead<FoodRecordData>("food").foods.takeLast(2))
    }

    @Test
    fun bathKeepsThePickedTag() = openForm("bath").use { app ->
        app.tap("chip_bath_0")
        // Chip 0 saves the first bath preset as the only tag.
        assertEquals(listOf(BATH_PRESETS[0]), app.saveAndRead<BathRecordData>("bath").tags)
    }

    @Test
    fun jaundiceKeepsTheFilledSite() = openForm("jaundice").use { app ->
        app.tap("field_jaundice_value")
        app.enter("field_jaundice_value", "8.5")
        val data = app.saveAndRead<JaundiceRecordData>("jaundice")
        // Defaults: method "skin" and unit mg/dL, with the typed value going to the first site.
        assertEquals(listOf("skin", "mg/dL"), listOf(data.method, data.unit))
        // The default site is stored under the given literal with the value 8.5.
        assertEquals(listOf(JaundiceSite("额头", 8.5)), data.sites)
    }

    @Test
    fun jaundiceInMicromolesKeepsTheWholeNumberTypedKeyByKey() = openForm("jaundice").use { app ->
        app.tap("chip_jaundice_umol")
        app.tap("field_jaundice_value")
        // Typed key by key, "20.7" is expected to be saved as 20.0: the fraction is not kept in
        // this unit.
        app.typeKeys("field_jaundice_value", "20.7")
        // Moves to the next site by its label, then types 15 there.
        app.clickText("Chest", exact = true)
        app.tap("field_jaundice_value")
        app.typeKeys("field_jaundice_value", "15")
        val data = app.saveAndRead<JaundiceRecordData>("jaundice")
        // Both sites are kept, each under its stored name.
        assertEquals(listOf(JaundiceSite("额头", 20.0), JaundiceSite("胸口", 15.0)), data.sites)
    }

    /** On a tall screen: the saved bath's row, opened again from home, sits below home's cards and tip. */
    @Test @Config(qualifiers = "w400dp-h1600dp")
    fun photoMeetsTheWallForAFreeUserAndAMemberAttachesChangesAndRemovesIt() = openForm("bath").use { app ->
        app.tap("action_photo_add")
        // A free user who taps add photo lands on the membership page instead of the picker.
        app.settle("the membership page") { app.tagged("screen_membership") != null }
        // Back returns to the form.
        app.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Photos are a membership feature; nothing here sells it, so the test grants it.
        runBlocking { MembershipStore.setMember(app(), baby.ownerUserId, true) }
        // Waits for the add button to show again with no member badge, which shows the membership
        // has taken effect.
        app.settle("the form without the member badge") { app.tagged("action_photo_add") != null && "Member" !in app.texts() }
        val first = photo("first.png", 30)
        // The two widths give the files different bytes, so the saved photo can be told apart from
        // the first.
        val second = photo("second.png", 40)
        app.pickPhoto("action_photo_add", first)
        // Back with the new photo unsaved asks before discarding it.
        app.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        app.settle("the leave dialog") { app().getString(R.string.form_leave_title) in app.texts() }
        // Dismiss keeps the form open with the first photo still on it.
        app.tap("action_dialog_dismiss")
        // Replaces the unsaved first photo with the second before saving.
        app.pickPhoto("action_photo_replace", second)
        app.tap("chip_bath_0")
        app.saveAndRead<BathRecordData>("bath")
        val saved = bathTrace()
        // The saved file must hold the second photo's bytes.
        assertTrue(saved.photoPath, File(saved.photoPath).readBytes().contentEquals(second.readBytes()))
        // Opens the saved bath again from home by its row tag.
        app.click("item_trace_${saved.id}")
        app.tap("action_photo_remove")
        app.tap("btn_save_draft")
        app.settle("the form to close after saving") { app.tagged("btn_save_draft") == null }
        // Removing the photo and saving stores an empty path.
        assertEquals("", bathTrace().photoPath)
    }

    @Test
    fun firstKeepsThePickedMilestone() = openForm("first").use { app ->
        app.tap("chip_first_1")
        // Chip 1 is expected to save FirstPresets.KEYS[1].
        assertEquals(com.cyvador.bubbook.data.traces.FirstPresets.KEYS[1], app.saveAndRead<FirstRecordData>("first").event)
    }

    /** Opens [type]'s form through the record route, as a widget's or notification's record intent does. */
    private fun openForm(type: String) = AppDriver(WidgetLaunch.recordIntent(app(), type, baby.id.toString()))

    /** Lets a live timer count a little more than a second of wall time (timers read the system clock). */
    private fun AppDriver.letTimerRun() {
        // Timers read the system clock, so the wait is measured with the same clock.
        val from = System.currentTimeMillis()
        // 1,300 ms clears one whole second with margin, which the timer tests rely on when they
        // expect at least 1 s.
        settle("the timer to run") { System.currentTimeMillis() - from >= 1_300 }
    }

    /** Taps a stepper's value and types [amount] into the number dialog it opens. */
    private fun AppDriver.typeAmount(valueTag: String, amount: String) {
        // The value opens a number dialog; the entered amount replaces the current value, and
        // confirm closes the dialog.
        tap(valueTag)
        enter("field_number_input", amount)
        tap("action_number_input_confirm")
        settle("the number dialog to close") { tagged("field_number_input") == null }
    }

    /** Types [keys] into the field one key at a time, each appended to what the field shows, as a keyboard does, then Done. */
    private fun AppDriver.typeKeys(tag: String, keys: String) {
        // Before each key, waits until the field exposes editable text, because the next line
        // reads it.
        keys.forEach { key ->
            settle(tag) { tagged(tag)?.config?.getOrNull(SemanticsProperties.EditableText) != null }
            // enter replaces the field's text, so the key is appended to what the field shows now,
            // which the field may have rewritten after the last key.
            enter(tag, tagged(tag)!!.config[SemanticsProperties.EditableText].text + key)
        }
        // Invokes the field's IME action, as pressing Done would, then draws a frame.
        tagged(tag)!!.config[SemanticsActions.OnImeAction].action!!.invoke()
        frame()
    }

    /** A [width] x 20 PNG in the cache, as the photo picker would hand one over. */
    private fun photo(name: String, width: Int) = File(app().cacheDir, name).apply {
        // A blank ARGB bitmap; PNG is lossless, so the quality value of 100 has no effect.
        outputStream().use { Bitmap.createBitmap(width, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Taps [tag] and answers the photo picker it starts with [photo], as the system picker does. */
    private fun AppDriver.pickPhoto(tag: String, photo: File) {
        tap(tag)
        scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            // Robolectric records the picker launch; answering it with RESULT_OK and the file's
            // URI is how the system picker replies.
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        }
        // The thumbnail appears once the picked photo has been taken in.
        settle("the picked photo shown") { tagged("field_photo_thumb") != null }
    }

    /**
     * Reads the first emission of the bath flow; single fails unless the baby has exactly one
     * bath.
     */
    private fun bathTrace() = runBlocking { TraceRepository(app()).observeByType(baby.id, "bath").first().single() }

    /** Saves the open form, waits until it has closed, and decodes the baby's saved record of [type]. */
    private inline fun <reified T : RecordData> AppDriver.saveAndRead(type: String): T {
        tap("btn_save_draft")
        // The save button disappearing marks the form as closed after the save.
        settle("the form to close after saving") { tagged("btn_save_draft") == null }
        // Trashed rows are skipped, and exactly one live trace of the type must exist.
        val trace = runBlocking { TraceRepository(app()).observeByType(baby.id, type).first().single { it.trashedAt == null } }
        // T is reified, so the cast is checked and a record of another type throws
        // ClassCastException.
        return RecordDataCodec.decodeExternal(trace) as T
    }

    companion object {
        /**
         * Installs standInForApp once before any test in the class; leave removes it after the
         * last test.
         */
        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        @AfterClass @JvmStatic fun leave() = leaveStandIn()
    }
}
