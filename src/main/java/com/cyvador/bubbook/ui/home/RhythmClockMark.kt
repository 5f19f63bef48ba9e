/*
 * Pairs an hour with its frac position on the rhythm chart.
 */
package com.cyvador.bubbook.ui.home

data class RhythmClockMark(val hour: Int, val frac: Float)
