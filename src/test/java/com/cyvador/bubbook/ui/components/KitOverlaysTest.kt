package com.cyvador.bubbook.ui.components

import android.app.Application
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.cyvador.bubbook.ui.components.sketch.SketchSheet
import com.cyvador.bubbook.ui.theme.LocalReducedMotion
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KitOverlaysTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun toastShowsMessageAndRunsItsAction() {
        var undone = false
        rule.setContent {
            CompositionLocalProvider(LocalReducedMotion provides true) {
                Box { AppOverlayToast("Saved", actionLabel = "Undo", actionTag = "toast_undo", onAction = { undone = true }) }
            }
        }
        rule.onNodeWithText("Saved").assertIsDisplayed()
        rule.onNodeWithTag("toast_undo").performClick()
        assertTrue(undone)
    }

    @Test
    fun sheetShowsItsContent() {
        rule.setContent {
            CompositionLocalProvider(LocalReducedMotion provides true) {
                SketchSheet(visible = true, onDismissRequest = {}, testTag = "sheet", title = "Pick") { Text("inside") }
            }
        }
        rule.onNodeWithText("inside").assertIsDisplayed()
    }
}
