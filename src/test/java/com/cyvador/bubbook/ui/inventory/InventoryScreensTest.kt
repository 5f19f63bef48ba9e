/*
 * Tests the inventory screen reached from the pocket tab, with AppWithBabyTest saving the default
 * baby before each launch. Most tests click through tagged nodes and then poll Room with
 * awaitValue until the expected row appears, so each UI step is checked by what it stored. Others
 * seed rows through HouseholdSupplyRepository or MilkInventoryRepository first and check how the
 * screen shows them. The formula alarm test drives FormulaExpiryScheduler and
 * FormulaExpiryReceiver directly against Robolectric's shadow alarm and notification managers. The
 * last test checks that saving a bottle lowers the milk lot it names.
 */
package com.cyvador.bubbook.ui.inventory

import android.app.AlarmManager
import android.app.NotificationManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.cyvador.bubbook.data.datastore.DiaperPackStore
import com.cyvador.bubbook.data.inventory.FormulaExpiryReceiver
import com.cyvador.bubbook.data.inventory.FormulaExpiryScheduler
import com.cyvador.bubbook.data.inventory.HouseholdSupplyRepository
import com.cyvador.bubbook.data.inventory.MilkInventoryRepository
import com.cyvador.bubbook.data.reminders.awaitTrue
import com.cyvador.bubbook.data.traces.BottleRecordData
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.data.traces.TraceRepository
import com.cyvador.bubbook.ui.pocket.AppWithBabyTest
import com.cyvador.bubbook.ui.pocket.app
import com.cyvador.bubbook.ui.pocket.awaitValue
import com.cyvador.bubbook.ui.pocket.db
import com.cyvador.bubbook.ui.AppDriver
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** The inventory route from the pocket tab: overview, milk lots, supply items; the formula alarm; deductions. */
@RunWith(RobolectricTestRunner::class)
class InventoryScreensTest : AppWithBabyTest() {
    private fun openInventory(): AppDriver = launchTo("tab_pocket", "action_pocket_inventory", shown = "screen_inventory")

    /** Opens the add form of inventory tab [tab] and types the item's [name]. */
    private fun openSupplyForm(tab: Int, name: String): AppDriver = openInventory().also {
        // [tab] is the index in the action_inventory_tab_N tags; the tests below use tab 2 for the
        // formula form and tab 3 for items saved with usedIn "manual".
        it.click("action_inventory_tab_$tab")
        it.click("action_inventory_add")
        it.type("field_supply_name", name)
    }

    @Test
    fun overviewSeedsAndListsTheDefaultDiaperRow() {
        // On the baby, the overview seeds the default diaper and formula rows.
        val ui = openInventory()
        // Polls the supply table until the owner has a row with usedIn "diaper"; nothing in the
        // test adds one before the screen opens.
        val diaper = ui.awaitValue { db.householdSupplyDao().getByOwner(baby.ownerUserId).firstOrNull { it.usedIn == "diaper" } }
        ui.awaitTag("text_inventory_hero_bags")
        ui.click("action_inventory_tab_1")
        // The supply list tags each row with its id, so the seeded row is found by that tag.
        ui.awaitTag("item_supply_${diaper.id}")
    }

    @Test
    fun milkLotIsAddedWithItsExpiryThenDiscarded() {
        val ui = openInventory()
        ui.click("action_inventory_add")
        // Picks the 120 ml preset, so the saved lot starts with remainingMl 120.
        ui.click("action_inventory_ml_120")
        ui.click("action_inventory_lot_save")
        val lot = ui.awaitValue { db.milkInventoryDao().getByBaby(baby.id).firstOrNull() }
        assertEquals(120, lot.remainingMl)
        // Only the order of the two times is checked here; the fridge-days test pins the exact
        // gap.
        assertTrue(lot.expiresAt > lot.storedAt)
        ui.click("item_inventory_lot_${lot.id}")
        ui.click("action_inventory_lot_discard")
        ui.click("action_dialog_confirm")
        // getById must still find the lot after the discard, so the row is expected to stay with
        // status "discarded" rather than disappear.
        ui.awaitValue { db.milkInventoryDao().getById(lot.id)!!.takeIf { it.status == "discarded" } }
    }

