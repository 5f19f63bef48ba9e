/*
 * Gives the add-record sheet a 38 dp box illustration as a composable lambda. Its Boolean argument
 * is ignored, so every call draws the same thing.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.cyvador.bubbook.ui.components.sketch.Illustration
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind

internal val addRecordSheetBoxIllustration: @Composable (Boolean) -> Unit = { _ ->
    Illustration(
        kind = IllustrationKind.Box,
        size = 38.dp,
    )
}
