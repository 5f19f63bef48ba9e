/*
 * Draws a row's icon in its colour as a CustomIllustration of a fixed 30 dp size.
 */
package com.cyvador.bubbook.ui.custom

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.ui.components.sketch.CustomIllustration

@Composable
fun CustomTypeRowIllustration(row: CustomTypeRowUi) {
    CustomIllustration(icon = row.icon, color = row.color, size = 30.dp)
}
