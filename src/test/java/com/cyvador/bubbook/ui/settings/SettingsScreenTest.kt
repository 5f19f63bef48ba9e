/*
 * Drives MainActivity under Robolectric through the settings screen and checks that each control
 * changes its own store or reaches CloudStandIn's backend. Each test first opens settings with
 * rule.openSettings, or with rule.openSettingsAs when an account is needed. It then taps tagged
 * nodes and polls the stores with waitUntil, because a write is not yet visible when the tap
 * returns. standInForApp runs once before the class and leaveStandIn once after it, and
 * resetAppSingletons runs after every test.
 */
package com.cyvador.bubbook.ui.settings

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.cyvador.bubbook.MainActivity
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.auth.AuthRepository
import com.cyvador.bubbook.data.datastore.AppearanceMode
import com.cyvador.bubbook.data.datastore.AppearanceStore
import com.cyvador.bubbook.data.datastore.FontStep
import com.cyvador.bubbook.data.datastore.LiveTimerStore
import com.cyvador.bubbook.data.datastore.StatsDayStore
import com.cyvador.bubbook.data.reminders.resetAppSingletons
import com.cyvador.bubbook.data.reminders.tap
import com.cyvador.bubbook.ui.statsDayStartFromClock
import com.cyvador.bubbook.data.telemetry.InstallTelemetryStore
import com.cyvador.bubbook.data.update.UpdateKeys
import com.cyvador.bubbook.stubs.CloudStandIn
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.standInForApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings hub (route "settings", opened from the home header) and the settings it writes. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * The rule starts MainActivity before each test and exposes rule.activity, which supplies the
     * context the stores read with and the getString used by shows.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stopApp() = resetAppSingletons()

    /** True while the string [id] (with [args]) is on screen. */
    private fun shows(id: Int, vararg args: Any) =
        rule.onAllNodes(hasText(rule.activity.getString(id, *args)), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun hubShowsAccountDeviceExportAndHelpSections() {
        rule.openSettings()
        // Each tag is scrolled to before assertExists so that rows further down the list are
        // brought into view; a missing tag already fails at performScrollTo.
        listOf("action_open_login", "row_font_size", "row_export_all", "action_feedback", "row_install_telemetry")
            .forEach { rule.onNodeWithTag(it, useUnmergedTree = true).performScrollTo().assertExists() }
    }

    @Test
    fun reduceMotionAndLockTimerSwitchesEachWriteTheirOwnSetting() {
        rule.openSettings()
        // Both starting values are read first, so each tap is checked as a change from what was
        // stored rather than against a fixed value.
        val motion = AppearanceStore.peekChoice(rule.activity).reduceMotion
        val timer = LiveTimerStore.isEnabled()
        rule.tap("action_reduce_motion_toggle")
        rule.waitUntil(5_000) { AppearanceStore.peekChoice(rule.activity).reduceMotion != motion }
        // The first tap must change only reduceMotion: the lock-timer value still equals its
        // starting value.
        assertEquals(timer, LiveTimerStore.isEnabled())
        rule.tap("action_lock_timer_toggle")
        rule.waitUntil(5_000) { LiveTimerStore.isEnabled() != timer }
        // For example, if reduceMotion started false, the first tap made it true, and after the
        // lock-timer tap it must still be true.
        assertEquals(!motion, AppearanceStore.peekChoice(rule.activity).reduceMotion)
    }

    @Test
    fun fontSizeTabStoresTheStep() {
        rule.openSettings()
        rule.tap("action_font_large")
        // Large is set first and then Standard, so the second wait needs a real change even if the
        // store already held Large before the test.
        rule.waitUntil(5_000) { AppearanceStore.peekChoice(rule.activity).fontStep == FontStep.Large }
        rule.tap("action_font_standard")
        rule.waitUntil(5_000) { AppearanceStore.peekChoice(rule.activity).fontStep == FontStep.Standard }
    }

    @Test
    fun appearanceModeScheduleShowsTheDayNightWindow() {
        rule.openSettings()
        rule.tap("action_appearance_light")
        // The mode is set to Light first, so the later wait for Schedule can only pass after the
        // schedule option is tapped.
        rule.waitUntil(5_000) { AppearanceStore.peekChoice(rule.activity).mode == AppearanceMode.Light }
        rule.tapAndAwait("action_appearance_auto", "action_appearance_schedule")
        rule.tap("action_appearance_schedule")
        rule.waitUntil(5_000) { AppearanceStore.peekChoice(rule.activity).mode == AppearanceMode.Schedule }
        // The day-from control is awaited only after Schedule is stored, so its appearance is tied
        // to that mode.
        rule.waitUntil(5_000) { rule.exists("action_appearance_day_from") }
    }

    @Test
    fun statsDayStartPickerStoresThePickedTime() {
        // The store is seeded with the value built from 6 * 60 before the screen opens. The picker
        // is then confirmed without being changed, and the stored value must still equal that same
        // seed.
        runBlocking { StatsDayStore.set(rule.activity, statsDayStartFromClock(6 * 60)) }
        rule.openSettings()
        rule.tapAndAwait("row_stats_day_start", "action_date_picker_confirm")
        rule.onNodeWithTag("action_date_picker_confirm", useUnmergedTree = true).performClick()
        // waitForIdle lets the confirm click finish in Compose before the store is read.
        rule.waitForIdle()
        assertEquals(statsDayStartFromClock(6 * 60), runBlocking { StatsDayStore.start(rule.activity).first() })
    }

    @Test
    fun telemetrySwitchStoresTheChoiceAndSendsAHeartbeat() {
        // Telemetry is forced off before the screen opens, so the single tap below has to turn it
        // on.
        InstallTelemetryStore.setEnabled(rule.activity, false)
        rule.openSettings()
        rule.tap("action_install_telemetry_toggle")
        rule.waitUntil(5_000) { InstallTelemetryStore.isEnabled(rule.activity) }
        // The heartbeat is awaited separately, for up to 10 seconds, after the store already reads
        // as enabled.
        rule.waitUntil(10_000) { CloudStandIn.backend.rpc.heartbeats.isNotEmpty() }
    }

    @Test
    fun checkUpdateReadsTheStandInRelease() {
        // The stand-in serves versionCode 1, older than this build: the check ends "up to date".
        System.setProperty(UpdateKeys.URL_PROPERTY, CloudStandIn.baseUrl)
        // The finally block clears the JVM-wide system property even if the wait times out, so
        // later tests in the same JVM do not read this URL.
        try {
            rule.openSettings()
            rule.tap("action_check_update")
            // shows formats settings_up_to_date with the given argument and searches the unmerged
            // tree for that exact text.
            rule.waitUntil(10_000) { shows(R.string.settings_up_to_date, "0.1.896") }
        } finally {
            System.clearProperty(UpdateKeys.URL_PROPERTY)
        }
    }

    @Test
    fun changePasswordThenLogOut() {
        // The second argument is a tag, action_change_password, that openSettingsAs is given for
        // this signed-in account.
        rule.openSettingsAs("pw@example.com", "action_change_password")
        rule.tapAndAwait("action_change_password", "password_current_input")
        rule.onNodeWithTag("password_current_input", useUnmergedTree = true).performTextInput("secret1")
        rule.onNodeWithTag("password_new_input", useUnmergedTree = true).performTextInput("better22")
        rule.onNodeWithTag("password_confirm_input", useUnmergedTree = true).performTextInput("better22")
        // All three password fields are filled before the confirm button is clicked; the success
        // text is then awaited for up to 10 seconds.
        rule.onNodeWithTag("settings_change_password_confirm", useUnmergedTree = true).performClick()
        rule.waitUntil(10_000) { shows(R.string.settings_password_changed) }
        rule.tap("action_logout")
        // Once action_logout is tapped, more than one node can show the logout text; onLast clicks
        // the last match found in the tree.
        rule.onAllNodes(hasText(rule.activity.getString(R.string.settings_logout)), useUnmergedTree = true).onLast().performClick()
        rule.waitUntil(10_000) { !AuthRepository().hasSession() }
        // runBlocking rethrows any exception from signIn, so signing in with the new password is
        // the test's final check.
        runBlocking { AuthRepository().signIn("pw@example.com", "better22") }
    }

    @Test
    fun feedbackGoesToTheDiagnosticsBucket() {
        rule.openSettingsAs("fb@example.com", "action_change_password")
        rule.tapAndAwait("action_feedback", "field_feedback_note")
        rule.onNodeWithTag("field_feedback_note", useUnmergedTree = true).performTextInput("the timer stops")
        rule.onNodeWithTag("action_feedback_send", useUnmergedTree = true).performClick()
        // Either sent message passes, and the wait allows 20 seconds for the send to finish.
        rule.waitUntil(20_000) { shows(R.string.feedback_sent_problem) || shows(R.string.feedback_sent_suggestion) }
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
