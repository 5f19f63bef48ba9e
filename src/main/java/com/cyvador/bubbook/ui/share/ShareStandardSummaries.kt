/*
 * Bundles together the stats summaries for today, the week and the month.
 */
package com.cyvador.bubbook.ui.share

import com.cyvador.bubbook.ui.stats.StatsSummary

data class ShareStandardSummaries(
    val today: StatsSummary,
    val week: StatsSummary,
    val month: StatsSummary,
)
