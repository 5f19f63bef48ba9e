/*
 * Maps each TapeTone to a translucent palette colour whose alpha depends on day or night mode, and
 * draws a Box in that colour clipped to tapeShape; Tape has no size of its own, so the caller's
 * modifier must size it.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.cyvador.bubbook.ui.theme.LocalAppPalette

@Composable
fun tapeColor(tone: TapeTone): Color {
    val p = LocalAppPalette.current
    return when (tone) {
        // Blush keeps 0.7 alpha in both modes, while Indigo is most opaque at night (0.5 versus
        // 0.35).
        TapeTone.Mustard -> p.mustard.copy(alpha = if (p.night) 0.7f else 0.6f)
        TapeTone.Sage -> p.sage.copy(alpha = if (p.night) 0.5f else 0.55f)
        TapeTone.Blush -> p.blush.copy(alpha = 0.7f)
        TapeTone.Indigo -> p.indigo.copy(alpha = if (p.night) 0.5f else 0.35f)
    }
}

@Composable
fun Tape(color: Color, modifier: Modifier = Modifier) {
    Box(
        modifier
            .background(color, tapeShape),
    )
}
