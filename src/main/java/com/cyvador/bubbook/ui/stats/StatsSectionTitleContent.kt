/*
 * Draws a 44dp tappable share icon inside a row. A tap builds a Growth share-card deck from the
 * held screen state, date, summary and display mode, then passes it to onOpenShareCard.
 */
package com.cyvador.bubbook.ui.stats

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.share.ShareCardDeck
import com.cyvador.bubbook.ui.share.ShareCardTab
import com.cyvador.bubbook.ui.theme.AppPalette
import com.cyvador.bubbook.ui.theme.LucideIcons
import java.time.LocalDate

/**
 * Most fields are read only when the icon is tapped. p supplies the icon tint and growthShareDesc
 * supplies the accessibility label.
 */
internal class StatsSectionTitleContent(
    val state: StatsUiState,
    val today: LocalDate,
    val summary: StatsSummary,
    val growthMode: GrowthDisplayMode,
    val onOpenShareCard: (ShareCardDeck) -> Unit,
    val growthShareDesc: String,
    val p: AppPalette,
)

@Composable
internal operator fun StatsSectionTitleContent.invoke(scope: RowScope) {
    /**
     * The deck is built when the icon is tapped, not during composition. If build returns null,
     * nothing opens. The Box carries the click, the accessibility label and the test tag.
     */
    Box(
        modifier = Modifier
            .size(44.dp)
            .appClickable(pressScale = 0.9f, onClick = {
                val deck = ShareCardDeck.build(
                    ShareCardTab.Growth,
                    requireNotNull(state.baby) { "没有宝宝时不能分享生长曲线" },
                    today,
                    state.window,
                    summary,
                    state.shareSummaries,
                    state.growthChartArgs,
                    growthMode,
                )
                if (deck != null) onOpenShareCard(deck)
            })
            .semantics { contentDescription = growthShareDesc }
            .testTag("action_stats_share_growth"),
        contentAlignment = Alignment.Center,
    ) {
        // contentDescription is null because the enclosing Box already exposes growthShareDesc.
        // The 18dp glyph sits centred in the 44dp touch target.
        Icon(imageVector = LucideIcons.Share2, contentDescription = null, modifier = Modifier.size(18.dp), tint = p.ink)
    }
}
