/*
 * Computes one padded value range over growth points and SD band values; fraction, envelopeCurves
 * and series read it. series maps pixels to values and bundles points, bands and axis scale for
 * drawing.
 */
package com.cyvador.bubbook.ui.stats

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

internal class DualSeriesData(
    private val chart: GrowthChartState,
    private val bands: List<SdBand>,
) {
    private val dataMin: Double
    private val dataMax: Double

    init {
        // At least one value is required, because min() and max() throw on an empty list.
        val values = chart.points.map { it.value } + bands.flatMap { it.ys }
        var lo = values.min()
        var hi = values.max()
        // A flat range is widened. For example, height 50 to 50 becomes 48 to 52, and the 4%
        // margin then gives 47.84 to 52.16.
        if (abs(hi - lo) < 1e-6) {
            val pad = if (chart.metric == GrowthMetric.Height) 2.0 else 1.0
            lo -= pad
            hi += pad
        }
        val span = hi - lo
        dataMin = lo - span * 0.04
        dataMax = hi + span * 0.04
    }

    fun fraction(value: Double): Double = (value - dataMin) / (dataMax - dataMin)

    fun envelopeCurves(lower: Boolean): List<List<GrowthPoint>> {
        // Ages are sorted so the curve runs left to right, and only the lowest or highest value at
        // each age is kept.
        val grouped = chart.points.groupBy { it.ageMonths }.toSortedMap()
        val main = grouped.values.map { pts ->
            if (lower) pts.minBy { it.value } else pts.maxBy { it.value }
        }
        val band = bands.firstOrNull { it.level == if (lower) -1 else 1 }
            ?: return listOf(main)
        return listOf(main, band.xs.zip(band.ys) { x, y -> GrowthPoint(x, y, null) })
    }

    fun series(bottom: Double, top: Double, tickBottom: Double, tickTop: Double): DualGrowthSeries {
        // Linear map from the pixel range [bottom, top] onto [dataMin, dataMax].
        val slope = (dataMax - dataMin) / (top - bottom)
        val intercept = dataMin - slope * bottom
        // Tick pixel bounds are turned into values and clamped so that ticks stay inside the data
        // range.
        val yLo = max(dataMin, slope * tickBottom + intercept)
        val yHi = min(dataMax, slope * tickTop + intercept)

        return DualGrowthSeries(
            chart.metric,
            chart.points,
            bands.firstOrNull { it.level == 1 },
            bands.firstOrNull { it.level == 0 },
            bands.firstOrNull { it.level == -1 },
            DualAxisScale(
                intercept,
                intercept + slope,
                niceDualTicks(yLo, yHi, chart.metric),
                chart.latestUnit,
            ),
        )
    }
}
