package com.cyvador.bubbook.ui.theme

import android.app.Application
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import org.junit.Rule
import org.robolectric.annotation.Config

/** A class of tests that show the app's composables alone, on a plain Application (no MainActivity). */
@Config(application = Application::class)
abstract class ComposableTest {
    @get:Rule val rule = createComposeRule()
}

/** Shows [content] with motion reduced, as the user's setting does: no animation for the test to wait out. */
internal fun ComposeContentTestRule.setStillContent(content: @Composable () -> Unit) = setContent {
    CompositionLocalProvider(LocalReducedMotion provides true, content = content)
}
