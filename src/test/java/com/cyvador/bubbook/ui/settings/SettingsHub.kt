package com.cyvador.bubbook.ui.settings

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.cyvador.bubbook.data.reminders.tap
import com.cyvador.bubbook.stubs.signInAs
import kotlinx.coroutines.runBlocking

/** True while a node tagged [tag] is on screen (unmerged tree). */
internal fun ComposeTestRule.exists(tag: String) =
    onAllNodes(hasTestTag(tag), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

/** Opens the settings hub from the home header and waits for its first row. */
internal fun ComposeTestRule.openSettings() {
    waitForIdle()
    onNodeWithTag("action_home_settings", useUnmergedTree = true).performClick()
    waitUntil(5_000) { exists("row_language") }
}

/** Signs [email] in, opens the settings hub and waits for [row], one the hub shows for a signed-in account. */
internal fun ComposeTestRule.openSettingsAs(email: String, row: String) {
    runBlocking { signInAs(email) }
    openSettings()
    waitUntil(10_000) { exists(row) }
}

/** Taps [tag] (scrolled into view) and waits for [shown], the page, sheet or field it opens. */
internal fun ComposeTestRule.tapAndAwait(tag: String, shown: String) {
    tap(tag)
    waitUntil(5_000) { exists(shown) }
}
