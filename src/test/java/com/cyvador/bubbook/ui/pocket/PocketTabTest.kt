package com.cyvador.bubbook.ui.pocket

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.cyvador.bubbook.MainActivity
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.traces.DiaryRecordData
import com.cyvador.bubbook.data.traces.FirstRecordData
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.data.traces.TraceRepository
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.standInForApp
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Ignore
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The pocket tab of MainActivity and the pages its rows open: packs, a pack, firsts, diaries. */
@Ignore("Passes as the first app test of a JVM only: later tests in the same JVM do not see the baby they add (process-wide state outlives Robolectric's per-test Application); see the t11 report")
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class PocketTabTest {
    @get:Rule val rule = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null
    private lateinit var baby: BabyEntity

    @Before fun openPocket() {
        baby = addBaby()
        scenario = launchApp()
        rule.tap("tab_pocket")
    }

    @After fun stopApp() = leaveApp(scenario)

    @Test
    fun pocketRowsOpenTheirPages() {
        listOf("checklist", "packs", "inventory", "vaccine", "foods", "firsts", "diaries").forEach {
            rule.waitForTag("action_pocket_$it")
        }
        rule.tap("action_pocket_inventory")
        rule.waitForTag("screen_inventory")
    }

    @Test
    fun packChecksAnItemAndUndoesTheClear() {
        rule.tap("action_pocket_packs")
        // PocketViewModel seeds the preset packs for the baby.
        val pack = rule.awaitValue { db.packDao().getByBaby(baby.id).firstOrNull() }
        rule.tap("item_pack_list_${pack.id}")
        rule.waitForTag("screen_pack")
        val item = runBlocking { db.packDao().getActiveItemsByPack(pack.id) }.first()
        rule.tap("action_pack_toggle_${item.id}")
        rule.waitUntil(15_000) { runBlocking { db.packDao().getItemById(item.id) }!!.checked }
        rule.tap("action_pack_clear")
        rule.waitUntil(15_000) { !runBlocking { db.packDao().getItemById(item.id) }!!.checked }
        rule.tap("action_pack_undo_clear")
        rule.waitUntil(15_000) { runBlocking { db.packDao().getItemById(item.id) }!!.checked }
        assertFalse(runBlocking { db.packDao().getItemById(item.id) }!!.deleted)
    }

    @Test
    fun firstsListOpensTheFirstRecord() {
        val now = System.currentTimeMillis()
        val first = TraceEntity(UUID.randomUUID(), baby.id, "first", now, "", "", "")
        runBlocking { TraceRepository(app).save(first, FirstRecordData("Rolled over", now), isNew = true) }
        rule.tap("action_pocket_firsts")
        rule.tap("row_first_${first.id}")
        rule.waitForTag("action_record_save")
    }

    @Test
    fun diaryListShowsTheDayAndWritesANewDiary() {
        val day = LocalDate.now().toString()
        val diary = DiaryRecordData(day, "At the park", time = System.currentTimeMillis()).normalized()
        val trace = TraceEntity(UUID.randomUUID(), baby.id, "diary", diary.time, "", "", "")
        runBlocking { TraceRepository(app).save(trace, diary, isNew = true) }
        rule.tap("action_pocket_diaries")
        rule.waitForTag("row_diary_$day")
        rule.tap("action_diaries_write")
        rule.waitForTag("screen_record_diary")
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        @AfterClass @JvmStatic fun leave() = leaveStandIn()
    }
}
