/*
 * Empty-state note: an illustration over a line of muted text, with an optional title.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.ui.theme.LocalAppPalette

/** 空状态：插画 + 说明文字（可带标题），距顶 [topPadding]。 */
@Composable
fun EmptyNote(
    kind: IllustrationKind,
    text: String,
    modifier: Modifier = Modifier,
    title: String? = null,
    topPadding: Dp = 32.dp,
    size: Dp = 72.dp,
) {
    // The palette is read once here and feeds both text colours below, so the title and the body
    // switch between day and night together.
    val p = LocalAppPalette.current
    // Only the top padding follows topPadding, while the other three sides stay at 24.dp. spacedBy
    // puts 10.dp between the illustration, the title and the text, and a missing title leaves no
    // extra gap.
    Column(
        modifier = modifier.padding(top = topPadding, start = 24.dp, end = 24.dp, bottom = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Illustration(kind, size)
        // A null title skips the whole Text, so the note is just the illustration over the line.
        title?.let { Text(it, color = p.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center) }
        // The body uses ink2, which is lighter than the title's ink, so it reads as the muted
        // line.
        Text(text, color = p.ink2, fontSize = 14.sp, textAlign = TextAlign.Center)
    }
}
