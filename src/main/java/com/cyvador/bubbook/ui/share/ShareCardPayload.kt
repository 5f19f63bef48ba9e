/*
 * Gathers everything one share card renders: the card kind, the baby, today's date, the stats
 * window, and optional summary and growth chart data.
 */
package com.cyvador.bubbook.ui.share

import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.ui.stats.DualGrowthChartState
import com.cyvador.bubbook.ui.stats.GrowthChartArgs
import com.cyvador.bubbook.ui.stats.GrowthDisplayMode
import com.cyvador.bubbook.ui.stats.StatsSummary
import com.cyvador.bubbook.ui.stats.StatsWindow
import com.cyvador.bubbook.ui.stats.defaultGrowthDisplayMode

import java.time.LocalDate

/**
 * Without an explicit growthMode, one is chosen by defaultGrowthDisplayMode from growth, falling
 * back to Both when growth is null.
 */
data class ShareCardPayload(
    val kind: ShareCardKind,
    val baby: BabyEntity,
    val today: LocalDate,
    val window: StatsWindow,
    val summary: StatsSummary?,
    val growth: GrowthChartArgs?,
    val growthMode: GrowthDisplayMode = growth?.let { defaultGrowthDisplayMode(it) } ?: GrowthDisplayMode.Both
) {
    // Null whenever growth is null; otherwise read from growth on every access rather than stored.
    val dualGrowthChart: DualGrowthChartState?
        get() = growth?.dual
}
