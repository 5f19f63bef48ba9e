/*
 * Runs the content lambda as it is, with no modifier or layout.
 */
package com.cyvador.bubbook.ui.widgets

import androidx.compose.runtime.Composable

@Suppress("FunctionName")
@Composable
internal fun StickerBoxContentSlot(content: @Composable () -> Unit) {
    content()
}
