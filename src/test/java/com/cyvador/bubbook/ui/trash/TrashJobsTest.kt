/*
 * Trashes a seeded bottle record through TraceRepository, then opens Settings and the trash list
 * in the UI and taps that record's restore button. It waits until getTrace finds the record again.
 * StatsJobsTest.seedBabyWithRecords supplies the baby and the records. stopApp clears the
 * singletons and every table after each test.
 */
package com.cyvador.bubbook.ui.trash

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.reminders.resetAppSingletons
import com.cyvador.bubbook.data.traces.TraceRepository
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.standInForApp
import com.cyvador.bubbook.ui.AppDriver
import com.cyvador.bubbook.ui.custom.tapEnabled
import com.cyvador.bubbook.ui.stats.StatsJobsTest
import com.cyvador.bubbook.ui.stats.tap
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The trash: a trashed record is listed from Settings and restored. */
@RunWith(RobolectricTestRunner::class)
class TrashJobsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After fun stopApp() {
        resetAppSingletons()
        // clearAllTables runs on a new thread that is joined, since Room refuses it on the main
        // thread.
        kotlin.concurrent.thread { BabyDatabase.getDatabase(context).clearAllTables() }.join()
    }

    @Test
    fun trashedRecordIsRestoredFromSettings() {
        val (_, bottle) = StatsJobsTest.seedBabyWithRecords(context)
        val traces = TraceRepository(context)
        // trash takes the record's updatedAt along with its id.
        runBlocking { traces.trash(bottle.id, bottle.updatedAt) }
        AppDriver().use { app ->
            app.tap("action_home_settings")
            app.tapEnabled("action_open_trash")
            app.tap("action_trash_restore_${bottle.id}")
            // Restoring succeeds once getTrace returns the record again.
            app.await("restored") { runBlocking { traces.getTrace(bottle.id) } != null }
        }
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        @AfterClass @JvmStatic fun leave() = leaveStandIn()
    }
}
