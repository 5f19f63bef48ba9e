package com.cyvador.bubbook.ui.pocket

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.pack.PackRepository
import com.cyvador.bubbook.data.traces.DiaryRecordData
import com.cyvador.bubbook.data.traces.FirstRecordData
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.data.traces.TraceRepository
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.standInForApp
import com.cyvador.bubbook.ui.AppDriver
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The pocket tab of MainActivity and the pages its rows open: packs, a pack, firsts, diaries. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class PocketTabTest {
    private var ui: AppDriver? = null
    private lateinit var baby: BabyEntity

    @Before fun addTheBaby() {
        baby = addBaby()
    }

    @After fun stopApp() = leaveApp(ui)

    private fun openPocket(): AppDriver = AppDriver().also {
        ui = it
        it.tap("tab_pocket")
    }

    @Test
    fun pocketRowsOpenTheirPages() {
        val ui = openPocket()
        listOf("checklist", "packs", "inventory", "vaccine", "foods", "firsts", "diaries").forEach {
            ui.show("action_pocket_$it")
        }
        ui.tap("action_pocket_inventory")
        ui.show("screen_inventory")
    }

    @Test
    fun packsListAddsAPack() {
        val ui = openPocket()
        ui.tap("action_pocket_packs")
        ui.enter("field_packs_draft", "Grandma's")
        ui.tap("action_packs_add")
        val pack = ui.awaitValue { db.packDao().getByBaby(baby.id).firstOrNull { it.name == "Grandma's" } }
        ui.show("item_pack_list_${pack.id}")
    }

    @Test
    fun packChecksAnItemAndUndoesTheClear() {
        val ui = openPocket()
        ui.tap("action_pocket_packs")
        // PocketViewModel seeds the preset packs (without items) for the baby.
        val pack = ui.awaitValue { db.packDao().getByBaby(baby.id).firstOrNull() }
        val itemId = runBlocking { PackRepository(app).addItem(pack.id, "Wipes") }
        ui.tap("item_pack_list_${pack.id}")
        // A tap within 400 ms of the last drag (uptime 0 here, as the test clock starts near 0) is ignored.
        ui.idle(500)
        ui.tap("action_pack_toggle_$itemId")
        ui.awaitValue { db.packDao().getItemById(itemId)!!.takeIf { it.checked } }
        // The clear takes the checked items from the list on screen.
        ui.await("the item shown checked") { ui.settle(); ui.show("action_pack_toggle_$itemId").config.getOrNull(SemanticsProperties.ToggleableState) == ToggleableState.On }
        ui.tap("action_pack_clear")
        ui.awaitValue { db.packDao().getItemById(itemId)!!.takeIf { !it.checked } }
        ui.tap("action_pack_undo_clear")
        ui.awaitValue { db.packDao().getItemById(itemId)!!.takeIf { it.checked } }
        assertFalse(runBlocking { db.packDao().getItemById(itemId) }!!.deleted)
    }

    @Test
    fun firstsListOpensTheFirstRecord() {
        val now = System.currentTimeMillis()
        val first = TraceEntity(UUID.randomUUID(), baby.id, "first", now, "", "", "")
        runBlocking { TraceRepository(app).save(first, FirstRecordData("Rolled over", now), isNew = true) }
        val ui = openPocket()
        ui.tap("action_pocket_firsts")
        ui.tap("row_first_${first.id}")
        ui.show("action_record_delete")
    }

    @Test
    fun diaryListShowsTheDayAndWritesANewDiary() {
        val day = LocalDate.now().toString()
        val diary = DiaryRecordData(day, "At the park", time = System.currentTimeMillis()).normalized()
        val trace = TraceEntity(UUID.randomUUID(), baby.id, "diary", diary.time, "", "", "")
        runBlocking { TraceRepository(app).save(trace, diary, isNew = true) }
        val ui = openPocket()
        ui.tap("action_pocket_diaries")
        ui.show("row_diary_$day")
        ui.tap("action_diaries_write")
        ui.show("screen_record_diary")
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        @AfterClass @JvmStatic fun leave() = leaveStandIn()
    }
}
