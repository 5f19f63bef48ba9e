/*
 * Tests two overlay components on their own under Robolectric. The first checks that a toast shows
 * its message and that its action button reaches the onAction callback. The second checks that a
 * visible sketch sheet shows the content passed to it.
 */
package com.cyvador.bubbook.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.cyvador.bubbook.ui.components.sketch.SketchSheet
import com.cyvador.bubbook.ui.theme.ComposableTest
import com.cyvador.bubbook.ui.theme.setStillContent
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KitOverlaysTest : ComposableTest() {
    @Test
    fun toastShowsMessageAndRunsItsAction() {
        // Only the toast's onAction lambda sets this, so the assertion proves the click on the
        // tagged action reached it.
        var undone = false
        rule.setStillContent {
            Box { AppOverlayToast("Saved", actionLabel = "Undo", actionTag = "toast_undo", onAction = { undone = true }) }
        }
        rule.onNodeWithText("Saved").assertIsDisplayed()
        rule.onNodeWithTag("toast_undo").performClick()
        assertTrue(undone)
    }

    @Test
    fun sheetShowsItsContent() {
        rule.setStillContent {
            // The sheet is made visible here, so its content should be shown, and the test checks
            // only that content text.
            SketchSheet(visible = true, onDismissRequest = {}, testTag = "sheet", title = "Pick") { Text("inside") }
        }
        rule.onNodeWithText("inside").assertIsDisplayed()
    }
}
