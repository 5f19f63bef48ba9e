/*
 * Pairs a key with display text and an illustration kind, private to this file.
 */
package com.cyvador.bubbook.ui.record

import com.cyvador.bubbook.ui.components.sketch.IllustrationKind

internal data class DiaperTypeTile(
    val key: String,
    val title: String,
    val subtitle: String,
    val kind: IllustrationKind
)
