/*
 * These are the tones Stamp accepts; only Solid gives a filled background.
 */
package com.cyvador.bubbook.ui.components.sketch

enum class StampTone {
    Coral,
    Sage,
    Indigo,
    Mustard,
    Muted,
    Solid,
}
