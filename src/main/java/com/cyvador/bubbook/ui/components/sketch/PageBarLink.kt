/*
 * A page bar link with a label, click callback and test tag, but no enabled flag.
 */
package com.cyvador.bubbook.ui.components.sketch

data class PageBarLink(
    val text: String,
    val onClick: () -> Unit,
    val testTag: String,
)
