/*
 * Section label on a strip of tape, with an optional aside text after it, and the small eyebrow
 * caption used above dialog titles.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.ui.theme.LocalAppPalette

/** 胶带标签：文字贴在 [tone] 色（或 [color]）的胶带上，[aside] 为其后的浅色说明。 */
@Composable
fun TapeLabel(
    text: String,
    modifier: Modifier = Modifier,
    aside: String? = null,
    tone: TapeTone = TapeTone.Mustard,
    color: Color? = null,
) {
    // The label and the aside both take their colours from this palette.
    val p = LocalAppPalette.current
    // The 10.dp spacing separates the taped label from the aside. Without an aside, the row holds
    // only the tape.
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The Text gives the Box its size, and matchParentSize makes the tape cover exactly the
        // text plus its 12.dp by 3.dp padding.
        Box {
            // An explicit color overrides the tone's tape colour.
            Tape(color ?: tapeColor(tone), Modifier.matchParentSize())
            Text(
                text,
                color = p.ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 3.dp),
            )
        }
        // The aside is ink3 at 12.sp and is cut to one line.
        aside?.let { Text(it, color = p.ink3, fontSize = 12.sp, maxLines = 1) }
    }
}

/** 标题上方的小号眉题。 */
@Composable
fun SketchEyebrow(text: String) {
    // The wider letter spacing and the ink3 colour set the eyebrow apart from the title below it.
    Text(text, color = LocalAppPalette.current.ink3, fontSize = 12.sp, letterSpacing = 1.sp)
}
