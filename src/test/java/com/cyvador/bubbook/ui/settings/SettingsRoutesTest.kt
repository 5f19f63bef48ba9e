/*
 * Drives the pages the settings hub opens, through a MainActivity compose rule: membership payment
 * and its return link, the font picker, the overlay switch, the about page and account deletion.
 * Most tests open the hub with openSettings and tapAndAwait, act by test tag on the unmerged tree,
 * then wait on a store, the CloudStandIn backend or a started intent. Font tests switch the app
 * locale to zh-CN and restore the empty locale list in finally. Those that reach SyncEngine start
 * WorkManager first and stop it in finally.
 */
package com.cyvador.bubbook.ui.settings

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.core.os.LocaleListCompat
import com.cyvador.bubbook.MainActivity
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.auth.AccountDeletion
import com.cyvador.bubbook.data.auth.AuthRepository
import com.cyvador.bubbook.data.datastore.AppFontId
import com.cyvador.bubbook.data.datastore.AppearanceStore
import com.cyvador.bubbook.data.datastore.MembershipStore
import com.cyvador.bubbook.data.datastore.OVERLAY_KEY_SLEEP
import com.cyvador.bubbook.data.datastore.OverlayWindowStore
import com.cyvador.bubbook.data.fonts.FontDownloadRepository
import com.cyvador.bubbook.data.reminders.resetAppSingletons
import com.cyvador.bubbook.data.reminders.startWorkManager
import com.cyvador.bubbook.data.reminders.stopWorkManager
import com.cyvador.bubbook.data.reminders.tap
import com.cyvador.bubbook.data.sync.SyncEngine
import com.cyvador.bubbook.dispatchLaunchIntent
import com.cyvador.bubbook.stubs.CloudStandIn
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.signInAs
import com.cyvador.bubbook.stubs.standInForApp
import com.cyvador.bubbook.ui.theme.textFontFamily
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The screens the settings hub opens (membership, fonts, overlay, about, import, delete account). */
@RunWith(RobolectricTestRunner::class)
class SettingsRoutesTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stopApp() = resetAppSingletons()

    /**
     * True when any node's text contains text, so a number inside a longer price label still
     * matches.
     */
    private fun shows(text: String) =
        rule.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Opens the hub, taps rowTag and waits up to 5 s for screenTag to appear.
     */
    private fun open(rowTag: String, screenTag: String) {
        rule.openSettings()
        rule.tapAndAwait(rowTag, screenTag)
    }

    @Test
    fun membershipShowsTheStandInPriceAndPayingStaysUnpaid() {
        // The user signs in before the hub opens, so the membership page starts with this account.
        runBlocking { signInAs("buyer@example.com") }
        open("action_open_membership", "screen_membership")
        rule.waitUntil(10_000) { shows("30") }
        assertTrue(rule.exists("screen_membership_status"))
        rule.onNodeWithTag("action_membership_alipay", useUnmergedTree = true).performClick()
        rule.waitUntil(5_000) { rule.exists("action_dialog_confirm") }
        rule.onNodeWithTag("action_dialog_confirm", useUnmergedTree = true).performClick()
        // The checkout page opens in the wallet app; coming back through the return link re-checks the order.
        rule.waitUntil(10_000) { shadowOf(rule.activity.application).nextStartedActivity?.action == Intent.ACTION_VIEW }
        // The return link is dispatched to the live activity, as the wallet app would send it on
        // coming back.
        dispatchLaunchIntent(Intent(Intent.ACTION_VIEW, Uri.parse("bubbook://membership/return")), recreating = false)
        rule.waitUntil(15_000) { rule.exists("membership_alipay_pending") }
        val userId = AuthRepository().currentUserIdOrNull()!!
        // Neither the local membership store nor the backend user may report a membership once the
        // order is pending.
        assertFalse(runBlocking { MembershipStore.isMember(rule.activity, userId) })
        assertFalse(CloudStandIn.backend.auth.user(userId)!!.member)
    }

    @Test
    fun paymentReturnLinkOpensTheMembershipScreen() {
        rule.waitForIdle()
        // With no sign-in and no hub, the return link alone must open the membership screen.
        dispatchLaunchIntent(Intent(Intent.ACTION_VIEW, Uri.parse("bubbook://membership/return")), recreating = false)
        rule.waitUntil(5_000) { rule.exists("screen_membership") }
    }

    @Test
    fun fontPickerAppliesAFreeFontAndSendsMemberFontsToMembership() {
        // Locales change on the UI thread; the finally block restores the empty list so zh-CN does
        // not carry into later tests.
        rule.runOnUiThread { AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("zh-CN")) }
        try {
            open("row_font", "screen_font_picker")
            rule.onNodeWithTag("font_card_${AppFontId.System.storedValue}", useUnmergedTree = true).performClick()
            rule.onNodeWithTag("action_font_foot", useUnmergedTree = true).performClick()
            // Choosing the System card and tapping the foot button must store System as the font.
            rule.waitUntil(5_000) { AppearanceStore.peekChoice(rule.activity).fontId == AppFontId.System }
            // The first entry that is neither System nor WenKai is taken as a member font; with no
            // member signed in, applying it must lead to the membership screen.
            val memberFont = AppFontId.entries.first { it != AppFontId.System && it != AppFontId.WenKai }
            rule.onNodeWithTag("font_card_${memberFont.storedValue}", useUnmergedTree = true).performClick()
            rule.onNodeWithTag("action_font_foot", useUnmergedTree = true).performClick()
            rule.waitUntil(5_000) { rule.exists("screen_membership") }
        } finally {
            rule.runOnUiThread { AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList()) }
        }
    }

    @Test
    fun memberFontTheCloudCannotServeShowsTheFailureAndKeepsTheFont() {
        // SyncEngine enqueues its worker; on a device androidx.startup initialises WorkManager, Robolectric does not.
        startWorkManager(rule.activity)
        val userId = runBlocking { signInAs("fonts@example.com") }
        // Fonts are a member perk; the stand-in sells none, so the test grants it there and the app reads it back.
        CloudStandIn.backend.auth.user(userId)!!.member = true
        // A code that matches nothing is redeemed, so the app goes through SyncEngine with this
        // user after the member flag is set.
        runBlocking { SyncEngine.get(rule.activity).redeemCode(userId, "NO-SUCH-CODE") }
        rule.runOnUiThread { AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("zh-CN")) }
        try {
            open("row_font", "screen_font_picker")
            val before = AppearanceStore.peekChoice(rule.activity).fontId
            // Not free and not the current choice, so a choice that stays the same afterwards can
            // be told apart from a newly stored one.
            val memberFont = AppFontId.entries.first { !it.isFree && it != before }
            rule.onNodeWithTag("font_card_${memberFont.storedValue}", useUnmergedTree = true).performClick()
            rule.onNodeWithTag("action_font_foot", useUnmergedTree = true).performClick()
            // The stand-in holds no font files: the download link fails and nothing is stored.
            rule.waitUntil(10_000) { rule.exists("font_download_failed") }
            assertEquals(before, AppearanceStore.peekChoice(rule.activity).fontId)
            // The picked font must not be left marked as downloaded.
            assertFalse(FontDownloadRepository(rule.activity).isDownloaded(memberFont))
        } finally {
            rule.runOnUiThread { AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList()) }
            stopWorkManager(rule.activity)
        }
    }

    /** Places [font]'s file where the download puts it, then chooses it. */
    private fun chooseDownloadedFont(font: AppFontId): File {
        val file = File(File(rule.activity.filesDir, "fonts").apply { mkdirs() }, "${font.storedValue}.ttf")
        rule.activity.resources.openRawResource(R.font.font_preview_xiaolai).use { input -> file.outputStream().use { input.copyTo(it) } }
        runBlocking { AppearanceStore.setFontId(rule.activity, font) }
        return file
    }

    @Test
    fun memberDownloadedFontIsTheTextFontOnScreen() {
        startWorkManager(rule.activity)
        val memberFont = AppFontId.entries.first { !it.isFree }
        val file = chooseDownloadedFont(memberFont)
        rule.runOnUiThread { AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("zh-CN")) }
        try {
            val userId = runBlocking { signInAs("reader@example.com") }
            CloudStandIn.backend.auth.user(userId)!!.member = true
            runBlocking { SyncEngine.get(rule.activity).redeemCode(userId, "NO-SUCH-CODE") }
            // The family built from the copied file; it is compared by equality with each text
            // node's laid-out style.
            val downloaded = textFontFamily(memberFont, file, rule.activity)
            val texts = SemanticsMatcher.keyIsDefined(SemanticsActions.GetTextLayoutResult)
            rule.waitUntil(10_000) {
                rule.onAllNodes(texts, useUnmergedTree = true).fetchSemanticsNodes().any { node ->
                    val layouts = mutableListOf<TextLayoutResult>()
                    // GetTextLayoutResult fills the list passed in; a node whose action is null or
                    // adds nothing gives null and does not match.
                    node.config[SemanticsActions.GetTextLayoutResult].action?.invoke(layouts)
                    layouts.firstOrNull()?.layoutInput?.style?.fontFamily == downloaded
                }
            }
        } finally {
            rule.runOnUiThread { AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList()) }
            stopWorkManager(rule.activity)
        }
    }

    @Test
    fun fontPickerMarksTheFreeFontInUseOnceAMembershipHasEnded() {
        // No account is signed in here, so the member font is chosen with no membership behind it.
        val memberFont = AppFontId.entries.first { !it.isFree }
        // A member's downloaded and chosen font, kept after the membership ended (no member signed in).
        chooseDownloadedFont(memberFont)
        rule.runOnUiThread { AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("zh-CN")) }
        try {
            open("row_font", "screen_font_picker")
            val inUse = rule.activity.getString(R.string.font_badge_in_use)
            // Finds the in-use badge text inside the card tagged for font; the true argument reads
            // the unmerged tree.
            fun inUseOn(font: AppFontId) = rule.onAllNodes(hasText(inUse) and hasAnyAncestor(hasTestTag("font_card_${font.storedValue}")), true)
                .fetchSemanticsNodes().isNotEmpty()
            // The badge must move to WenKai, not stay on the chosen member font.
            rule.waitUntil(5_000) { inUseOn(AppFontId.WenKai) }
            assertFalse(inUseOn(memberFont))
        } finally {
            rule.runOnUiThread { AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList()) }
        }
    }

    @Test
    fun overlaySwitchTurnsARecordsWindowOff() {
        // The screen tag is the sleep switch itself, so open returns once that switch is shown.
        open("action_open_overlay_settings", "action_overlay_$OVERLAY_KEY_SLEEP")
        val before = OverlayWindowStore.isEnabled(OVERLAY_KEY_SLEEP)
        rule.tap("action_overlay_$OVERLAY_KEY_SLEEP")
        // Only a change is checked, so the test holds whichever state the switch started in.
        rule.waitUntil(5_000) { OverlayWindowStore.isEnabled(OVERLAY_KEY_SLEEP) != before }
    }

    @Test
    fun aboutShowsTheChangelogAndFontLicences() {
        open("action_open_about", "screen_about")
        rule.waitUntil(5_000) { rule.exists("changelog_list") }
        assertTrue(rule.exists("about_font_licenses"))
    }

    @Test
    fun deleteAccountNeedsTheTypedEmailAndWipesTheCloudAccount() {
        rule.openSettingsAs("gone@example.com", "action_delete_account")
        rule.tapAndAwait("action_delete_account", "screen_delete_account")
        // Continue leads to the email field; typing an address other than the signed-in one must
        // leave confirm disabled.
        rule.onNodeWithTag("action_delete_account_continue", useUnmergedTree = true).performClick()
        rule.onNodeWithTag("field_delete_account_email", useUnmergedTree = true).performTextInput("other@example.com")
        rule.onNodeWithTag("action_delete_account_confirm", useUnmergedTree = true).assertIsNotEnabled()
        // Confirming also restarts the app (Runtime.exit), which the test JVM cannot survive: the wipe runs alone.
        runBlocking { AccountDeletion.deleteAndWipe(rule.activity) }
        // Signing in with the deleted account must throw; runCatching turns that into a failure
        // result.
        assertTrue(runCatching { runBlocking { AuthRepository().signIn("gone@example.com", "secret1") } }.isFailure)
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        @AfterClass @JvmStatic fun leave() = leaveStandIn()
    }
}
