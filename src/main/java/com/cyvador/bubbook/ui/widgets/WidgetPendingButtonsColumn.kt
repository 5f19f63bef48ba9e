/*
 * Stacks the confirm button above the cancel button with 5 dp between them. It is the column form
 * of WidgetPendingButtonsRow and takes the same two modifier-accepting composables. Each button
 * gets a fillMaxWidth modifier, so both stretch to the column's width instead of having fixed
 * widths.
 */
package com.cyvador.bubbook.ui.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height

internal class WidgetPendingButtonsColumn(private val confirm: @Composable (GlanceModifier) -> Unit, private val cancel: @Composable (GlanceModifier) -> Unit) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun ColumnScope.invoke() {
        confirm(
            GlanceModifier
                .fillMaxWidth(),
        )
        Spacer(modifier = GlanceModifier.height(5.dp))
        cancel(
            GlanceModifier
                .fillMaxWidth(),
        )
    }
}
