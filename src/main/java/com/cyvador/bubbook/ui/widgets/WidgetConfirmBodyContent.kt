/*
 * Adds the confirmation headline with a check mark, and an optional detail line, to the caller's
 * column. dense picks smaller font sizes, and wide switches the text from centred to
 * start-aligned.
 */
package com.cyvador.bubbook.ui.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.height
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

@Suppress("FunctionName")
@Composable
internal fun ColumnScope.WidgetConfirmBodyContent(
    headline: String,
    theme: WidgetGlanceTheme,
    dense: Boolean,
    wide: Boolean,
    detail: String
) {
    // The bold headline is cut to one line, at 12sp when dense and 15sp otherwise.
    Text(
        text = "✓ $headline",
        style = TextStyle(
            color = ColorProvider(theme.confirmInk),
            fontSize = if (dense) 12.sp else 15.sp,
            fontWeight = FontWeight.Bold,
            textAlign = if (wide) TextAlign.Start else TextAlign.Center
        ),
        maxLines = 1
    )
    // An empty detail skips both the spacer and the second text, so no 2dp gap is left under the
    // headline.
    if (detail.isNotEmpty()) {
        Spacer(modifier = GlanceModifier.height(2.dp))
        // The detail can wrap to two lines, at 9.5sp when dense or 11sp otherwise, in the same
        // confirm ink colour.
        Text(
            text = detail,
            style = TextStyle(
                color = ColorProvider(theme.confirmInk),
                fontSize = if (dense) 9.5.sp else 11.sp,
                textAlign = if (wide) TextAlign.Start else TextAlign.Center
            ),
            maxLines = 2
        )
    }
}
