/*
 * Drives MainActivity through the auth screen with a Compose rule and checks each outcome twice:
 * on screen by test tag, and in a freshly built AuthRepository. Each test starts from settings
 * through openAuthFromSettings, and fills fields through type. stopApp resets the app singletons
 * after each test, so no session carries into the next one. The password-length test reads the
 * minimum from a string resource, so it follows whatever number that text states.
 */
package com.cyvador.bubbook.ui.auth

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.cyvador.bubbook.MainActivity
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.auth.AuthRepository
import com.cyvador.bubbook.data.reminders.resetAppSingletons
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.standInForApp
import com.cyvador.bubbook.ui.settings.tapAndAwait
import com.cyvador.bubbook.ui.shell.click
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Register, sign out, sign in and reset the password through the auth screen, against the stand-in's auth. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stopApp() = resetAppSingletons()

    /**
     * Waits up to 10 seconds for the field, since it may appear only after navigation.
     * performTextInput adds to whatever the field holds, so each field typed here must start
     * empty.
     */
    private fun type(tag: String, text: String) {
        rule.waitUntilAtLeastOneExists(hasTestTag(tag), 10_000)
        rule.onNodeWithTag(tag).performTextInput(text)
    }

    /**
     * Blocks until the auth screen's root tag exists, so callers can act on its fields at once.
     */
    private fun openAuthFromSettings() {
        rule.click("action_home_settings")
        rule.click("action_open_login")
        rule.waitUntilAtLeastOneExists(hasTestTag("screen_auth"), 10_000)
    }

    @Test
    fun registerSignOutAndSignInAgain() {
        openAuthFromSettings()
        rule.click("action_auth_to_register")
        type("input_auth_email", "mom@family.example")
        type("input_auth_password", "secret12")
        type("input_auth_confirm", "secret12")
        // Registering needs the consent box ticked; the later sign-in in this test submits without
        // it.
        rule.click("check_auth_consent")
        rule.click("action_auth_submit")
        // Signed up: the page leaves for settings, which now offers sign-out.
        rule.waitUntilAtLeastOneExists(hasTestTag("action_logout"), 10_000)
        assertEquals("mom@family.example", AuthRepository().currentEmailOrNull())

        rule.click("action_logout")
        rule.click("action_dialog_confirm")
        rule.waitUntilAtLeastOneExists(hasTestTag("action_open_login"), 10_000)
        assertNull(AuthRepository().currentUserIdOrNull())

        // After logout the login entry opens the sign-in form directly, so only email and password
        // are typed.
        rule.click("action_open_login")
        type("input_auth_email", "mom@family.example")
        type("input_auth_password", "secret12")
        rule.click("action_auth_submit")
        rule.waitUntilAtLeastOneExists(hasTestTag("action_logout"), 10_000)
        assertEquals("mom@family.example", AuthRepository().currentEmailOrNull())
    }

    @Test
    fun wrongPasswordShowsTheErrorAndResetSendsTheMail() {
        openAuthFromSettings()
        type("input_auth_email", "nobody@family.example")
        type("input_auth_password", "wrong1")
        // Checks whether the box is present without failing when it is absent, which onNodeWithTag
        // would not do, and ticks it only if it is shown.
        if (rule.onAllNodes(hasTestTag("check_auth_consent")).fetchSemanticsNodes().isNotEmpty()) rule.click("check_auth_consent")
        rule.click("action_auth_submit")
        rule.waitUntilAtLeastOneExists(hasTestTag("auth_error"), 10_000)

        rule.click("action_auth_forgot")
        rule.click("action_auth_submit")
        rule.waitUntilAtLeastOneExists(hasTestTag("auth_reset_sent_card"), 10_000)
        // Only submit was tapped after forgot, so the card must show the address already typed for
        // the failed sign-in.
        rule.onNode(hasTestTag("auth_reset_sent_email") and hasText("nobody@family.example")).assertExists()
    }

    @Test
    fun passwordTextsStateTheLengthSignUpAndChangePasswordEnforce() {
        // The rule chip's number is the length the sign-up form takes, at 6, 7 and 8 characters.
        val stated = Regex("\\d+").find(rule.activity.getString(R.string.auth_pw_rule_len))!!.value.toInt()
        openAuthFromSettings()
        rule.click("action_auth_to_register")
        type("input_auth_email", "rule@family.example")
        rule.click("check_auth_consent")
        // If the resource states 8, abc123 (6) and abc1234 (7) leave submit disabled and abc12345
        // (8) enables it. The loop ends on abc12345, so the submit after the loop registers with
        // that password.
        for (password in listOf("abc123", "abc1234", "abc12345")) {
            // Replacement, not input, so each round tests exactly one length instead of a growing
            // concatenation.
            rule.onNodeWithTag("input_auth_password").performTextReplacement(password)
            rule.onNodeWithTag("input_auth_confirm").performTextReplacement(password)
            val submit = rule.onNodeWithTag("action_auth_submit")
            if (password.length >= stated) submit.assertIsEnabled() else submit.assertIsNotEnabled()
        }
        rule.click("action_auth_submit")
        rule.waitUntilAtLeastOneExists(hasTestTag("action_logout"), 10_000)
        // Change password refuses 7 characters with the same number, and takes 8.
        rule.tapAndAwait("action_change_password", "password_current_input")
        rule.onNodeWithTag("password_current_input", useUnmergedTree = true).performTextInput("abc12345")
        val refusal = rule.activity.getString(R.string.password_too_short)
        // With 8 stated, abc1234 must bring up the refusal and abc12346 is accepted. Only short
        // passwords wait inside the loop; the success message is awaited after it.
        for (password in listOf("abc1234", "abc12346")) {
            rule.onNodeWithTag("password_new_input", useUnmergedTree = true).performTextReplacement(password)
            rule.onNodeWithTag("password_confirm_input", useUnmergedTree = true).performTextReplacement(password)
            rule.click("settings_change_password_confirm")
            if (password.length < stated) rule.waitUntilAtLeastOneExists(hasText(refusal), 10_000)
        }
        assertEquals(stated, Regex("\\d+").find(refusal)!!.value.toInt())
        rule.waitUntilAtLeastOneExists(hasText(rule.activity.getString(R.string.settings_password_changed)), 10_000)
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        @AfterClass @JvmStatic fun leave() = leaveStandIn()
    }
}
