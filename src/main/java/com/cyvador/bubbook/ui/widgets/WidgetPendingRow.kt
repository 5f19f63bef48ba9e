/*
 * Lays out a row summarising a pending item: a small rounded badge holding WidgetPendingLabel, a 5
 * dp gap, then the bold summary text. Like the other row pieces, it is a RowScope lambda meant to
 * be passed as the content of a Glance Row.
 */
package com.cyvador.bubbook.ui.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.background
import androidx.glance.appwidget.cornerRadius
import androidx.glance.layout.Box
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

internal class WidgetPendingRow(private val theme: WidgetGlanceTheme, private val summary: String) : @Composable RowScope.() -> Unit {
    @Composable
    override fun RowScope.invoke() {
        // The background and padding both sit on this Box, so the tape colour shows around the
        // label with a 4 dp horizontal and 1 dp vertical inset.
        Box(
            modifier = GlanceModifier
                .cornerRadius(3.dp)
                .background(theme.tape)
                .padding(horizontal = 4.dp, vertical = 1.dp),
        ) {
            // WidgetPendingLabel(theme) creates the composable, and the trailing () invokes it
            // here, inside the Box.
            WidgetPendingLabel(theme)()
        }
        Spacer(modifier = GlanceModifier.width(5.dp))
        // The summary has no weight and is held to one line, so a long summary is cut off instead
        // of taking a second line.
        Text(
            text = summary,
            style = TextStyle(
                color = ColorProvider(theme.ink),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            ),
            maxLines = 1,
        )
    }
}
