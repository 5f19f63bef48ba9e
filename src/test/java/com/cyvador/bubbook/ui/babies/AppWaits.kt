package com.cyvador.bubbook.ui.babies

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import kotlinx.coroutines.flow.first

/** Waits for a node matching [matcher]; on timeout fails with the texts on screen (cheaper than a tree dump). */
internal fun ComposeTestRule.waitFor(matcher: SemanticsMatcher, timeoutMs: Long = 15_000) {
    try {
        waitUntil(timeoutMs) { onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        val texts = onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() ?: it.config.getOrNull(SemanticsProperties.TestTag) }
        throw AssertionError("${matcher.description} not shown; screen: $texts", e)
    }
}

internal fun ComposeTestRule.waitForTag(tag: String, timeoutMs: Long = 15_000) = waitFor(hasTestTag(tag), timeoutMs)

internal fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 15_000) = waitFor(hasText(text), timeoutMs)

/**
 * Waits until the app's session has left its initial state: until then BabyRepository files rows under
 * the user id a former test left in the (process-wide) DataStore.
 */
internal fun awaitSessionSettled() = kotlinx.coroutines.runBlocking {
    com.cyvador.bubbook.data.auth.AuthRepository().sessionStatus.first {
        it is com.cyvador.bubbook.data.auth.SessionState.Authenticated ||
            it is com.cyvador.bubbook.data.auth.SessionState.NotAuthenticated
    }
}
