/*
 * Draws a tilted sticky note whose fill, rotation and downward nudge all come from its PostTone.
 * The note stacks a one-line label, a value row, an optional caption and optional extra content in
 * a column, over a flat shadow. PostNumber is meant to fill that value row: it shows a large
 * rolling number and an optional unit, and both sit on a shared text baseline.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.appNumFontFeatures
import com.cyvador.bubbook.ui.theme.scrapNumStyle

@Composable
fun PostIt(
    tone: PostTone,
    label: String,
    modifier: Modifier = Modifier,
    caption: String? = null,
    compact: Boolean = false,
    content: (@Composable ColumnScope.() -> Unit)? = null,
    value: @Composable RowScope.() -> Unit
) {
    val palette = LocalAppPalette.current
    val bg = when (tone) {
        PostTone.Yellow -> palette.postYellow
        PostTone.Green -> palette.postGreen
        PostTone.Pink -> palette.postPink
        PostTone.Blue -> palette.postBlue
        // Red has no palette color of its own, so lerp mixes surface 32% of the way toward danger,
        // which gives a soft warning tint rather than full danger.
        PostTone.Red -> lerp(palette.surface, palette.danger, 0.32f)
    }
    // These are rotationZ degrees, and the signs alternate between tones so neighbouring notes
    // lean different ways.
    val rot = when (tone) {
        PostTone.Yellow -> -2f
        PostTone.Pink -> 1.6f
        PostTone.Green -> -1f
        PostTone.Blue -> 1.2f
        PostTone.Red -> 1.6f
    }
    // This is applied as translationY inside graphicsLayer, so it only moves the drawing down;
    // layout size and neighbouring items stay where they are.
    val offset = when (tone) {
        PostTone.Yellow -> 0.dp
        PostTone.Pink -> 4.dp
        PostTone.Green -> 2.dp
        PostTone.Blue -> 0.dp
        PostTone.Red -> 4.dp
    }
    // At night the shadow is black at 35% alpha; otherwise it is hardShadow at 12%, so it stays
    // faint on a light surface.
    val shadowFill = if (palette.night) Color.Black.copy(alpha = 0.35f) else palette.hardShadow.copy(alpha = 0.12f)
    val horizontalPad = if (compact) 10.dp else 14.dp
    val topPad = if (compact) 12.dp else 14.dp
    val bottomPad = if (compact) 10.dp else 12.dp

    // The rotation and translation sit on this outer Box, so the note and its shadow tilt and move
    // together as one piece.
    Box(
        modifier =
            modifier
                .graphicsLayer {
                    rotationZ = rot
                    translationY = offset.toPx()
                }
    ) {
        // Hard offset shadow behind the note
        Box(
            modifier =
                Modifier
                    .matchParentSize()
                    .offset(x = 2.dp, y = 3.dp)
                    .background(shadowFill)
        )
        // The Column is declared after the shadow Box, so it draws on top. The shadow matches the
        // Column's size and, offset by 2 dp and 3 dp, shows only along the right and bottom edges.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(bg)
                    .padding(start = horizontalPad, top = topPad, end = horizontalPad, bottom = bottomPad)
        ) {
            Text(
                text = label,
                fontSize = if (compact) 12.5.sp else 14.sp,
                lineHeight = if (compact) 12.5.sp else 14.sp,
                color = palette.ink2,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Bottom,
                modifier = Modifier.padding(top = 4.dp, bottom = 2.dp),
                content = value
            )
            // The caption is capped at two lines; when it is null, no space is reserved for it.
            caption?.let {
                Text(
                    text = it,
                    fontSize = if (compact) 12.5.sp else 13.5.sp,
                    lineHeight = if (compact) 12.5.sp else 13.5.sp,
                    color = palette.ink,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The content runs in this Column's scope, so its children stack below the caption.
            content?.invoke(this)
        }
    }
}

@Composable
fun RowScope.PostNumber(
    number: String,
    unit: String?,
    compact: Boolean = false,
    testTag: String? = null,
    ariaLabel: String? = null,
    rollFrom: String? = null,
) {
    val palette = LocalAppPalette.current
    // A lineHeight of 1.em equals the font size, for example a 40 sp line for 40 sp digits, which
    // removes extra leading above the number.
    val baseStyle = scrapNumStyle(if (compact) 30.sp else 40.sp, palette.ink).let { s ->
        s.copy(
            fontFeatureSettings = appNumFontFeatures,
            lineHeight = 1.em
        )
    }
    RollingNumber(
        value = number,
        style = baseStyle,
        modifier = Modifier
            .alignByBaseline()
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
            .then(if (ariaLabel != null) Modifier.semantics { contentDescription = ariaLabel } else Modifier),
        startValue = rollFrom,
    )
    // The unit uses alignByBaseline like the number, so the smaller 15 sp text sits on the digits'
    // baseline instead of floating at the top.
    unit?.let {
        Text(
            text = it,
            modifier = Modifier
                .alignByBaseline()
                .padding(start = 1.dp, end = 3.dp),
            fontSize = 15.sp,
            lineHeight = 15.sp,
            color = palette.ink,
            maxLines = 1
        )
    }
}
