/*
 * Launches MainActivity by hand with ActivityScenario, optionally through a join deep link, and
 * drives it with an empty Compose rule and the waitForTag and waitForText helpers. Cloud state is
 * arranged first by signing in as different accounts and calling the backend directly. The
 * scenario lives in a field, so stopApp can close it before resetting singletons and wiping the
 * local tables.
 */
package com.cyvador.bubbook.ui.babies

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cyvador.bubbook.MainActivity
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.cloud.CloudBackend
import com.cyvador.bubbook.data.cloud.rpcAs
import com.cyvador.bubbook.data.reminders.resetAppSingletons
import com.cyvador.bubbook.data.supabase.SupabaseBackend
import com.cyvador.bubbook.data.sync.RequestJoinBabyParams
import com.cyvador.bubbook.data.sync.RequestJoinBabyResult
import com.cyvador.bubbook.stubs.createBaby
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.signInAs
import com.cyvador.bubbook.stubs.standInForApp
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Joining a baby by deep link and the owner's review of the request, on the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class FamilyJobsTest {
    /**
     * Launches nothing itself; it attaches to the activity that launch starts.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val cloud: CloudBackend = SupabaseBackend
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun stopApp() {
        scenario?.close()
        resetAppSingletons()
        kotlin.concurrent.thread { BabyDatabase.getDatabase(context).clearAllTables() }.join()
    }

    /**
     * With data the intent becomes ACTION_VIEW on the parsed URI, as a tapped link would deliver
     * it; without data it is a plain launch.
     */
    private fun launch(data: String? = null) {
        val intent = Intent(context, MainActivity::class.java)
        if (data != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(data))
        scenario = ActivityScenario.launch(intent)
    }


    @Test
    fun joinLinkOpensTheJoinScreenAndSendsTheRequest() {
        runBlocking {
            signInAs("owner@join.example")
            cloud.createBaby(shareCode = "ABCD2345")
            signInAs("dad@join.example")
        }
        launch("bubbook://join?code=ABCD2345")
        rule.waitForTag("action_join_baby")
        rule.waitForIdle()
        // waitForIdle lets the screen settle. Taking the first of all matches avoids failing when
        // more than one node carries the tag.
        rule.onAllNodesWithTag("action_join_baby")[0].performClick()
        val sent = context.getString(R.string.join_request_sent_title)
        rule.waitForText(sent, 15_000)
    }

    @Test
    fun anUnknownCodeSaysTheCodeIsNotFound() {
        runBlocking { signInAs("dad@unknown.example") }
        // No baby was created with this code, so the request must come back as not found.
        launch("bubbook://join?code=QRST2345")
        rule.waitForTag("action_join_baby")
        rule.waitForIdle()
        rule.onAllNodesWithTag("action_join_baby")[0].performClick()
        rule.waitForText(context.getString(R.string.join_code_not_found))
    }

    @Test
    fun ownerApprovesAJoinRequestOnTheMembersPage() {
        // The joining account sends the request through the request_join_baby RPC. The owner then
        // signs back in, so the app starts as the reviewer; requestId!! fails the test if the RPC
        // returned no id.
        val requestId = runBlocking {
            signInAs("owner@review.example")
            cloud.createBaby(shareCode = "WXYZ2345")
            signInAs("aunt@review.example")
            val request = cloud.rpcAs<RequestJoinBabyParams, RequestJoinBabyResult>(
                "request_join_baby", RequestJoinBabyParams("WXYZ2345", "aunt"),
            )
            signInAs("owner@review.example")
            request.requestId!!
        }
        launch()
        // The startup sync brings the cloud baby down; the list leads to its profile and members.
        rule.waitForText("Mia", 20_000)
        // The startup sync must leave exactly one local baby; its id builds the tags used below.
        val baby = runBlocking { BabyRepository(context).getBabies() }.single()
        rule.onAllNodesWithText("Mia")[0].performClick()
        rule.waitForTag("action_edit_${baby.id}", 20_000)
        rule.onNodeWithTag("action_edit_${baby.id}").performClick()
        rule.waitForTag("action_baby_members")
        rule.onNodeWithTag("action_baby_members").performScrollTo().performClick()
        rule.waitForTag("action_request_approve_$requestId")
        // A free owner's invite stays locked (MembershipAccess.canInviteToBaby).
        rule.onNodeWithTag("action_baby_share_locked").assertExists()
        rule.onNodeWithTag("action_request_approve_$requestId").performScrollTo().performClick()
        // Approval is confirmed in the local database: the member count must reach 2, the owner
        // plus the approved requester, within 15 seconds.
        rule.waitUntil(15_000) {
            runBlocking { BabyRepository(context).countMembers(baby.id) } == 2
        }
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        @AfterClass @JvmStatic fun leave() = leaveStandIn()
    }
}
