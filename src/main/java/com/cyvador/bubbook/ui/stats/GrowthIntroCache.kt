/*
 * Holds the reference strokes and the baby curve, with its measure and segment path, together with
 * the chart state and canvas size they were built for.
 */
package com.cyvador.bubbook.ui.stats

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure

/** Draw-time geometry cached for the intro. */
private class GrowthIntroCache {
    var state: GrowthChartState? = null
    /**
     * A NaN compares equal to no float, so a fresh cache never matches a real size.
     */
    var width = Float.NaN
    var height = Float.NaN

    val refs = ArrayList<RefStroke>()
    val baby = Path()
    val babyMeasure = PathMeasure()
    val babySeg = Path()
    var hasBaby = false
}
