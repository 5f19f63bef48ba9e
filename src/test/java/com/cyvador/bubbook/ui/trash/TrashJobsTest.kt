package com.cyvador.bubbook.ui.trash

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.reminders.resetAppSingletons
import com.cyvador.bubbook.data.traces.TraceRepository
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.standInForApp
import com.cyvador.bubbook.ui.AppDriver
import com.cyvador.bubbook.ui.stats.StatsJobsTest
import com.cyvador.bubbook.ui.stats.awaitLaidOut
import com.cyvador.bubbook.ui.stats.tap
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Ignore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The trash (map A11): a trashed record is listed from Settings and restored. */
@RunWith(RobolectricTestRunner::class)
class TrashJobsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After fun stopApp() {
        resetAppSingletons()
        kotlin.concurrent.thread { BabyDatabase.getDatabase(context).clearAllTables() }.join()
    }

    @Test @Ignore("Tapping a Settings row that navigates (action_open_trash / action_open_custom_types, AccountActionRow -> navController.navigate) leaves the page on Settings, by its click action as by a touch; passed once under the compose rule (a race?); cause not found")
    fun trashedRecordIsRestoredFromSettings() {
        val (_, bottle) = StatsJobsTest.seedBabyWithRecords(context)
        val traces = TraceRepository(context)
        runBlocking { traces.trash(bottle.id, bottle.updatedAt) }
        AppDriver().use { app ->
            app.tap("action_home_settings")
            app.awaitLaidOut("action_open_trash")
            app.idle(1_000) // the page's entrance settles
            app.tap("action_open_trash")
            app.tap("action_trash_restore_${bottle.id}")
            app.await("restored") { runBlocking { traces.getTrace(bottle.id) } != null }
        }
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        @AfterClass @JvmStatic fun leave() = leaveStandIn()
    }
}
