/*
 * Paints the innermost layer of the sticker box: a full-size rounded box in the fill colour that
 * aligns and holds the caller's content. StickerBoxBorderPad provides the inset that this corner
 * radius is measured against.
 */
package com.cyvador.bubbook.ui.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.fillMaxSize

@Suppress("FunctionName")
@Composable
internal fun StickerBoxInnerFrame(
    radius: Dp,
    border: Dp,
    fill: Color,
    contentAlignment: Alignment,
    content: @Composable () -> Unit
) {
    // Inner corners shrink by the border width so they stay concentric with the rim.
    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .cornerRadius(radius - border)
            .background(fill),
        contentAlignment = contentAlignment
    ) {
        // For example, radius 16.dp and border 2.dp give a 14.dp inner corner.
        StickerBoxContentSlot(content)
    }
}
