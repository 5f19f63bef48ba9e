/*
 * Paints the outermost layer of the sticker box: a rounded box in the rim colour.
 * StickerBoxBorderPad and StickerBoxInnerFrame nest inside it, so only a border-wide band of rim
 * stays visible. The radius, border, fill, alignment and content values pass down each level
 * unchanged to the content slot.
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
internal fun StickerBoxRim(
    radius: Dp,
    rim: Color,
    border: Dp,
    fill: Color,
    contentAlignment: Alignment,
    content: @Composable () -> Unit
) {
    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .cornerRadius(radius)
            .background(rim)
    ) {
        StickerBoxBorderPad(border, radius, fill, contentAlignment, content)
    }
}
