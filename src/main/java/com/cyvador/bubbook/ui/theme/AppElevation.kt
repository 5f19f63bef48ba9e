/*
 * Shadow elevation values in dp for cards, floating overlays and dialogs.
 */
package com.cyvador.bubbook.ui.theme

import androidx.compose.ui.unit.dp

object AppElevation {
    val card = 3.dp
    val overlayBall = 4.dp
    val overlayPanel = 6.dp
    val dialog = 12.dp
}
