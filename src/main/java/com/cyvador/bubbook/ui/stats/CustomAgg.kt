/*
 * Mutable tally for one custom group: a count, summed seconds and a timer flag, with fixed name,
 * icon and colour.
 */
package com.cyvador.bubbook.ui.stats

/** Intermediate accumulator for one custom-type group during aggregation. */
internal class CustomAgg(
    val name: String,
    val iconKey: String,
    val colorHex: String,
) {
    var count: Int = 0
    var durationSec: Int = 0
    var timer: Boolean = false
}
