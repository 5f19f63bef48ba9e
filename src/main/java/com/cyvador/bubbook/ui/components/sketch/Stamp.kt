/*
 * Draws a short one-line label as a stamp tilted by six degrees, with colours taken from the
 * palette in LocalAppPalette. Each tone sets the text colour, and only Solid fills the background.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.ui.theme.LocalAppPalette

/**
 * 倾斜的小徽标，按 [tone] 取色；[StampTone.Solid] 为实心底。
 */
@Composable
fun Stamp(
    text: String,
    modifier: Modifier = Modifier,
    tone: StampTone = StampTone.Coral,
) {
    val palette = LocalAppPalette.current
    val color = when (tone) {
        StampTone.Coral -> palette.coral
        StampTone.Sage -> palette.sage
        StampTone.Indigo -> palette.indigo
        StampTone.Mustard -> palette.mustard
        StampTone.Muted -> palette.ink3
        StampTone.Solid -> palette.onAccent
    }
    // Solid uses coral for both the fill and the border, with onAccent text. Every other tone
    // keeps a transparent background and draws its outline in the text colour.
    val bg = if (tone == StampTone.Solid) palette.coral else Color.Transparent
    val border = if (tone == StampTone.Solid) palette.coral else color
    val shape = RoundedCornerShape(4.dp)

    // The graphics layer comes before the background, border and padding, so the fill and outline
    // tilt along with the text. The measured layout size stays unrotated.
    Text(
        text = text,
        modifier = modifier
            .graphicsLayer { rotationZ = -6f }
            .background(bg, shape)
            .border(1.4.dp, border, shape)
            .padding(start = 6.dp, top = 3.dp, end = 6.dp, bottom = 2.dp),
        color = color,
        fontSize = 11.5.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 12.sp,
        softWrap = false,
        maxLines = 1,
    )
}
