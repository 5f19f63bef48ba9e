/*
 * Places the confirm and cancel buttons side by side at fixed widths of 80 dp and 54 dp, with 5 dp
 * between them. The caller supplies each button as a composable that takes a modifier, so this
 * class sets their size while the caller sets their look and actions.
 */
package com.cyvador.bubbook.ui.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.width

internal class WidgetPendingButtonsRow(private val confirm: @Composable (GlanceModifier) -> Unit, private val cancel: @Composable (GlanceModifier) -> Unit) : @Composable RowScope.() -> Unit {
    @Composable
    override fun RowScope.invoke() {
        confirm(
            GlanceModifier
                .width(80.dp),
        )
        Spacer(modifier = GlanceModifier.width(5.dp))
        cancel(
            GlanceModifier
                .width(54.dp),
        )
    }
}
