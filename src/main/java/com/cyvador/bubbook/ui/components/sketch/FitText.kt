/*
 * Shrinks single-line text one step per layout until it fits its width, drawing nothing until the
 * size settles. Each overflowing layout lowers the font size state, which recomposes and lays out
 * again. Once the text fits or reaches the minimum size, drawing is enabled.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import kotlin.math.max

@Composable
fun FitText(
    text: String,
    color: Color,
    fontSize: TextUnit,
    modifier: Modifier = Modifier,
    minFontSize: TextUnit = 10.sp,
    lineHeight: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign? = null,
    scaleLineHeight: Boolean = true,
) {
    // Both states are keyed on text and fontSize, so a new string or base size restarts from full
    // size and hides the text again.
    var resolvedFontSize by remember(text, fontSize) { mutableStateOf(fontSize) }
    var isReady by remember(text, fontSize) { mutableStateOf(false) }
    // Once true, overflow switches from clipping to ellipsis and layout stops shrinking.
    val isAtMinSize = resolvedFontSize.value <= minFontSize.value
    // 行高随实际字号按比例缩放
    val resolvedLineHeight = if (lineHeight == TextUnit.Unspecified || !scaleLineHeight) {
        // Otherwise, for example, a 20sp line height at base 16sp becomes 15sp when the font
        // shrinks to 12sp.
        lineHeight
    } else {
        (lineHeight.value * resolvedFontSize.value / fontSize.value).sp
    }

    Text(
        text = text,
        modifier = modifier.drawWithContent { if (isReady) drawContent() },
        color = color,
        fontSize = resolvedFontSize,
        fontWeight = fontWeight,
        textAlign = textAlign,
        lineHeight = resolvedLineHeight,
        softWrap = false,
        maxLines = 1,
        overflow = if (isAtMinSize) TextOverflow.Ellipsis else TextOverflow.Clip,
        onTextLayout = { result ->
            val didOverflow = result.hasVisualOverflow
            // 溢出时每次缩小 0.5sp,直到不溢出或到达最小字号后才显示
            if (didOverflow && !isAtMinSize && result.size.width > 0) {
                // Clamped to the floor: 10.3sp steps to 10sp, not 9.8sp.
                resolvedFontSize = max(minFontSize.value, resolvedFontSize.value - 0.5f).sp
            } else {
                // Also reached when the measured width is zero, so the text is shown at its
                // current size.
                isReady = true
            }
        },
    )
}
