/*
 * Builds the top row of a Glance widget: an illustration, a title slot, and then either a tap
 * target or a short trailing label pushed to the far end. The class is itself a RowScope lambda,
 * so an instance can be passed where a Row's content is expected and runs when that Row composes.
 * The toggle action wins over the label, and if neither applies the row ends right after the
 * title.
 */
package com.cyvador.bubbook.ui.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind

internal class WidgetHeaderRow(private val kind: IllustrationKind, private val onDark: Boolean, private val compact: Boolean, private val tapePill: @Composable () -> Unit, private val toggle: Action?, private val confirmed: Boolean, private val theme: WidgetGlanceTheme, private val small: String, private val live: Boolean) : @Composable RowScope.() -> Unit {
    @Composable
    override fun RowScope.invoke() {
        // The compact flag shrinks both the illustration (15 dp instead of 20 dp) and the gap
        // after it (3 dp instead of 4 dp).
        WidgetIllustration(kind = kind, onDark = onDark, size = if (compact) 15.dp else 20.dp)
        Spacer(modifier = GlanceModifier.width(if (compact) 3.dp else 4.dp))
        tapePill()
        if (toggle != null) {
            // The weighted spacer takes up the leftover width, so the glyph sits flush at the
            // row's end. Its colour switches to confirmInk when confirmed is set.
            Spacer(modifier = GlanceModifier.defaultWeight())
            Text(
                text = "⇄",
                modifier = GlanceModifier.clickable(toggle).padding(horizontal = 3.dp),
                style = TextStyle(
                    color = ColorProvider(if (confirmed) theme.confirmInk else theme.ink2),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
        } else if (!compact && small.isNotEmpty()) {
            // This branch runs only when there is no toggle. A compact row, or an empty small
            // string, shows nothing here. Colour precedence is confirmed first, then live, then
            // ink2.
            Spacer(modifier = GlanceModifier.defaultWeight())
            Text(
                text = small,
                style = TextStyle(
                    color = ColorProvider(if (confirmed) theme.confirmInk else if (live) theme.liveSub else theme.ink2),
                    fontSize = 11.sp,
                ),
                maxLines = 1,
            )
        }
    }
}
