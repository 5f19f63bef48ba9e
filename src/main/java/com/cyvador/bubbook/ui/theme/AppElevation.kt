/*
 * Shadow elevation values in dp for cards, floating overlays and dialogs.
 */
package com.cyvador.bubbook.ui.theme

import androidx.compose.ui.unit.dp

object AppElevation {
    val Card = 3.dp
    val OverlayBall = 4.dp
    val OverlayPanel = 6.dp
    val Dialog = 12.dp
}
