/*
 * Runs the column-scoped content inside the caller's ColumnScope, so its children lay out directly
 * in that column.
 */
package com.cyvador.bubbook.ui.widgets

import androidx.compose.runtime.Composable
import androidx.glance.layout.ColumnScope

@Suppress("FunctionName")
@Composable
internal fun ColumnScope.WidgetCardContent(content: @Composable ColumnScope.() -> Unit) {
    content()
}
