/*
 * Maps a stored feedback kind string to its localized label for use inside composables.
 */
package com.cyvador.bubbook.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.cyvador.bubbook.R

// Localized label for a stored feedback kind.
internal object FeedbackKindLabel {
    @Composable
    operator fun invoke(k: String): String = stringResource(
        if (k == "problem") R.string.feedback_kind_problem else R.string.feedback_kind_suggestion,
    )
}
