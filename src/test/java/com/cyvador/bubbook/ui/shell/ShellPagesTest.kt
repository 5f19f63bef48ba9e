/*
 * Runs the full MainActivity and checks pages reached from the running shell: the privacy and
 * terms pages from settings, a language pick, and a join link sent to an app already running.
 * Navigation goes through the click helper, which waits for a tag, clicks it and waits for idle.
 * Join links are sent with dispatchLaunchIntent on the UI thread. After each test the app locales
 * are set to an empty list and resetAppSingletons runs.
 */
package com.cyvador.bubbook.ui.shell

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.os.LocaleListCompat
import com.cyvador.bubbook.MainActivity
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.sync.JoinLaunch
import com.cyvador.bubbook.data.datastore.AppLanguage
import com.cyvador.bubbook.data.datastore.currentAppLanguage
import com.cyvador.bubbook.data.reminders.ReminderNotifier
import com.cyvador.bubbook.data.reminders.resetAppSingletons
import com.cyvador.bubbook.dispatchLaunchIntent
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.signInAs
import com.cyvador.bubbook.stubs.standInForApp
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Pages of the running shell: legal pages and the language switch from settings, a join link to a running app. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ShellPagesTest {
    /**
     * Starts MainActivity before each test; rule.activity is used for strings, system services and
     * back presses.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stopApp() {
        // An empty list clears the app locale that languageSwitchAppliesTheAppLanguage sets, so
        // later tests start without a forced language.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        resetAppSingletons()
    }

    @Test
    fun legalPagesOpenFromSettings() {
        rule.click("action_home_settings")
        rule.click("action_open_privacy")
        rule.waitUntilAtLeastOneExists(hasTestTag("screen_privacy"), 10_000)
        // The back press goes through the activity's dispatcher on the UI thread and returns to
        // settings, where the terms action is clicked next.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.click("action_settings_terms")
        rule.waitUntilAtLeastOneExists(hasTestTag("screen_terms"), 10_000)
    }

    @Test
    fun languageSwitchAppliesTheAppLanguage() {
        rule.click("action_home_settings")
        rule.click("row_language")
        rule.click("action_language_ja")
        // The picked language becomes the app's and renames the notification channels; the settings row reads it back.
        assertEquals(AppLanguage.Ja, currentAppLanguage())
        // The channel is looked up only after the language pick, and click has already waited for
        // idle.
        val channel = rule.activity.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(ReminderNotifier.CHANNEL_ID)
        assertEquals("記録のリマインダー", channel.name)
        rule.waitUntilAtLeastOneExists(hasText("日本語"), 10_000)
    }

    @Test
    fun joinLinkOpensJoinBabyForASignedInUser() {
        // The user is signed in before the link is sent, so the join field is expected to open
        // directly.
        runBlocking { signInAs("dad@family.example") }
        rule.waitForIdle()
        // As MainActivity.onNewIntent hands a link to the running app.
        rule.runOnUiThread { dispatchLaunchIntent(Intent(Intent.ACTION_VIEW, Uri.parse("bubbook://join?code=ABCD2345")), recreating = false) }
        rule.waitUntilAtLeastOneExists(hasTestTag("field_join_code"), 10_000)
    }

    @Test
    fun joinLinkWhileSignedOutAsksToSignInThenOpensTheJoin() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("bubbook://join?code=ABCD2345"))
        // The matcher is built from join_login_title in the current language, so it follows
        // whatever strings the activity resolves.
        val asks = hasText(rule.activity.getString(R.string.join_login_title))
        rule.waitForIdle()
        rule.runOnUiThread { dispatchLaunchIntent(link, recreating = false) }
        rule.waitUntilAtLeastOneExists(asks, 10_000)
        // Dismissed, the dialog drops the code.
        rule.click("action_dialog_dismiss")
        rule.waitUntilDoesNotExist(asks, 10_000)
        // pending must be null once the dialog has been dismissed.
        assertNull(JoinLaunch.pending.value)
        // The same link is sent again so the dialog returns for the confirm path.
        rule.runOnUiThread { dispatchLaunchIntent(link, recreating = false) }
        rule.waitUntilAtLeastOneExists(asks, 10_000)
        rule.click("action_dialog_confirm")
        rule.waitUntilAtLeastOneExists(hasTestTag("screen_auth"), 10_000)
        runBlocking { signInAs("mom@family.example") }
        // No new link is sent after signing in, so the join field can only open from the code kept
        // through confirm and sign-in.
        rule.waitUntilAtLeastOneExists(hasTestTag("field_join_code"), 10_000)
    }

    companion object {
        /**
         * Runs once before any test in the class.
         */
        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        /**
         * Runs once after all tests in the class.
         */
        @AfterClass @JvmStatic fun leave() = leaveStandIn()
    }
}
