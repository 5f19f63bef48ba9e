/*
 * Shows the widget_pending string resource, read through widgetString, as a single bold 10 sp line
 * in the theme's ink colour. WidgetPendingRow invokes it inside its tape-coloured badge.
 */
package com.cyvador.bubbook.ui.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.cyvador.bubbook.R

internal class WidgetPendingLabel(private val theme: WidgetGlanceTheme) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The size here is fixed and does not react to a compact flag, unlike the title in
        // WidgetTapePill.
        Text(
            text = widgetString(R.string.widget_pending),
            style = TextStyle(
                color = ColorProvider(theme.ink),
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            ),
            maxLines = 1,
        )
    }
}
