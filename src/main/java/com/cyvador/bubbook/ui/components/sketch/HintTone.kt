/*
 * A fixed set of three hint tones: Blush, Mustard and Sage.
 */
package com.cyvador.bubbook.ui.components.sketch

enum class HintTone {
    Blush,
    Mustard,
    Sage,
}
