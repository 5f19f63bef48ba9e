/*
 * Pairs two same-length, zero-filled int arrays, indexed by bar slot.
 */
package com.cyvador.bubbook.ui.stats

/** Left offsets and widths for [count] bar slots. */
internal class BarSlots(count: Int) {
    val left = IntArray(count)
    val width = IntArray(count)
}
