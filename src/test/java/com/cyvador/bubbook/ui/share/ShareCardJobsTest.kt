package com.cyvador.bubbook.ui.share

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.reminders.resetAppSingletons
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.standInForApp
import com.cyvador.bubbook.ui.AppDriver
import com.cyvador.bubbook.ui.stats.StatsJobsTest
import com.cyvador.bubbook.ui.stats.awaitLaidOut
import com.cyvador.bubbook.ui.stats.settle
import com.cyvador.bubbook.ui.stats.tap
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Ignore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The share poster (map A10): opened from the stats header, a tab switched, and sent through the share sheet. */
@RunWith(RobolectricTestRunner::class)
class ShareCardJobsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After fun stopApp() {
        resetAppSingletons()
        kotlin.concurrent.thread { BabyDatabase.getDatabase(context).clearAllTables() }.join()
    }

    private fun AppDriver.openPoster() {
        tap("tab_stats")
        awaitLaidOut("screen_stats_today_bottle") // the deck is built from the loaded summary
        tap("action_stats_share")
        awaitLaidOut("screen_share_card")
    }

    @Test
    fun posterOpensFromStatsOnTheChosenTab() {
        StatsJobsTest.seedBabyWithRecords(context)
        AppDriver().use { app ->
            app.openPoster()
            app.tap("tab_share_week")
            app.settle("week poster") { app.tagged("share_card_poster") != null && app.texts().any { "–" in it } }
        }
    }

    @Test @Ignore("The PNG is read from the poster's GraphicsLayer after two frames; Robolectric never draws, so the layer holds no picture and the chooser is never started")
    fun posterIsSentAsAPngThroughTheChooser() {
        StatsJobsTest.seedBabyWithRecords(context)
        AppDriver().use { app ->
            app.openPoster()
            app.tap("action_share_send")
            val shadowApp = shadowOf(context as Application)
            app.await("share chooser") { shadowApp.peekNextStartedActivity() != null }
            val chooser = shadowApp.nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            assertEquals("image/png", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        }
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        @AfterClass @JvmStatic fun leave() = leaveStandIn()
    }
}
