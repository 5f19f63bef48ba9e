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

/**
 * 生长曲线卡双轴图（Compose Canvas 实现）：身高与体重两条曲线画在同一画布上，
 * 曲线按动画进度逐步显现，下方为居中的图注文本。
 */
@Composable
private fun DualGrowthCanvas(state: DualGrowthChartState) {
    val palette = LocalAppPalette.current
    val textMeasurer = rememberTextMeasurer()
    // 图例文案：「身高」/「体重」。
    val heightLabel = stringResource(R.string.stats_height)
    val weightLabel = stringResource(R.string.stats_weight)
    // 此进度驱动曲线 reveal；reduced motion 直接全显。
    val reducedMotion = LocalReducedMotion.current
    // The reveal length follows the longer series, and a missing series counts as 0: for example,
    // 5 height points and 8 weight points give curveTotalMs(8).
    val pointCount =
        maxOf(state.height?.points?.size ?: 0, state.weight?.points?.size ?: 0)
    // The starting value matches what the effect will snap to, so with reduced motion the first
    // frame already shows the full curves. The remember call has no key, so the same Animatable
    // survives new states and the effect below resets it.
    val revealProgress = remember { Animatable(if (reducedMotion) 1f else 0f) }
    LaunchedEffect(state, reducedMotion) {
        if (reducedMotion) {
            revealProgress.snapTo(1f)
        } else {
            // Snapping back to 0 first makes new data replay the reveal from empty instead of
            // continuing from the old progress.
            revealProgress.snapTo(0f)
            revealProgress.animateTo(
                targetValue = 1f,
                animationSpec = AppMotion.linearClock(AppMotion.curveTotalMs(pointCount)),
            )
        }
    }
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(palette.surface, shape)
                .border(1.dp, palette.hairline(), shape)
                .padding(start = 6.dp, top = 8.dp, end = 6.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Canvas(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(316.dp)
                    .testTag("screen_stats_growth_dual_chart"),
        ) {
            // 曲线 clock 时长随点数变化；网格在 200–600ms 渐显，点圆在 350–750ms 弹出，
            // 动画结束后二者均为全显。
            val clockMs = revealProgress.value * AppMotion.curveTotalMs(pointCount)
            // The >= 1f shortcut makes grid and dots fully visible once progress ends, whatever
            // span returns for short totals. With a 1000 ms total at progress 0.5, clockMs is 500,
            // which falls inside both the grid window and the dot window.
            val gridAlpha =
                if (revealProgress.value >= 1f) 1f
                else AppMotion.span(clockMs, 200, 600, AppMotion.cssEaseOut)
            val dotProgress =
                if (revealProgress.value >= 1f) 1f
                else AppMotion.span(clockMs, 350, 750, AppMotion.curveMeEasing)
            // Reading revealProgress.value inside the draw lambda ties each animation frame to a
            // redraw of this canvas only.
            drawDualGrowth(
                state = state,
                measurer = textMeasurer,
                palette = palette,
                m = DualChartMetrics.stats,
                leftName = heightLabel,
                rightName = weightLabel,
                gridAlpha = gridAlpha,
                dotProgress = dotProgress,
            )
        }
        // 图注：居中、ink3 色的小号文本。
        val legendText = stringResource(R.string.stats_growth_dual_legend)
        // The legend sits outside the Canvas, so it is laid out as normal text and does not follow
        // the reveal animation.
        Text(
            text = legendText,
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            fontSize = 12.sp,
            lineHeight = 14.sp,
            color = palette.ink3,
            textAlign = TextAlign.Center,
        )
    }
}
