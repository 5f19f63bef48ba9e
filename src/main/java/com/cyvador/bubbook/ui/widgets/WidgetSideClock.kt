/*
 * Draws a clock string as a single line inside a column. The caller supplies the font size, and
 * two flags choose the colour and the weight.
 */
package com.cyvador.bubbook.ui.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.TextUnit
import androidx.glance.layout.ColumnScope
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

internal class WidgetSideClock(private val clock: String, private val on: Boolean, private val theme: WidgetGlanceTheme, private val clockSize: TextUnit, private val dense: Boolean) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun ColumnScope.invoke() {
        // The on flag switches the colour from theme.ink to theme.onAccent. The dense flag raises
        // the weight from Medium to Bold, and maxLines = 1 keeps the time on one line.
        Text(
            text = clock,
            style = TextStyle(
                color = ColorProvider(if (on) theme.onAccent else theme.ink),
                fontSize = clockSize,
                fontWeight = if (dense) FontWeight.Bold else FontWeight.Medium,
            ),
            maxLines = 1,
        )
    }
}
