/*
 * Renders the stats screen's growth card: a titled card with one canvas that draws height and
 * weight curves together, and a centered legend below it. GrowthChartCard shows nothing for a null
 * state and otherwise passes the state to DualGrowthCanvas. There, one Animatable progress value
 * restarts whenever the state or the reduced-motion setting changes. On each draw it becomes a
 * millisecond clock, which gives the grid's fade-in alpha and the dots' pop-in progress that
 * drawDualGrowth uses along with the text measurer and palette.
 */
package com.cyvador.bubbook.ui.stats

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.theme.AppMotion
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LocalReducedMotion

// ─────────────────────────────────────────────────────────────────────────────
// 生长曲线卡
// ─────────────────────────────────────────────────────────────────────────────

@Composable
fun GrowthChartCard(state: GrowthChartState?) {
    // A null state leaves out the whole card, title included, so it takes no space on the screen.
    if (state == null) return
    AppCard {
        Column(modifier = Modifier.fillMaxWidth()) {
            CardTitle(
                text = stringResource(R.string.stats_title_growth),
                testTag = "screen_stats_growth_title",
                modifier = Modifier.padding(bottom = 4.dp)
            )
            DualGrowthCanvas(state)
        }
    }
}
