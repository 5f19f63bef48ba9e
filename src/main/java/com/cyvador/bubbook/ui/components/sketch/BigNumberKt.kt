/*
 * Draws a large centred number with an optional suffix, wobbly underline and click handling. It
 * also defines trimToLineBox, a layout modifier that shrinks the text's line box. The order of
 * BigNumber's modifier chain decides which sizes the padding, trimming and underline work on.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.appNumFontFeatures
import com.cyvador.bubbook.ui.theme.scrapNumStyle
import kotlin.math.roundToInt

/** Space kept below the digits for the underline. */
val underlineClearance = 10.dp

/**
 * Large display digits, centred, with an optional smaller trailing [sub] text.
 * A missing [value] shows a dash in `ink3`; [dim] paints the digits `ink3` too.
 * [underline] adds a wobbly underline below the digits, and [onClick] makes the
 * whole number pressable.
 */
@Composable
fun BigNumber(
    value: String?,
    sub: String? = null,
    testTag: String,
    modifier: Modifier = Modifier,
    size: BigNumberSize = BigNumberSize.Large,
    underline: Boolean = true,
    onClick: (() -> Unit)? = null,
    dim: Boolean = false,
) {
    val palette = LocalAppPalette.current
    // Only two sizes exist, so the else branch is Medium. Its digits are 48sp against 66sp for
    // Large.
    val fontSize = if (size == BigNumberSize.Large) 66.sp else 48.sp
    val subSize = if (size == BigNumberSize.Large) 20.sp else 17.sp
    // This is kept apart from dim because a null value also gets the dash. Both cases end up
    // painted ink3.
    val placeholder = value == null
    // Padding sits outside trimToLineBox. The underline clearance is therefore added after
    // trimming and never cut away by it.
    Row(
        modifier
            .fillMaxWidth()
            .then(
                if (underline) Modifier.padding(bottom = underlineClearance) else Modifier,
            )
            .trimToLineBox(fontSize)
            .then(if (underline) Modifier.wobbleUnderline(palette.ink.copy(alpha = 0.8f), 150.dp, 61) else Modifier)
            .then(if (onClick != null) Modifier.appClickable(onClick = onClick) else Modifier)
            .testTag(testTag),
        horizontalArrangement = Arrangement.Center,
    ) {
        // The line height of 0.95em matches the 0.95 factor used by trimToLineBox.
        Text(
            text = value ?: "—",
            style = scrapNumStyle(fontSize, if (placeholder || dim) palette.ink3 else palette.ink)
                .copy(fontFeatureSettings = appNumFontFeatures, lineHeight = .95.em),
            textAlign = TextAlign.Center,
            modifier = Modifier.alignByBaseline(),
        )
        // The suffix colour depends only on dim. With a null value and no dim, the dash is ink3
        // but the suffix stays ink.
        if (sub != null) {
            // Aligned by baseline with the digits.
            Text(
                text = sub, color = if (dim) palette.ink3 else palette.ink, fontSize = subSize, lineHeight = subSize,
                modifier = Modifier.alignByBaseline().padding(start = 4.dp, end = 8.dp),
            )
        }
    }
}

/**
 * Trims the measured line box to about `0.95 × fontSize`, centred on the text,
 * so the layout hugs the digits. The height never drops below the incoming
 * minimum height.
 */
fun Modifier.trimToLineBox(fontSize: TextUnit): Modifier =
    layout { measurable, constraints ->
        val placeable = measurable.measure(constraints.copy(minHeight = 0))
        // At density 2, 66sp is 132px. Multiplied by 0.95 that is 125.4, which rounds to 125.
        val capped = (fontSize.toPx() * .95f).roundToInt()
        // This is the trim for each side, using integer division. A 150px line gives (150 − 125) /
        // 2 = 12. A line shorter than capped is not trimmed.
        val trimmed = ((placeable.height - capped) / 2).coerceAtLeast(0)
        // Continuing the example, 150 − 24 = 126. An odd difference leaves one pixel over capped.
        // The child was measured with minHeight 0, so the incoming minimum is restored here.
        val height = (placeable.height - trimmed * 2).coerceAtLeast(constraints.minHeight)
        // Shifting up by trimmed keeps the text centred in the smaller box. The trimmed rows fall
        // outside the reported bounds.
        layout(placeable.width, height) { placeable.place(0, -trimmed) }
    }
