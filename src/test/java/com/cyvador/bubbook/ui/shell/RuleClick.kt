package com.cyvador.bubbook.ui.shell

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction

/** Waits for the node tagged [tag] and clicks it, then lets the app settle. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeTestRule.click(tag: String) {
    waitUntilAtLeastOneExists(hasTestTag(tag), 10_000)
    val node = onNodeWithTag(tag, useUnmergedTree = true)
    // Rows below the fold take their click action as a screen reader sends it; others a tap.
    if (SemanticsActions.OnClick in node.fetchSemanticsNode().config) node.performSemanticsAction(SemanticsActions.OnClick)
    else node.performClick()
    waitForIdle()
}
