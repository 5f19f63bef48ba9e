/*
 * Checks membership limits through MainActivity's UI: a user without membership cannot save a
 * second owned baby, and a redeem code is refused without granting anything. Each test waits for
 * the on-screen answer, then confirms in BabyRepository or MembershipStore that nothing was
 * stored. After each test the singletons are reset and the tables are cleared on a worker thread.
 */
package com.cyvador.bubbook.ui.babies

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.cyvador.bubbook.MainActivity
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.datastore.MembershipStore
import com.cyvador.bubbook.data.reminders.resetAppSingletons
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.signInAs
import com.cyvador.bubbook.stubs.standInForApp
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Ignore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Entitlement checks (the free plan's one owned baby) and the redeem code, answered unpaid by the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MembershipJobsTest {
    /**
     * Starts MainActivity before each test, so data saved inside a test appears on a screen that
     * is already open.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val repo get() = BabyRepository(context)

    @After fun stopApp() {
        resetAppSingletons()
        kotlin.concurrent.thread { BabyDatabase.getDatabase(context).clearAllTables() }.join()
    }



    @Test
    fun freePlanRefusesASecondOwnedBaby() {
        // Otherwise the baby saved below could be filed under a user id left by an earlier test.
        awaitSessionSettled()
        runBlocking {
            // Stores one baby directly as a new row, bypassing the UI, so the baby added on screen
            // is the second.
            repo.save(BabyEntity(UUID.randomUUID(), "", "Mia", "2025-01-02 08:00", 2, "", "#E07A5F", null, false, true), isNew = true)
        }
        rule.waitForText("Mia")
        rule.onAllNodesWithText("Mia")[0].performClick()
        rule.onNodeWithTag("action_add_baby").performClick()
        rule.onNodeWithTag("field_baby_nickname").performTextInput("Leo")
        rule.onNodeWithTag("action_baby_birthday").performScrollTo().performClick()
        rule.onNodeWithTag("action_date_picker_confirm").performClick()
        rule.onNodeWithTag("action_baby_save").performScrollTo().performClick()
        // The refusal text replaces a successful save; the repository check after it proves the
        // second baby was not stored.
        rule.waitForText("第 2 个宝宝需要开通会员")
        assertEquals(listOf("Mia"), runBlocking { repo.getBabies() }.map { it.nickName })
    }

    @Test
    fun redeemCodeIsAnsweredInvalidAndGrantsNothing() {
        // signInAs returns the user id, which is used at the end to read membership for this same
        // account.
        val userId = runBlocking { signInAs("redeem@family.example") }
        rule.waitForTag("action_home_settings")
        rule.onNodeWithTag("action_home_settings").performClick()
        rule.waitForTag("action_open_membership")
        rule.onNodeWithTag("action_open_membership").performScrollTo().performClick()
        rule.waitForTag("action_membership_redeem_toggle")
        rule.onNodeWithTag("action_membership_redeem_toggle").performScrollTo().performClick()
        rule.onNodeWithTag("field_membership_redeem_code").performScrollTo().performTextInput("BD00000000000000")
        rule.onNodeWithTag("action_membership_redeem").performScrollTo().performClick()
        val confirm = context.getString(R.string.membership_redeem_confirm_action)
        rule.waitForText(confirm)
        // The confirm label may match several nodes; onLast takes the last match.
        rule.onAllNodesWithText(confirm).onLast().performClick()
        rule.waitForText(context.getString(R.string.membership_redeem_invalid))
        // The refused code must leave this account without membership.
        assertFalse(runBlocking { MembershipStore.isMember(context, userId) })
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        @AfterClass @JvmStatic fun leave() = leaveStandIn()
    }
}
