/*
 * Describes a page bar button: its label, click callback, enabled flag and test tag.
 */
package com.cyvador.bubbook.ui.components.sketch

data class PageBarAction(
    val text: String,
    val onClick: () -> Unit,
    val enabled: Boolean,
    val testTag: String,
)
