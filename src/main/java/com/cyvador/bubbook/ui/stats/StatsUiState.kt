/*
 * Holds everything the stats screen shows for one baby: the date window, computed summaries,
 * growth chart inputs, the earliest allowed date and the day-start rule. Defaults give an empty
 * TODAY view starting at midnight.
 */
package com.cyvador.bubbook.ui.stats

import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.datastore.StatsDayMode
import com.cyvador.bubbook.data.datastore.StatsDayStart
import com.cyvador.bubbook.ui.share.ShareStandardSummaries
import java.time.LocalDate

data class StatsUiState(
    val baby: BabyEntity? = null,
    val window: StatsWindow = StatsWindow(),
    val summary: StatsSummary? = null,
    val shareSummaries: ShareStandardSummaries? = null,
    val growthChartArgs: GrowthChartArgs? = null,
    val minDate: LocalDate? = null,
    val dayStart: StatsDayStart = StatsDayStart(StatsDayMode.Midnight, 0),
)
