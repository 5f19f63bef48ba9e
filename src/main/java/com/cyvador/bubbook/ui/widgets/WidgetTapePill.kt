/*
 * Renders a widget title as one bold line in a caller-chosen colour. Being a no-argument
 * composable, an instance fits the tapePill slot of WidgetHeaderRow.
 */
package com.cyvador.bubbook.ui.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

internal class WidgetTapePill(private val title: String, private val titleColor: Color, private val compact: Boolean) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The compact flag lowers the font from 12 sp to 10 sp. Setting maxLines = 1 stops a long
        // title from wrapping onto a second line.
        Text(
            text = title,
            style = TextStyle(
                color = ColorProvider(titleColor),
                fontSize = (if (compact) 10 else 12).sp,
                fontWeight = FontWeight.Bold,
            ),
            maxLines = 1,
        )
    }
}
