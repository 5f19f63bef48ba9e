/*
 * Holds a StatsSummary; invoking it inside a row renders FeedFacts for that summary.
 */
package com.cyvador.bubbook.ui.stats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal class StatsFactsContent(val summary: StatsSummary)

@Composable
internal operator fun StatsFactsContent.invoke(scope: RowScope) {
    FeedFacts(scope, summary)
}