    @Test
    fun fridgeDaysSetOnTheOverviewTimeANewFridgeLot() {
        val ui = openInventory()
        ui.click("action_inventory_fridge_ttl")
        // The day count is entered through the shared number dialog.
        ui.type("field_number_input", "6")
        ui.click("action_number_input_confirm")
        // Waits until the baby row holds fridgeTtlDays 6 before adding a lot, so the lot is
        // created after the setting is stored.
        ui.awaitValue { db.babyDao().getByIdRaw(baby.id)?.takeIf { it.fridgeTtlDays == 6 } }
        ui.click("action_inventory_add")
        ui.click("action_inventory_ml_120")
        ui.click("action_inventory_lot_save")
        val lot = ui.awaitValue { db.milkInventoryDao().getByBaby(baby.id).firstOrNull() }
        // 6 × 24 × 60 × 60 × 1000 = 518,400,000 ms, so the lot must be in the fridge and expire
        // exactly six days after it was stored.
        assertEquals("fridge" to 6 * 24 * 60 * 60 * 1000L, lot.location to lot.expiresAt - lot.storedAt)
    }

    @Test
    fun diaperRowsCountTheirApproximatePacks() {
        val repo = HouseholdSupplyRepository(app)
        // Each pair is pieces and pieces per pack: 84 / 42 = 2 and 30 / 20 = 1.5, the counts the
        // two rows should read.
        val items = listOf(84.0 to 42, 30.0 to 20).map { (pieces, perPack) ->
            runBlocking {
                // addItem stores the pieces, and DiaperPackStore keeps the pack size under the new
                // item's id.
                repo.addItem(baby.ownerUserId, "Pampers", "diaper", "piece", pieces, null, null, "", size = "M")
                    .also { DiaperPackStore.setPiecesPerPack(app, it.id, perPack) }
            }
        }
        val ui = openInventory()
        ui.click("action_inventory_tab_1")
        // zip pairs each expected text with its item, in the order the items were added.
        listOf("About 2 packs", "About 1.5 packs").zip(items).forEach { (packs, item) ->
            ui.await(packs) { ui.textsIn("item_supply_${item.id}").any { packs in it } }
        }
    }

    @Test
    fun otherSupplyItemIsAddedThenDeleted() {
        val ui = openSupplyForm(tab = 3, name = "Wipes")
        ui.click("action_supply_save")
        // An item saved from tab 3 is expected to carry usedIn "manual".
        val item = ui.awaitValue { db.householdSupplyDao().getByOwner(baby.ownerUserId).firstOrNull { it.name == "Wipes" } }
        assertEquals("manual", item.usedIn)
        ui.click("item_supply_${item.id}")
        ui.click("action_supply_delete")
        ui.click("action_dialog_confirm")
        // Delete keeps the row and sets deleted, so getById still finds it.
        ui.awaitValue { db.householdSupplyDao().getById(item.id)!!.takeIf { it.deleted } }
    }

    @Test
    fun formulaTabOpensOneCanOfABatchAndShowsEachOpenedCansDates() {
        runBlocking {
            val repo = HouseholdSupplyRepository(app)
            // Two unopened Aptamil cans; the Nan can was opened 10 days ago with a 20-day open
            // shelf life, so its use-by date is 10 days from today.
            repo.addFormulaCans(baby.ownerUserId, 2, 800, "Aptamil")
            repo.addFormulaCans(baby.ownerUserId, 1, 800, "Nan", openedOn = LocalDate.now().minusDays(10).toString(), openShelfDays = 20)
        }
        val ui = openInventory()
        ui.click("action_inventory_tab_2")
        // One tap opens exactly one of the two Aptamil cans; the assertion below expects a single
        // opened date, today's.
        ui.click("action_formula_open_can")
        ui.awaitTag("toast_inventory")
        // After the tap, both the Nan can and the newly opened Aptamil can have openedOn set.
        val opened = runBlocking { db.householdSupplyDao().getByOwner(baby.ownerUserId) }.filter { it.openedOn != null }
        assertEquals(listOf(LocalDate.now().toString()), opened.filter { it.name == "Aptamil" }.map { it.openedOn })
        // Each opened can's row reads its own opened date and use-by date.
        opened.forEach { can ->
            val useBy = LocalDate.parse(can.openedOn).plusDays(can.openShelfDays!!.toLong())
            // monthValue and dayOfMonth are plain ints, so the expected text has no leading zeros;
            // the use-by date is openedOn plus openShelfDays.
            val dates = listOf("Opened on ${can.openedOn}", "Expires ${useBy.monthValue}/${useBy.dayOfMonth}")
            ui.await("$dates on ${can.name}") { ui.textsIn("note_formula_opened_${can.id}").any { note -> dates.all { it in note } } }
        }
    }

