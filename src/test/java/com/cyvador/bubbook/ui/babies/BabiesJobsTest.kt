/*
 * Exercises the babies list, profile editor and join request from home through AppDriver instead
 * of a Compose rule, then checks results directly in BabyRepository. After each test the
 * singletons are reset and the Room tables are emptied, so every test begins with no babies.
 */
package com.cyvador.bubbook.ui.babies

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.reminders.resetAppSingletons
import com.cyvador.bubbook.data.supabase.SupabaseBackend
import com.cyvador.bubbook.stubs.createBaby
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.signInAs
import com.cyvador.bubbook.stubs.standInForApp
import com.cyvador.bubbook.ui.AppDriver
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Babies list and profile, from MainActivity's home (driven without a compose rule: the save pops back after IO). */
@RunWith(RobolectricTestRunner::class)
class BabiesJobsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val repo get() = BabyRepository(context)

    @After fun stopApp() {
        resetAppSingletons()
        // Room refuses clearAllTables on the main thread, hence the worker thread; join makes the
        // wipe finish before the next test starts.
        kotlin.concurrent.thread { BabyDatabase.getDatabase(context).clearAllTables() }.join()
    }

    private fun babies() = runBlocking { repo.getBabies() }

    @Test
    fun createsABabyThenListsEditsAndDeletesIt() {
        // Without a settled session the baby saved below could be filed under a user id left by an
        // earlier test.
        awaitSessionSettled()
        AppDriver().use { app ->
            app.click("action_home_add_baby")
            app.type("field_baby_nickname", "Mia")
            app.click("action_baby_birthday")
            app.click("action_date_picker_confirm")
            app.click("action_baby_save")
            app.awaitTag("action_home_settings")
            // single() fails on zero or several rows; the first baby saved must also be the
            // default.
            val baby = babies().single()
            assertEquals("Mia" to true, baby.nickName to baby.isDefault)

            // Home's header opens the list; the row's edit action opens the saved profile.
            app.clickText("Mia", exact = true)
            app.awaitTag("baby_row_${baby.id}")
            app.click("action_edit_${baby.id}")
            app.awaitTag("action_baby_delete")
            app.click("action_back")

            app.click("action_delete_${baby.id}")
            app.click("action_dialog_confirm")
            app.await("baby deleted") { babies().isEmpty() }
        }
    }

    @Test
    fun listShowsABabyAddedAndARequestSentFromIt() {
        // Creates a cloud baby with a known share code under one account, then switches to the
        // second account that will ask to join it.
        runBlocking {
            signInAs("owner@list.example")
            SupabaseBackend.createBaby(shareCode = "LJST2345")
            signInAs("dad@list.example")
        }
        AppDriver().use { app ->
            // With no baby yet, the add button leads to the (empty) list.
            app.click("fab_add")
            app.click("action_add_baby")
            app.type("field_baby_nickname", "Ada")
            app.click("action_baby_birthday")
            app.click("action_date_picker_confirm")
            app.click("action_baby_save")
            // Polls the repository because the save completes after IO; the row tag needs the id
            // that exists only once the row is saved.
            app.await("Ada saved") { babies().isNotEmpty() }
            app.awaitTag("baby_row_${babies().single().id}")

            app.click("action_join_baby")
            app.type("field_join_code", "LJST2345")
            app.clickText(context.getString(R.string.join_request_submit), exact = true)
            // The sent view outlives a pause and resume (the app sent to the background and back).
            app.awaitTag("action_join_done")
            // STARTED then RESUMED pauses and resumes the activity; the done action must survive
            // this and half a second of idling.
            app.scenario.moveToState(Lifecycle.State.STARTED)
            app.scenario.moveToState(Lifecycle.State.RESUMED)
            app.idle(500)
            assertNotNull(app.tagged("action_join_done"))
            app.click("action_join_done")
            app.awaitText(context.getString(R.string.members_section_pending))
        }
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        @AfterClass @JvmStatic fun leave() = leaveStandIn()
    }
}
