/*
 * Holds a private integer rectangle: position x, y and size w, h.
 */
package com.cyvador.bubbook.ui.components.sketch

internal data class TabAnchor(val x: Int, val y: Int, val w: Int, val h: Int)
