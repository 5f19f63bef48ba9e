/*
 * Draws a 44dp square, hand-drawn-style button showing an up arrow that runs the caller's onClick
 * when tapped. It takes its colours from the current app palette. A hard shadow is painted behind
 * a wobbly sketch card, using the same shape so the two outlines line up.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.theme.LocalAppPalette

@Composable
fun ScrollTopButton(
    contentDescription: String,
    onClick: () -> Unit,
    testTag: String,
    modifier: Modifier = Modifier,
) {
    val palette = LocalAppPalette.current
    // One colour serves both the card stroke and the icon tint, so they always match in day and
    // night modes.
    val fg = if (palette.night) palette.lamp else palette.ink
    // Remembered so recomposition reuses one shape; its arguments equal those passed to
    // sketchCard, keeping shadow and card outlines identical.
    val shape = remember { WobbleShape(22.dp, 61) }
    Box(
        modifier = modifier
            .size(44.dp)
            .graphicsLayer { rotationZ = 4f }
            .testTag(testTag)
            .semantics {
                // The receiver prefix is needed because the parameter has the same name as the
                // semantics property.
                this.contentDescription = contentDescription
                role = Role.Button
            }
            .appClickable(pressScale = 0.88f, onClick = onClick)
            .drawBehind {
                // Hard drop shadow: the card outline drawn offset behind the card.
                val outline = shape.createOutline(size, layoutDirection, this)
                // The cast throws ClassCastException unless the shape yields a generic path
                // outline.
                val path = (outline as Outline.Generic).path
                val px = 2.5.dp.toPx()
                translate(px, px) { drawPath(path, palette.hardShadow) }
            }
            .sketchCard(
                palette.surface,
                fg,
                22.dp,
                61,
                1.6.dp,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The description is null because the Box semantics already announce the button.
        Icon(
            imageVector = UpArrow,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = fg,
        )
    }
}

/**
 * Built once per process; the two paths in a 24 by 24 box draw the shaft and the arrowhead.
 */
private val UpArrow = strokeIcon(
    "scroll_top_arrow",
    24f,
    24f,
    2.1f,
    "M12.2 19.5 C11.7 15 12.4 10 11.9 5.6",
    "M6.4 11 C8.3 9.2 10.2 7.4 11.9 5.3 C13.6 7.3 15.4 9 17.6 10.7",
)
