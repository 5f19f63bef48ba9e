/*
 * Returns the given string exactly as passed, inside a composable call.
 */
package com.cyvador.bubbook.ui.custom

import androidx.compose.runtime.Composable

/** Shows a tag option as its own label. */
internal object CustomRecordBodyLambda5_2 {

    @Composable
    operator fun invoke(it: String): String {
        return it
    }
}
