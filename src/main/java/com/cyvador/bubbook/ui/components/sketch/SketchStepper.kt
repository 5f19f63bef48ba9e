/*
 * Lays out a horizontal value editor: a minus button, a centered value span and a plus button,
 * each tagged with testTagPrefix plus a suffix. SketchStepper picks its sizes from the compact
 * flag and passes them to both StepButton calls, so the two buttons always share one size and one
 * font size. StepButton strokes its own outline from a remembered WobbleShape and dims the stroke
 * and glyph together when disabled. The caller owns the value and does all stepping in onMinus and
 * onPlus, and this code only shows the string it is given.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.appNumFontFeatures
import com.cyvador.bubbook.ui.theme.scrapNumStyle

/**
 * Value Editor: a wobbly −/+ pair with a rolling middle value.
 * [onValueClick] (optional) makes the value span tappable.
 * The buttons are drawn as outlines only, without fill.
 */
@Composable
fun SketchStepper(
    value: String,
    unitText: String?,
    onMinus: () -> Unit,
    onPlus: () -> Unit,
    onValueClick: (() -> Unit)?,
    testTagPrefix: String,
    modifier: Modifier = Modifier,
    enabledMinus: Boolean = true,
    enabledPlus: Boolean = true,
    compact: Boolean = false,
    valueMinWidth: Dp = 56.dp,
    gap: Dp? = null,
) {
    val palette = LocalAppPalette.current
    // Compact mode shrinks all sizes together: 30.dp buttons with 19.sp glyphs and 21.sp value
    // text, against 36.dp, 22.sp and 26.sp otherwise.
    val buttonSize = if (compact) 30.dp else 36.dp
    val buttonTextSp = if (compact) 19.sp else 22.sp
    val valueTextSp = if (compact) 21.sp else 26.sp
    // An explicit gap wins even in compact mode. With gap null, compact gives 10.dp and the
    // default gives 14.dp, which spacedBy puts between each pair of the three children.
    val resolvedGap = gap ?: if (compact) 10.dp else 14.dp
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(resolvedGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The seeds 0x33 and 0x34 differ, so each button builds its own WobbleShape and has its
        // own remember key.
        StepButton(
            text = "\u2212",
            seed = 0x33,
            enabled = enabledMinus,
            onClick = onMinus,
            tag = "${testTagPrefix}_minus",
            buttonSize = buttonSize,
            fontSize = buttonTextSp,
        )
        // widthIn only sets a floor, so a value wider than valueMinWidth (56.dp by default) still
        // widens the span and pushes the plus button outward.
        Row(
            modifier = Modifier
                .widthIn(min = valueMinWidth)
                .then(
                    if (onValueClick != null) {
                        // The span becomes clickable only when onValueClick is set. With null, the
                        // plain Modifier leaves it inert, and the test tag is applied in both
                        // cases.
                        Modifier.appClickable(onClick = onValueClick)
                    } else {
                        Modifier
                    },
                )
                .testTag("${testTagPrefix}_value"),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RollingNumber(
                value = value,
                style = scrapNumStyle(valueTextSp, palette.ink).copy(
                    fontFeatureSettings = appNumFontFeatures,
                ),
                textAlign = TextAlign.Center,
            )
            // When a unit is given, a 2.dp spacer separates it from the value. The unit keeps a
            // fixed 17.sp size whether or not compact is set.
            if (unitText != null) {
                Spacer(Modifier.size(2.dp))
                Text(
                    text = unitText,
                    color = palette.ink,
                    fontSize = 17.sp,
                    lineHeight = 17.sp,
                )
            }
        }
        // This button uses the same size and font as the minus button, and only the glyph, seed,
        // enabled flag and callback differ.
        StepButton(
            text = "+",
            seed = 0x34,
            enabled = enabledPlus,
            onClick = onPlus,
            tag = "${testTagPrefix}_plus",
            buttonSize = buttonSize,
            fontSize = buttonTextSp,
        )
    }
}

@Composable
private fun StepButton(
    text: String,
    seed: Int,
    enabled: Boolean,
    onClick: () -> Unit,
    tag: String,
    buttonSize: Dp,
    fontSize: TextUnit,
) {
    val palette = LocalAppPalette.current
    // A disabled button keeps the ink color at 35% alpha for both stroke and glyph, so it stays
    // visible while reading as inactive.
    val color = if (enabled) palette.ink else palette.ink.copy(alpha = 0.35f)
    // The shape is rebuilt only when seed or buttonSize changes. Its first argument is half the
    // button size, for example 15.dp for a 30.dp compact button.
    val shape = remember(seed, buttonSize) { WobbleShape(buttonSize / 2, seed) }
    Box(
        modifier = Modifier
            .size(buttonSize)
            .appClickable(enabled = enabled, onClick = onClick)
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(buttonSize)
                .drawBehind {
                    // The outline is computed during drawing from the current size and layout
                    // direction, and the 1.6.dp stroke width is converted to pixels with the
                    // current density.
                    val outline = shape.createOutline(size, layoutDirection, this)
                    // The cast requires WobbleShape to return a generic path outline, and any
                    // other Outline type would throw here.
                    val path = (outline as Outline.Generic).path
                    drawPath(
                        path = path,
                        color = color,
                        style = Stroke(
                            width = 1.6.dp.toPx(),
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round,
                        ),
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // lineHeight equals fontSize, so the glyph's line box is no taller than the font size
            // while the Box centers it.
            Text(text = text, color = color, fontSize = fontSize, lineHeight = fontSize)
        }
    }
}
