/*
 * Chooses between two clickable forms of the confirmation, and both fire onOpen when tapped. When
 * expanded it shows a single bold line; otherwise it builds a column that hands off to
 * WidgetConfirmBodyContent. The wide and dense flags are only read on the column path.
 */
package com.cyvador.bubbook.ui.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.fillMaxWidth
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

@Suppress("FunctionName")
@Composable
internal fun WidgetConfirmBodyLayout(
    expanded: Boolean,
    detail: String,
    headline: String,
    onOpen: Action,
    theme: WidgetGlanceTheme,
    wide: Boolean,
    dense: Boolean
) {
    // Expanded layouts fold headline and detail into a single line.
    if (expanded) {
        // With headline "Saved" and detail "2 items" this shows "✓ Saved · 2 items"; an empty
        // detail drops the separator. The size is fixed at 12sp on one line, so long text is cut.
        Text(
            text = if (detail.isNotEmpty()) "✓ $headline · $detail" else "✓ $headline",
            modifier = GlanceModifier
                .fillMaxWidth()
                .clickable(
                    onOpen
                ),
            style = TextStyle(
                color = ColorProvider(theme.confirmInk),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            ),
            maxLines = 1
        )
    } else {
        // The whole column is the tap target; wide aligns children to the start edge, otherwise
        // they are centred.
        Column(
            modifier = GlanceModifier
                .fillMaxWidth()
                .clickable(
                    onOpen
                ),
            horizontalAlignment = if (wide) Alignment.Start else Alignment.CenterHorizontally
        ) {
            // Named arguments keep headline and detail, both Strings, from being swapped without
            // notice.
            WidgetConfirmBodyContent(
                headline = headline,
                theme = theme,
                dense = dense,
                wide = wide,
                detail = detail
            )
        }
    }
}
