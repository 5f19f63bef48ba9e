/*
 * Stacks confirm over cancel at full column width, in the same way as WidgetPendingButtonsColumn.
 * The only difference is that the spacing between the two buttons depends on the dense flag.
 */
package com.cyvador.bubbook.ui.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height

internal class WidgetPendingDenseButtonsColumn(private val confirm: @Composable (GlanceModifier) -> Unit, private val dense: Boolean, private val cancel: @Composable (GlanceModifier) -> Unit) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun ColumnScope.invoke() {
        confirm(
            GlanceModifier
                .fillMaxWidth(),
        )
        // With dense set, the gap shrinks from 5 dp to 4 dp, which makes the stack 1 dp shorter.
        // Otherwise the layout is identical.
        Spacer(modifier = GlanceModifier.height(if (dense) 4.dp else 5.dp))
        cancel(
            GlanceModifier
                .fillMaxWidth(),
        )
    }
}
