package com.cyvador.bubbook.ui.home

import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.datastore.MembershipStore
import com.cyvador.bubbook.data.reminders.app
import com.cyvador.bubbook.data.reminders.resetAppSingletons
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.standInForApp
import com.cyvador.bubbook.ui.AppDriver
import com.cyvador.bubbook.ui.pocket.addBaby
import com.cyvador.bubbook.ui.stats.awaitLaidOut
import com.cyvador.bubbook.ui.stats.settle
import com.cyvador.bubbook.ui.stats.tap
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Home's type filter sheet. On a tall screen, where the filter's hint shows above the fold. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class HomeFilterTest {
    @After fun reset() = resetAppSingletons()

    /** Picks [type] in the filter sheet and closes it. */
    private fun AppDriver.toggleFilter(type: String) {
        tap("action_timeline_filter")
        tap("screen_home_filter_chip_$type")
        tap("action_timeline_filter_done")
    }

    /** The current baby deleted from the list, home (still under it) turns to the other baby; a type picked then filters that baby's list. */
    @Test
    fun aTypePickedAfterTheBabyChangedFiltersTheNewBaby() {
        val mia = addBaby()
        // A second baby is a membership feature; nothing here sells it, so the test grants it.
        runBlocking { MembershipStore.setMember(app(), mia.ownerUserId, true) }
        runBlocking { BabyRepository(app()).save(mia.copy(id = UUID.randomUUID(), nickName = "Ben", isDefault = false), isNew = true) }
        AppDriver().use { app ->
            app.settle("Mia on home") { app.texts().any { "Mia" in it } }
            app.toggleFilter("bottle")
            app.awaitLaidOut("screen_home_filter_hint")
            app.clickText("Mia", exact = true)
            app.tap("action_delete_${mia.id}")
            app.tap("action_dialog_confirm")
            app.settle("Mia deleted") { app.tagged("baby_row_${mia.id}") == null }
            app.tap("action_back")
            app.settle("Ben on home, unfiltered") { app.texts().any { "Ben" in it } && app.tagged("screen_home_filter_hint") == null }
            app.toggleFilter("bottle")
            app.awaitLaidOut("screen_home_filter_hint")
        }
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        @AfterClass @JvmStatic fun leave() = leaveStandIn()
    }
}
