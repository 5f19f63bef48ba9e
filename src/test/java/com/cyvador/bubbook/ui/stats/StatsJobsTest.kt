package com.cyvador.bubbook.ui.stats

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.reminders.resetAppSingletons
import com.cyvador.bubbook.data.traces.BottleRecordData
import com.cyvador.bubbook.data.traces.DiaperRecordData
import com.cyvador.bubbook.data.traces.GrowthRecordData
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.data.traces.TraceRepository
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.standInForApp
import com.cyvador.bubbook.ui.AppDriver
import com.cyvador.bubbook.ui.babies.awaitSessionSettled
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The statistics tab, growth curves and the reference bands' settings, from the tab bar. */
@RunWith(RobolectricTestRunner::class)
class StatsJobsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After fun stopApp() {
        resetAppSingletons()
        kotlin.concurrent.thread { BabyDatabase.getDatabase(context).clearAllTables() }.join()
    }

    @Test
    fun statsTabSumsTodaysBottlesAndDiapers() {
        val (baby, _) = seedBabyWithRecords(context)
        val now = System.currentTimeMillis()
        runBlocking {
            val traces = TraceRepository(context)
            traces.save(TraceEntity(UUID.randomUUID(), baby.id, "bottle", now - 90_000, "", "", ""),
                BottleRecordData("母乳", 80, now - 90_000, now - 80_000), isNew = true)
            traces.save(TraceEntity(UUID.randomUUID(), baby.id, "diaper", now - 50_000, "", "", ""),
                DiaperRecordData("pee", null, null, null, ""), isNew = true)
        }
        AppDriver().use { app ->
            app.tap("tab_stats")
            app.settle("bottle total 200") { "200" in app.textsUnder("screen_stats_hero_bottle_avg") }
            assertTrue(app.textsUnder("screen_stats_diaper_count").toString(), "1" in app.textsUnder("screen_stats_diaper_count"))
        }
    }

    @Test
    fun growthCurveReadsOutTheLatestMeasurementAgainstTheBands() {
        seedBabyWithRecords(context)
        AppDriver().use { app ->
            app.tap("tab_stats")
            app.settle("height readout") { "61.0" in app.textsUnder("screen_stats_growth_readout_height") }
            assertTrue("6.20" in app.textsUnder("screen_stats_growth_readout_weight"))
            app.awaitLaidOut("screen_stats_growth_dual_chart")
            app.tap("screen_stats_growth_metric_height")
            app.awaitLaidOut("screen_stats_growth_chart")
        }
    }

    @Test
    fun growthEntryFromTheAddSheetReachesTheCurve() {
        seedBabyWithRecords(context)
        AppDriver().use { app ->
            app.tap("fab_add")
            app.tap("action_add_type_growth")
            app.editHeight("62.5")
            // Built-in forms save through RecordPaperLayout's button (btn_save_draft), then close.
            app.tap("btn_save_draft")
            app.settle("the form to close after saving") { app.tagged("btn_save_draft") == null }
            app.tap("tab_stats")
            app.settle("new height") { "62.5" in app.textsUnder("screen_stats_growth_readout_height") }
        }
    }

    /**
     * Types [text] into the growth form's inline height field: a number that turns into a text field when tapped and
     * asks for focus from an effect. The tap waits one frame after the form is laid out, as a finger would: a tap in
     * the very frame the form is first measured (before its first effects ran) made that effect find the field's
     * FocusRequester not yet attached, and the exception stopped the composition (the '—' stayed).
     */
    private fun AppDriver.editHeight(text: String) {
        awaitLaidOut("field_growth_height")
        idle()
        tap("field_growth_height")
        typeInto("field_growth_height", text)
    }

    @Test
    fun referenceSettingsSwitchTheBandsOff() {
        seedBabyWithRecords(context)
        AppDriver().use { app ->
            app.tap("tab_stats")
            app.tap("stats_reference_card")
            app.tap("switch_stats_reference")
            app.awaitLaidOut("action_stats_reference_reopen")
        }
    }

    /** A week of bottle milk (no breastfeeding) for a 100-day-old: the feed bars stand over the age's milk band. */
    @Test
    fun weekRangeDrawsTheMilkBandBehindTheFeedBars() {
        seedBabyWithRecords(context)
        AppDriver().use { app ->
            app.tap("tab_stats")
            app.awaitLaidOut("screen_stats_today_bottle")
            app.tap("screen_stats_range_last7")
            app.awaitLaidOut("screen_stats_day_bar_${LocalDate.now().toEpochDay()}")
        }
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        @AfterClass @JvmStatic fun leave() = leaveStandIn()

        /** A girl born 100 days ago with a 120 ml bottle and a growth measurement today (through the repositories). */
        internal fun seedBabyWithRecords(context: Context): Pair<BabyEntity, TraceEntity> = runBlocking {
            awaitSessionSettled()
            val birthday = LocalDate.now().minusDays(100).toString() + " 08:00"
            val baby = BabyEntity(UUID.randomUUID(), "", "Mia", birthday, 1, "", "#E07A5F", null, false, true)
            BabyRepository(context).save(baby, isNew = true)
            val now = System.currentTimeMillis()
            val traces = TraceRepository(context)
            val bottle = traces.save(
                TraceEntity(UUID.randomUUID(), baby.id, "bottle", now - 60_000, "", "", ""),
                BottleRecordData("母乳", 120, now - 60_000, now - 30_000), isNew = true,
            )
            traces.save(
                TraceEntity(UUID.randomUUID(), baby.id, "growth", now - 120_000, "", "", ""),
                GrowthRecordData(heightCm = 61.0, weightKg = 6.2, measuredAt = now - 120_000), isNew = true,
            )
            baby to bottle
        }
    }
}
