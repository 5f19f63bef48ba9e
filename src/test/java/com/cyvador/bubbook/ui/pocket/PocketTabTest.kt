/*
 * Tests the pocket tab and the pages its rows open, on top of the baby that AppWithBabyTest saves
 * before each launch. openPocket launches the app and taps the tab. Each test then taps tagged
 * nodes and either waits for the next page's tag or polls Room with awaitValue until the tap's
 * effect is stored. Records that a list should show are saved through TraceRepository before
 * launch.
 */
package com.cyvador.bubbook.ui.pocket

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import com.cyvador.bubbook.data.pack.PackRepository
import com.cyvador.bubbook.data.traces.DiaryRecordData
import com.cyvador.bubbook.data.traces.FirstRecordData
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.data.traces.TraceRepository
import com.cyvador.bubbook.ui.AppDriver
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The pocket tab of MainActivity and the pages its rows open: packs, a pack, firsts, diaries. */
@RunWith(RobolectricTestRunner::class)
class PocketTabTest : AppWithBabyTest() {
    private fun openPocket(): AppDriver = launch().also { it.click("tab_pocket") }

    @Test
    fun pocketRowsOpenTheirPages() {
        val ui = openPocket()
        // All seven rows must be present before one of them is used.
        listOf("checklist", "packs", "inventory", "vaccine", "foods", "firsts", "diaries").forEach {
            ui.awaitTag("action_pocket_$it")
        }
        ui.click("action_pocket_inventory")
        ui.awaitTag("screen_inventory")
    }

    @Test
    fun packsListAddsAPack() {
        val ui = openPocket()
        ui.click("action_pocket_packs")
        ui.type("field_packs_draft", "Grandma's")
        ui.click("action_packs_add")
        // Polls until a pack with the typed name exists for the baby, then finds its row by that
        // pack's id.
        val pack = ui.awaitValue { db.packDao().getByBaby(baby.id).firstOrNull { it.name == "Grandma's" } }
        ui.awaitTag("item_pack_list_${pack.id}")
    }

    @Test
    fun packChecksAnItemAndUndoesTheClear() {
        val ui = openPocket()
        ui.click("action_pocket_packs")
        // PocketViewModel seeds the preset packs (without items) for the baby.
        val pack = ui.awaitValue { db.packDao().getByBaby(baby.id).firstOrNull() }
        // The item is added straight through the repository once a pack exists; its id is what the
        // toggle tag carries.
        val itemId = runBlocking { PackRepository(app).addItem(pack.id, "Wipes") }
        ui.click("item_pack_list_${pack.id}")
        // A tap within 400 ms of the last drag (uptime 0 here, as the test clock starts near 0) is ignored.
        ui.idle(500)
        ui.click("action_pack_toggle_$itemId")
        ui.awaitValue { db.packDao().getItemById(itemId)!!.takeIf { it.checked } }
        // The clear takes the checked items from the list on screen.
        ui.await("the item shown checked") { ui.awaitTag("action_pack_toggle_$itemId").config.getOrNull(SemanticsProperties.ToggleableState) == ToggleableState.On }
        ui.click("action_pack_clear")
        // Clearing unchecks the item, and undo puts the check back.
        ui.awaitValue { db.packDao().getItemById(itemId)!!.takeIf { !it.checked } }
        ui.click("action_pack_undo_clear")
        ui.awaitValue { db.packDao().getItemById(itemId)!!.takeIf { it.checked } }
        // After the clear and its undo, the item must still not be deleted.
        assertFalse(runBlocking { db.packDao().getItemById(itemId) }!!.deleted)
    }

    @Test
    fun firstsListOpensTheFirstRecord() {
        val now = System.currentTimeMillis()
        val first = TraceEntity(UUID.randomUUID(), baby.id, "first", now, "", "", "")
        // Saved before launch, so the firsts list already holds it when it opens.
        runBlocking { TraceRepository(app).save(first, FirstRecordData("Rolled over", now), isNew = true) }
        val ui = openPocket()
        ui.click("action_pocket_firsts")
        ui.click("row_first_${first.id}")
        ui.awaitTag("action_record_delete")
    }

    @Test
    fun diaryListShowsTheDayAndWritesANewDiary() {
        val day = LocalDate.now().toString()
        // normalized() runs before the save, and the trace's time is taken from the normalized
        // diary.
        val diary = DiaryRecordData(day, "At the park", time = System.currentTimeMillis()).normalized()
        val trace = TraceEntity(UUID.randomUUID(), baby.id, "diary", diary.time, "", "", "")
        runBlocking { TraceRepository(app).save(trace, diary, isNew = true) }
        val ui = openPocket()
        ui.click("action_pocket_diaries")
        // Diary rows are tagged by day, using LocalDate's ISO string.
        ui.awaitTag("row_diary_$day")
        ui.click("action_diaries_write")
        ui.awaitTag("screen_record_diary")
    }
}
