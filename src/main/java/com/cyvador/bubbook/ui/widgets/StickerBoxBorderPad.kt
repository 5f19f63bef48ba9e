/*
 * Insets the inner frame by the border width on every side, so the rim colour painted by
 * StickerBoxRim shows around it as a ring of that width.
 */
package com.cyvador.bubbook.ui.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding

@Suppress("FunctionName")
@Composable
internal fun StickerBoxBorderPad(
    border: Dp,
    radius: Dp,
    fill: Color,
    contentAlignment: Alignment,
    content: @Composable () -> Unit
) {
    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .padding(border)
    ) {
        // The same border value sets both this padding and the corner reduction in
        // StickerBoxInnerFrame, which keeps the ring even.
        StickerBoxInnerFrame(radius, border, fill, contentAlignment, content)
    }
}