    @Test
    fun formulaFormAddsACanAndOffersItsSizeNextTime() {
        val ui = openSupplyForm(tab = 2, name = "Aptamil")
        // 900 is typed as the amount per can, and the saved row is expected to hold remainingQty
        // 900.0.
        ui.type("field_formula_init_per_can", "900")
        ui.click("action_supply_save")
        ui.awaitValue { db.householdSupplyDao().getByOwner(baby.ownerUserId).firstOrNull { it.name == "Aptamil" && it.remainingQty == 900.0 } }
        // Waits for the form to close so the next add opens a fresh form.
        ui.await("the form to close") { ui.tagged("field_supply_name") == null }
        ui.click("action_inventory_add")
        // The fresh form's field is expected to be prefilled with the last can size, "900".
        ui.await("the last can size") { ui.tagged("field_formula_init_per_can")?.config?.getOrNull(SemanticsProperties.EditableText)?.text == "900" }
    }

    @Test
    fun pumpFormStoresItsMilkWhereChosenAndOffersThatPlaceNextTime() {
        // Starts on home, where the pump form is opened from the + button.
        val ui = launch()
        fun pump(ml: Int, location: String?): String {
            ui.click("fab_add")
            ui.click("action_add_type_pump")
            ui.click("field_pump_left_ml") // the amount turns into a text field
            ui.type("field_pump_left_ml", ml.toString())
            // With null, no location is tapped and the form keeps whatever it offers.
            location?.let { ui.click("action_pump_location_$it") }
            ui.click("btn_save_draft")
            // Each call pumps a different amount, so amountMl picks out the lot from this call.
            val lot = ui.awaitValue { db.milkInventoryDao().getByBaby(baby.id).firstOrNull { it.amountMl == ml } }
            ui.await("the form to close") { ui.tagged("field_pump_left_ml") == null }
            return lot.location
        }
        assertEquals("freezer", pump(80, "freezer"))
        // The second pump chooses no location yet lands in the freezer, the place chosen the time
        // before.
        assertEquals("freezer", pump(60, null))
    }

    @Test
    fun formulaCanExpiringTodayArmsAnAlarmThatPostsItsNotification() {
        // Makes the shadow AlarmManager report exact alarms as allowed.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val today = LocalDate.now().toString()
        val can = runBlocking {
            // unopenedExpiry is today, so the can is due now; addFormulaCans with a count of 1
            // returns a single can.
            HouseholdSupplyRepository(app).addFormulaCans(baby.ownerUserId, 1, 800, "Aptamil", unopenedExpiry = today)
        }.single()
        // Rescheduling is what arms the alarm, which the test then looks up in the shadow
        // AlarmManager.
        runBlocking { FormulaExpiryScheduler.get(app).rescheduleAllNow() }
        // single picks the one alarm whose PendingIntent carries this can's id, and fails if there
        // are none or several.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .single { shadowOf(it.operation).savedIntent.getStringExtra(FormulaExpiryScheduler.EXTRA_ITEM_ID) == can.id.toString() }
        val intent = shadowOf(alarm.operation).savedIntent
        assertEquals(FormulaExpiryReceiver.ACTION, intent.action)
        // The receiver is called directly with the saved intent, as the alarm would deliver it.
        FormulaExpiryReceiver().onReceive(app, intent)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The notification is tagged "formula:" plus the can id; awaitTrue polls until it is
        // posted.
        awaitTrue(what = "the formula notification") { notifications.activeNotifications.any { it.tag == "formula:${can.id}" } }
    }

    @Test
    fun bottleRecordDeductsItsMilkLot() {
        val now = System.currentTimeMillis()
        // A 120 ml fridge lot stored now.
        val lot = runBlocking { MilkInventoryRepository(app).addLot(baby.id, 120, "fridge", now, "") }
        // The bottle names the lot by id and uses 90 ml, so 120 − 90 = 30 ml should remain.
        val bottle = BottleRecordData("母乳袋", 90, now, now, lotId = lot.id.toString())
        // The lot shrinks as a result of this save (isNew = true); the trace row's own data string
        // is left empty.
        runBlocking { TraceRepository(app).save(TraceEntity(UUID.randomUUID(), baby.id, "bottle", now, "", "", ""), bottle, isNew = true) }
        assertEquals(30, runBlocking { db.milkInventoryDao().getById(lot.id) }!!.remainingMl)
    }
}
