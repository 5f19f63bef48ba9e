/*
 * Fills all available space with one empty box, rounded by radius and painted with shadowColor; it
 * has no children, so it adds only colour.
 */
package com.cyvador.bubbook.ui.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Box
import androidx.glance.layout.fillMaxSize

// Rounded shadow layer drawn behind the sticker.
@Suppress("FunctionName")
@Composable
internal fun StickerBoxBackdrop(radius: Dp, shadowColor: Color) {
    // The empty trailing lambda gives the box no content.
    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .cornerRadius(radius)
            .background(shadowColor)
    ) {}
}
