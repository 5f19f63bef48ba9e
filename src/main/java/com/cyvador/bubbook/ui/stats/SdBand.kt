/*
 * One SD level's curve as parallel lists of x and y.
 */
package com.cyvador.bubbook.ui.stats

data class SdBand(val level: Int, val xs: List<Double>, val ys: List<Double>)
