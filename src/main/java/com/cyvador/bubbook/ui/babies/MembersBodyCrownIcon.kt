/*
 * Draws a crown line icon in the palette's ink colour. Because invoke is composable, it can only
 * be called during composition.
 */
package com.cyvador.bubbook.ui.babies

import androidx.compose.runtime.Composable
import com.cyvador.bubbook.ui.components.sketch.PaperLineIcon
import com.cyvador.bubbook.ui.theme.AppPalette
import com.cyvador.bubbook.ui.theme.LucideIcons

private class MembersBodyCrownIcon(
    private val palette: AppPalette,
) {
    @Composable
    fun invoke() {
        PaperLineIcon(LucideIcons.Crown, palette.ink)
    }
}
