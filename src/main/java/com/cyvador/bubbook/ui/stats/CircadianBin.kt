/*
 * Pairs an event count with a float fraction in one immutable value.
 */
package com.cyvador.bubbook.ui.stats

data class CircadianBin(
    val count: Int,
    val fraction: Float,
)
