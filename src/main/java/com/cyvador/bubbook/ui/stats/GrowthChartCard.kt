/*
 * Renders the growth-curve card, choosing what to draw from a precomputed GrowthChartArgs and the
 * current display mode. Mode comes from the caller when supplied, otherwise from local state,
 * otherwise from a default derived from the args. A combined mode draws the dual chart from
 * args.dual, and a single metric draws that metric's state. Each branch sets the footnote and
 * point count, which the facts block and bottom text then read. The facts block lists the latest
 * values of the metrics not shown on the chart, plus the record count.
 */
package com.cyvador.bubbook.ui.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.record.formatDecimal
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import com.cyvador.bubbook.ui.components.sketch.TapeTabs
import com.cyvador.bubbook.ui.components.sketch.handArrowPath
import com.cyvador.bubbook.ui.theme.AppMotion
import com.cyvador.bubbook.ui.theme.AppPalette
import com.cyvador.bubbook.ui.theme.LocalReducedMotion
import com.cyvador.bubbook.ui.theme.appNumFontFeatures
import com.cyvador.bubbook.ui.theme.scrapNumStyle
import kotlin.math.abs

/**
 * 生长曲线卡。
 */
@Composable
fun GrowthChartCard(
    args: GrowthChartArgs?,
    modifier: Modifier = Modifier,
    mode: GrowthDisplayMode? = null,
    onModeChange: ((GrowthDisplayMode) -> Unit)? = null,
) {
    // Used only when no onModeChange is given, so a tab tap can still switch modes without a
    // caller holding the state.
    var localMode by remember { mutableStateOf<GrowthDisplayMode?>(null) }
    // Precedence runs caller mode, then local choice, then the default from args, then Both. For
    // example, with mode = null, localMode = null and non-null args,
    // defaultGrowthDisplayMode(args) decides.
    val displayMode = mode ?: localMode ?: args?.let { defaultGrowthDisplayMode(it) } ?: GrowthDisplayMode.Both
    // If a callback is supplied, localMode is never written, so the caller must pass the new mode
    // back through mode or the tabs will not change.
    val changeMode = onModeChange ?: { newMode: GrowthDisplayMode -> localMode = newMode }
    Column(modifier.fillMaxWidth().testTag("screen_stats_growth_card"), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        when {
            args == null -> EmptyChartText(stringResource(R.string.copy_loading))
            // Only the height state is checked for no records, and both branches below throw on
            // EmptyNoRecords on the assumption that this early exit has already handled it.
            args.height.kind == ChartKind.EmptyNoRecords -> EmptyChartText(stringResource(R.string.copy_no_growth_records_yet))
            else -> {
                MetricTabs(displayMode, changeMode)
                Spacer(Modifier.height(8.dp))
                // A null result selects the dual-chart branch, and a metric selects that metric's
                // own state.
                val singleMetric = displayMode.singleMetricOrNull()
                // Declared without initial values so every branch of the when must assign both.
                // The facts block and footnote below read them.
                val footnote: String; val pointCount: Int
                when {
                    singleMetric == null -> {
                        // In combined mode, args.dual must already be computed, and this throws if
                        // it is absent.
                        val dual = args.dual ?: error("合看模式缺少预算好的双曲线")
                        footnote = dual.footnote; pointCount = dual.pointCount
                        when (dual.kind) {
                            ChartKind.Plot -> { DualGrowthReadout(args); DualGrowthCanvas(dual) }
                            // When sex is hidden, the readout is still shown, but the chart is
                            // replaced by an explanation.
                            ChartKind.HiddenSex -> { DualGrowthReadout(args); EmptyChartText(stringResource(R.string.copy_sex_is_private_so_growth_standards_can_t)) }
                            ChartKind.EmptyNoMetric -> EmptyChartText(stringResource(R.string.growth_empty_metric, stringResource(R.string.stats_height_weight)))
                            ChartKind.EmptyNoPlottable -> EmptyChartText(stringResource(R.string.copy_no_measurements_to_compare))
                            ChartKind.EmptyNoRecords -> error("无记录应在卡顶早退")
                        }
                    }
                    else -> {
                        val state = args.stateOf(singleMetric)
                        footnote = state.footnote; pointCount = state.pointCount
                        when (state.kind) {
                            ChartKind.Plot -> {
                                GrowthReadout(state); GrowthCanvas(state)
                                Text(stringResource(R.string.stats_growth_legend), modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                                    color = LocalAppPalette.current.ink3, fontSize = 12.sp, lineHeight = 14.sp, textAlign = TextAlign.Center)
                            }
                            ChartKind.HiddenSex -> EmptyChartText(stringResource(R.string.copy_sex_is_private_so_growth_standards_can_t))
                            ChartKind.EmptyNoPlottable -> EmptyChartText(stringResource(R.string.copy_no_measurements_to_compare))
                            // Names the selected metric in the empty message, where the combined
                            // branch names height and weight.
                            ChartKind.EmptyNoMetric -> EmptyChartText(stringResource(R.string.growth_empty_metric, stringResource(metricLabelRes(singleMetric))))
                            ChartKind.EmptyNoRecords -> error("无记录应在卡顶早退")
                        }
                    }
                }
                // Read here in composition because the drawBehind lambda runs in the draw phase
                // and cannot read a CompositionLocal.
                val palette = LocalAppPalette.current
                // 数据区列出未单独显示的指标
                val others = when (singleMetric) { null -> listOf(GrowthMetric.Head); GrowthMetric.Weight -> listOf(GrowthMetric.Height, GrowthMetric.Head); GrowthMetric.Height -> listOf(GrowthMetric.Weight, GrowthMetric.Head); GrowthMetric.Head -> listOf(GrowthMetric.Height, GrowthMetric.Weight) }
                // 数据区：上沿描线
                StatsFacts(modifier = Modifier.padding(top = 12.dp).drawBehind {
                    drawLine(palette.line, Offset(0f, 0f), Offset(size.width, 0f), strokeWidth = 1.dp.toPx())
                }.padding(top = 10.dp)) {
                    // For example, a Weight selection lists Height and Head here. Combined mode
                    // lists only Head, since height and weight are already on the chart.
                    for (metric in others) {
                        val factState = args.stateOf(metric)
                        Row(verticalAlignment = Alignment.Bottom) {
                            FactText(stringResource(metricLabelRes(metric)) + " ")
                            val value = factState.latestValue
                            // A missing latest value shows a dash and drops the unit, so a unit
                            // never appears without a number.
                            StatNum(value?.let { formatDecimal(it, decimalsOf(metric)) } ?: "—", if (value != null) factState.latestUnit else null,
                                numberSize = 20.sp, unitSize = 13.sp)
                        }
                    }
                    // The count comes from whichever chart branch ran, so it reflects the dual or
                    // single-metric state currently shown.
                    Row(verticalAlignment = Alignment.Bottom) { FactText(stringResource(R.string.stats_facts_records) + " "); StatNum(pointCount.toString(), stringResource(R.string.stats_unit_times), numberSize = 20.sp, unitSize = 13.sp) }
                }
                Text(footnote, modifier = Modifier.fillMaxWidth().padding(top = 8.dp), color = palette.ink3,
                    fontSize = 12.sp, lineHeight = 14.sp, textAlign = TextAlign.Center)
            }
        }
    }
}

/**
 * Maps a metric to whichever of the three per-metric states held on the args belongs to it.
 */
fun GrowthChartArgs.stateOf(metric: GrowthMetric): GrowthChartState = when (metric) {
    GrowthMetric.Height -> height
    GrowthMetric.Weight -> weight
    GrowthMetric.Head -> head
}

/**
 * Weight values are formatted with two decimals, while height and head use one.
 */
private fun decimalsOf(metric: GrowthMetric) = if (metric == GrowthMetric.Weight) 2 else 1

@Composable
private fun MetricTabs(mode: GrowthDisplayMode, onChange: (GrowthDisplayMode) -> Unit) {
    // Each Triple holds a mode, its visible label and its test tag. List order is the on-screen
    // tab order, and a tab index maps back to its mode through the same list.
    val tabs = listOf(
        Triple(GrowthDisplayMode.Both, stringResource(R.string.stats_height_weight), "screen_stats_growth_metric_both"),
        Triple(GrowthDisplayMode.Height, stringResource(R.string.stats_height), "screen_stats_growth_metric_height"),
        Triple(GrowthDisplayMode.Weight, stringResource(R.string.stats_weight), "screen_stats_growth_metric_weight"),
        Triple(GrowthDisplayMode.Head, stringResource(R.string.stats_head), "screen_stats_growth_metric_head"),
    )
    // Every GrowthDisplayMode value appears in tabs, so indexOfFirst always finds the current mode
    // rather than returning -1.
    TapeTabs(
        options = tabs.map { it.second },
        selectedIndex = tabs.indexOfFirst { it.first == mode },
        onSelect = { onChange(tabs[it].first) },
        optionTestTag = { tabs[it].third },
        modifier = Modifier.padding(horizontal = 12.dp),
    )
}

@Composable
private fun DualGrowthReadout(args: GrowthChartArgs) {
    val palette = LocalAppPalette.current
    // Both cards take weight(1f), so they split the row width equally. Head has no card in this
    // readout.
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
        modifier = Modifier.fillMaxWidth().padding(top = 2.dp, bottom = 10.dp),
    ) {
        DualReadoutCard(
            state = args.height,
            accent = palette.bottleTint,
            modifier = Modifier
                .weight(1f)
                .testTag("screen_stats_growth_readout_height"),
        )
        DualReadoutCard(
            state = args.weight,
            accent = palette.growthTint,
            modifier = Modifier
                .weight(1f)
                .testTag("screen_stats_growth_readout_weight"),
        )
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
                dual = state,
                measurer = textMeasurer,
                p = palette,
                m = DualChartMetrics.Stats,
                heightName = heightLabel,
                weightName = weightLabel,
                ref = gridAlpha,
                me = dotProgress,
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

/*
 * Draws a small card that summarizes a growth metric from a GrowthChartState. The header row shows
 * a colored dot, the metric name and an optional signed change. The middle row shows the latest
 * value in large digits, followed by its unit. An optional line for the approximate standard
 * deviation comes last. The delta and the value both go through formatDecimal with the metric's
 * decimalsOf count, so they share one precision. Colors come from LocalAppPalette, and the
 * caller's accent tints the dot, the label and the left stripe.
 */
// Dual readout card: metric label with its change, the latest value with its unit,
// and an approximate standard deviation line.
@Composable
private fun DualReadoutCard(
    state: GrowthChartState,
    accent: Color,
    modifier: Modifier,
) {
    val p = LocalAppPalette.current
    // Modifier order matters here. The clip comes first so the background and the 3dp accent
    // stripe drawn by drawBehind get the rounded corners. The border is drawn over them. Padding
    // comes last, and its 11dp start inset keeps the content clear of the stripe.
    Column(
        modifier
            .clip(RoundedCornerShape(10.dp))
            .background(p.surface)
            .drawBehind { drawRect(accent, size = Size(3.dp.toPx(), size.height)) }
            .border(1.dp, p.hairline(), RoundedCornerShape(10.dp))
            .padding(start = 11.dp, top = 7.dp, end = 9.dp, bottom = 7.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(7.dp).background(accent, CircleShape))
            // weight(1f) lets the label take the spare width, which keeps the delta pushed to the
            // row's right end.
            Text(
                stringResource(metricLabelRes(state.metric)),
                color = accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 14.sp,
                maxLines = 1,
                modifier = Modifier.padding(start = 4.dp).weight(1f),
            )
            // Copying delta into a local lets the compiler smart-cast it to non-null below. When
            // delta is null, the header shows no change text.
            val d = state.delta
            if (d != null) {
                // Only values above zero get an explicit plus sign, so a delta of exactly 0 is
                // shown unsigned.
                val sign = if (d > 0) "+" else ""
                Text(
                    "$sign${formatDecimal(d, decimalsOf(state.metric))} ${state.latestUnit}",
                    color = p.coral,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 14.sp,
                    maxLines = 1,
                )
            }
        }
        Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.Bottom) {
            val v = state.latestValue
            // A null latest value shows an em dash. Both texts align by baseline, so the 23sp
            // number and the 12sp unit sit on one line.
            Text(
                v?.let { formatDecimal(it, decimalsOf(state.metric)) } ?: "—",
                style = scrapNumStyle(23.sp, p.ink)
                    .copy(fontFeatureSettings = appNumFontFeatures),
                maxLines = 1,
                modifier = Modifier.alignByBaseline(),
            )
            // The unit is hidden with the value so the dash stands alone.
            if (state.latestValue != null) {
                Text(
                    state.latestUnit,
                    color = p.ink2,
                    fontSize = 12.sp,
                    maxLines = 1,
                    modifier = Modifier.alignByBaseline().padding(start = 2.dp),
                )
            }
        }
        // SD 擦边优先于 ±SD。
        val sdLine = state.approxSdOutOfBand
            ?: state.approxSd?.let { growthSdLine(it) }
        // When both approximate SD fields are null, the card has only two rows. A long line is cut
        // with an ellipsis.
        sdLine?.let {
            Text(
                it,
                color = p.ink2,
                fontSize = 11.5.sp,
                lineHeight = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/*
 * Builds the headline readout for the growth chart card from a GrowthChartState: a large latest
 * value with its unit, an optional standard-deviation or out-of-band line beneath, and the change
 * since last on the right. Absent values show an em dash. The SD helpers compose a localized
 * string whose number is signed explicitly to one decimal.
 */
// Readout row: the latest value with its unit, the approximate SD line and the change
// since the previous measurement.
@Composable
private fun GrowthReadout(
    state: GrowthChartState,
) {
    val palette = LocalAppPalette.current
    // Computed once so the latest value and the delta use the same precision for this metric.
    val decimals = decimalsOf(state.metric)

    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom,
    ) {
        Column {
            Row(verticalAlignment = Alignment.Bottom) {
                // A null latestValue shows an em dash. Both texts align by baseline so the 40sp
                // number and the 16sp unit sit on one line.
                Text(
                    text = state.latestValue?.let { formatDecimal(it, decimals) } ?: "—",
                    style = scrapNumStyle(40.sp, palette.ink)
                        .copy(fontFeatureSettings = appNumFontFeatures),
                    modifier = Modifier.alignByBaseline(),
                )
                Text(
                    text = state.latestUnit,
                    color = palette.ink,
                    fontSize = 16.sp,
                    modifier = Modifier
                        .alignByBaseline()
                        .padding(start = 3.dp),
                )
            }
            // An out-of-band note takes precedence over the approximate SD line
            val sdText = state.approxSdOutOfBand ?: state.approxSd?.let { growthSdLine(it) }
            // When neither the out-of-band note nor approxSd is present, the line is left out
            // entirely rather than drawn empty.
            if (sdText != null) {
                Text(
                    text = sdText,
                    color = palette.ink2,
                    fontSize = 13.5.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(
                text = stringResource(R.string.stats_growth_vs_last),
                color = palette.ink2,
                fontSize = 13.sp,
            )
            val delta = state.delta
            // Only positive deltas get a "+" added here; zero and negative deltas take
            // formatDecimal's output unchanged, followed by a space and the unit.
            Text(
                text = delta?.let { d -> (if (d > 0) "+" else "") + formatDecimal(d, decimals) + " " + state.latestUnit } ?: "—",
                color = palette.coral,
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}

@Composable
private fun growthSdLine(sd: Double): String = stringResource(R.string.growth_approx_sd, formatSd(sd))

/**
 * Formats the absolute value and adds the sign itself, so negatives use the typographic minus
 * U+2212. For example, -1.5 becomes that minus followed by the formatted 1.5.
 */
private fun formatSd(v: Double): String {
    val abs1 = formatDecimal(kotlin.math.abs(v), 1)
    // The sign is chosen from the raw value, not the rounded text, so a tiny negative such as
    // -0.01 still gets a minus.
    return when {
        v < 0 -> "\u2212$abs1"
        v > 0 -> "+$abs1"
        else -> abs1
    }
}

/*
 * Draws the stats growth chart, first playing an intro through drawGrowthIntro while a progress
 * value runs from 0 to 1, then painting the finished chart once progress reaches 1. The finished
 * chart maps age in months to x and the measured value to y, with the y range taken from both the
 * user's points and the SD bands. It draws, in order, the grid and y labels, the ±1 SD fill, the
 * 0/±2/±3 reference curves, the user's line and dots, the x tick labels, and a tilted label with a
 * hand-drawn arrow at the latest point. The LaunchedEffect restarts progress whenever the state or
 * the reduced-motion setting changes.
 */
@Composable
private fun GrowthCanvas(state: GrowthChartState) {
    val measurer = rememberTextMeasurer()
    val p = LocalAppPalette.current
    val nowLabel = stringResource(R.string.stats_growth_here)
    val axisStyle = TextStyle(color = p.ink3, fontSize = 11.sp)
    val latestStyle = TextStyle(color = p.coral, fontSize = 13.5.sp)
    val reducedMotion = LocalReducedMotion.current
    // The start value follows reducedMotion so that, with reduced motion, the very first frame
    // already shows the finished chart. remember ignores later changes, so the LaunchedEffect
    // below re-syncs the value.
    val progress = remember { Animatable(if (reducedMotion) 1f else 0f) }
    // Kept across recompositions and frames, then handed to every drawGrowthIntro call.
    val introCache = remember { GrowthIntroCache() }

    // Each new state snaps back to 0 and replays the intro. The duration comes from curveTotalMs
    // of the point count, so more points give a longer animation.
    LaunchedEffect(state, reducedMotion) {
        if (reducedMotion) {
            progress.snapTo(1f)
        } else {
            progress.snapTo(0f)
            progress.animateTo(1f, AppMotion.linearClock(AppMotion.curveTotalMs(state.points.size)))
        }
    }

    Box(Modifier.fillMaxWidth()) {
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(268.dp)
                .padding(top = 20.dp)
                .testTag("screen_stats_growth_chart"),
        ) {
            // progress.value is read inside the draw block, so every animation frame redraws the
            // canvas.
            val t = progress.value
            if (t < 1f) {
                drawGrowthIntro(state, t, measurer, p, nowLabel, axisStyle, latestStyle, introCache)
                return@Canvas
            }
            // The left margin leaves room for y-axis labels and the bottom margin for x tick
            // labels.
            val left = 30.dp.toPx()
            val right = size.width - 10.dp.toPx()
            val top = 10.dp.toPx()
            val bottom = size.height - 22.dp.toPx()
            // Clamping to 1px keeps the scale positive on very small canvases.
            val w = (right - left).coerceAtLeast(1f)
            val h = (bottom - top).coerceAtLeast(1f)

            val ySamples = state.points.map { it.value } +
                state.bands.flatMap { it.ys }
            var yMin = ySamples.minOrNull() ?: 0.0
            var yMax = ySamples.maxOrNull() ?: 1.0
            // A flat range is widened by 1 on each side. For example, all values 5.0 give 4..6,
            // and the 8% pad below then makes it 3.84..6.16. No samples gives 0..1, which pads to
            // -0.08..1.08.
            if (abs(yMax - yMin) < 1e-6) { yMin -= 1.0; yMax += 1.0 }
            val pad = (yMax - yMin) * 0.08
            yMin -= pad
            yMax += pad

            val xMin = state.xAxis.xMin
            val xMax = state.xAxis.xMax
            // These checks throw inside the draw pass, so the caller must supply an x range with
            // xMax > xMin and at least one tick.
            if (xMax <= xMin) error("成长曲线横轴 degenerate: $xMin .. $xMax")
            if (state.xAxis.ticks.isEmpty()) error("成长曲线横轴无刻度")

            // Maps x linearly across the plot width. For example, the midpoint of xMin..xMax lands
            // at left + w/2.
            fun xPx(x: Double) = left + ((x - xMin) / (xMax - xMin)).toFloat() * w

            // Subtracts from bottom because canvas y grows downward, so larger values are drawn
            // higher.
            fun yPx(y: Double) = bottom - ((y - yMin) / (yMax - yMin)).toFloat() * h

            // 最浅刻度：y 轴 3 档（低/中/高）
            listOf(yMin, (yMin + yMax) / 2, yMax).forEach { v ->
                drawLine(p.line, Offset(left, yPx(v)), Offset(right, yPx(v)), strokeWidth = 1.dp.toPx())
                // Each label is right-aligned 6dp left of the plot and vertically centred on its
                // grid line. Here t shadows the progress value.
                val t = measurer.measure(formatAxis(v, state.metric), axisStyle)
                drawText(t, topLeft = Offset(left - 6.dp.toPx() - t.size.width, yPx(v) - t.size.height / 2f))
            }

            // 浅色区域 ±1 SD 条带
            val inner1 = state.bands.firstOrNull { it.level == 1 }
            // The fill is drawn only when both the +1 and -1 bands exist.
            val inner1Lo = state.bands.firstOrNull { it.level == -1 }
            if (inner1 != null && inner1Lo != null) {
                val band = Path()
                // Traces the upper band forward, then the lower band in reverse, so the closed
                // path outlines the area between them. Each band's ys must be at least as long as
                // its xs.
                inner1.xs.forEachIndexed { i, x ->
                    val px = xPx(x); val py = yPx(inner1.ys[i])
                    if (i == 0) band.moveTo(px, py) else band.lineTo(px, py)
                }
                for (i in inner1Lo.xs.indices.reversed()) {
                    band.lineTo(xPx(inner1Lo.xs[i]), yPx(inner1Lo.ys[i]))
                }
                band.close()
                drawPath(band, p.sage.copy(alpha = 0.35f))
            }

            // SD 参考线：0(实线 1.6) / ±2(虚线) / ±3(点线)
            state.bands.forEach { b ->
                if (b.xs.size >= 2) {
                    // Builds an open polyline for one band. It is used only for bands with two or
                    // more x samples.
                    val cp = { band: SdBand ->
                        Path().apply {
                            band.xs.forEachIndexed { i, x ->
                                val px = xPx(x); val py = yPx(band.ys[i])
                                if (i == 0) moveTo(px, py) else lineTo(px, py)
                            }
                        }
                    }
                    // abs makes +2 and -2 (and +3 and -3) share a style. Levels ±1 get no stroke,
                    // only the fill above, and any other level is skipped.
                    when (abs(b.level)) {
                        0 -> drawPath(
                            cp(b), p.ink.copy(alpha = 0.8f),
                            style = Stroke(width = 1.6f.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
                        )
                        2 -> drawPath(
                            cp(b), p.ink3,
                            style = Stroke(width = 1.3f.dp.toPx(), cap = StrokeCap.Round,
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 5.dp.toPx()))),
                        )
                        3 -> drawPath(
                            cp(b), p.ink3,
                            style = Stroke(width = 1.3f.dp.toPx(), cap = StrokeCap.Round,
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(1.5f.dp.toPx(), 4.dp.toPx()))),
                        )
                    }
                }
            }

            // 用户数据线
            if (state.points.size >= 2) {
                // The line needs at least two points, but a single point still gets its dot below.
                val path = Path()
                val first = state.points.first()
                path.moveTo(xPx(first.ageMonths), yPx(first.value))
                state.points.drop(1).forEach {
                    path.lineTo(xPx(it.ageMonths), yPx(it.value))
                }
                drawPath(
                    path, p.coral,
                    style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
                )
            }
            // 数据点（最新点略大）
            state.points.forEachIndexed { i, pt ->
                val r = if (i == state.points.lastIndex) 5.5f.dp.toPx() else 4.dp.toPx()
                val o = Offset(xPx(pt.ageMonths), yPx(pt.value))
                // A background-coloured disc 1.6dp wider is drawn first, leaving a gap ring
                // between the dot and the lines under it.
                drawCircle(p.bg, radius = r + 1.6f.dp.toPx(), center = o)
                drawCircle(p.coral, radius = r, center = o)
            }

            // x 轴刻度
            state.xAxis.ticks.forEach { tk ->
                val t = measurer.measure(tk.label, axisStyle)
                // Each tick label is centred on its x position, 4dp below the plot bottom.
                drawText(t, topLeft = Offset(xPx(tk.ageMonths) - t.size.width / 2f, bottom + 4.dp.toPx()))
            }

            // 最新数据点的手绘箭头与标签
            state.points.lastOrNull()?.let { latest ->
                val cx = xPx(latest.ageMonths)
                val cy = yPx(latest.value)
                val label = measurer.measure(nowLabel, latestStyle)
                val ah = 16.dp.toPx()
                val aw = 26.dp.toPx()
                // The label goes to the left of the point only when there is room past the left
                // margin for its width plus 36dp. Otherwise it goes to the right.
                val onLeft = cx > left + label.size.width + 36.dp.toPx()
                // Both branches clamp so the label stays inside the canvas width.
                val lx = if (onLeft) (cx - 8.dp.toPx() - label.size.width).coerceAtLeast(0f)
                         else (cx + 8.dp.toPx()).coerceAtMost(size.width - label.size.width)
                // Placed 34dp above the point, but never above the canvas top.
                val ly = (cy - 34.dp.toPx() - label.size.height).coerceAtLeast(0f)
                // Tilts the label -4° about its own centre, so its clamped position is unchanged.
                rotate(-4f, pivot = Offset(lx + label.size.width / 2f, ly + label.size.height / 2f)) {
                    drawText(label, topLeft = Offset(lx, ly))
                }
                val arrowPath = handArrowPath(Size(aw, ah))
                // 标签在右侧时箭头镜像翻转
                val ax = if (onLeft) cx - 28.dp.toPx() else cx + 2.dp.toPx()
                // Keeps the arrow's top at least one label height from the canvas top.
                val ay = (cy - 18.dp.toPx()).coerceAtLeast(label.size.height.toFloat())
                translate(ax, ay) {
                    val arrowStroke = Stroke(width = 1.6f.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
                    if (onLeft) {
                        drawPath(arrowPath, p.coral, style = arrowStroke)
                    } else {
                        // Scaling by -1 about the centre of the 26×16dp box mirrors the arrow
                        // horizontally inside the same box, so the translate offset still applies.
                        withTransform({ scale(-1f, 1f, pivot = Offset(aw / 2f, ah / 2f)) }) {
                            drawPath(arrowPath, p.coral, style = arrowStroke)
                        }
                    }
                }
            }
        }
    }
}

/*
 * Draws one frame of the growth chart's entry animation for an intro progress in 0..1. It works
 * out the plot rectangle and a padded value range, then draws the axis lines, the band fill, the
 * reference curves and the baby's curve, both of which are drawn in part as progress advances.
 * After that come the dots and age labels, and finally a tilted label with a hand-drawn arrow.
 * GrowthIntroCache keeps the built paths and their measurers between frames and rebuilds them only
 * when the canvas size or the state changes.
 */
/** 参考线：完整 path + 测量器 + 截取用的片段 path + 所属 level。 */
private class RefStroke(val path: Path, val measure: PathMeasure, val segment: Path, val level: Int)

/** 入场动画缓存：参考线 path + 测量器，宝宝折线 path + 测量器。 */
private class GrowthIntroCache {
    /**
     * A width and height of -1 never match a real canvas size, so the first frame always builds
     * the paths.
     */
    var width = -1f
    var height = -1f
    /**
     * The cached state is compared with != on every frame. Any state that differs in this way
     * forces the paths to be rebuilt.
     */
    var state: GrowthChartState? = null
    val refs = mutableListOf<RefStroke>()
    val baby = Path()
    val babyMeasure = PathMeasure()
    val babySeg = Path()
    /**
     * This is set only during a rebuild. It is true when at least two points exist, so a single
     * point gets a dot but no line.
     */
    var hasBaby = false
}

/** 生长曲线刷入动画：[intro]∈[0,1] 为入场进度；参考线、宝宝曲线用 [PathMeasure.getSegment] 按进度截取画出，
 *  数据点依次弹入，宝宝曲线画完后显示「这里」标签与手绘箭头。
 */
private fun DrawScope.drawGrowthIntro(
    state: GrowthChartState, intro: Float,
    measurer: TextMeasurer, p: AppPalette, here: String,
    axisStyle: TextStyle, hereStyle: TextStyle, cache: GrowthIntroCache,
) {
    // The left and bottom margins are wider because they hold the value labels and the age labels.
    val left = 30.dp.toPx()
    val right = size.width - 10.dp.toPx()
    val top = 10.dp.toPx()
    val bottom = size.height - 22.dp.toPx()
    // Each plot dimension is kept to at least 1px, so the mapping stays well defined on a very
    // small canvas.
    val plotW = (right - left).coerceAtLeast(1f)
    val plotH = (bottom - top).coerceAtLeast(1f)

    val xMin = state.xAxis.xMin
    val xMax = state.xAxis.xMax
    // An empty or reversed age range would divide by zero in xPx, so it throws instead.
    if (xMax <= xMin) error("成长曲线横轴 degenerate: $xMin .. $xMax")
    if (state.xAxis.ticks.isEmpty()) error("成长曲线横轴无刻度")

    run {
        // The value range covers both the baby's points and every band, so no reference curve is
        // clipped.
        val vals = (state.points.map { it.value } + state.bands.flatMap { it.ys })
        var vmin = vals.minOrNull() ?: 0.0
        var vmax = vals.maxOrNull() ?: 1.0
        // If all values are equal, the range is widened by 1 on each side. For example, 4 and 4
        // become 3..5.
        if (abs(vmax - vmin) < 1e-6) { vmin -= 1.0; vmax += 1.0 }
        // The range gets 8% padding on each side. For example, 3..5 has a pad of 0.16 and becomes
        // 2.84..5.16, so points never sit on the border.
        val pad = (vmax - vmin) * 0.08
        vmin -= pad; vmax += pad

        // 纵轴三条横线（下/中/上）+ 数值标签
        for (v in listOf(vmin, (vmin + vmax) / 2, vmax)) {
            val y = yPx(bottom, vmin, vmax, plotH, v)
            drawLine(p.line, Offset(left, y), Offset(right, y), strokeWidth = 1.dp.toPx())
            val layout = measurer.measure(formatAxis(v, state.metric), axisStyle)
            drawText(layout, topLeft = Offset(left - 6.dp.toPx() - layout.size.width, y - layout.size.height / 2f))
        }

        // level 1 与 -1 两条曲线之间的填充带
        val upper = state.bands.firstOrNull { it.level == 1 }
        val lower = state.bands.firstOrNull { it.level == -1 }
        // Shading needs both the level 1 and level -1 curves. If either one is missing, no fill is
        // drawn.
        if (upper != null && lower != null) {
            val fill = Path()
            upper.xs.forEachIndexed { i, x ->
                if (i == 0) fill.moveTo(xPx(left, xMin, xMax, plotW, x), yPx(bottom, vmin, vmax, plotH, upper.ys[i]))
                else fill.lineTo(xPx(left, xMin, xMax, plotW, x), yPx(bottom, vmin, vmax, plotH, upper.ys[i]))
            }
            // The lower curve is walked in reverse, so the outline runs right along the upper
            // curve and back left along the lower one, forming a closed loop.
            for (i in lower.xs.size - 1 downTo 0) {
                fill.lineTo(xPx(left, xMin, xMax, plotW, lower.xs[i]), yPx(bottom, vmin, vmax, plotH, lower.ys[i]))
            }
            fill.close()
            drawPath(fill, p.sage.copy(alpha = 0.35f))
        }

        val cssPath = 1.6f.dp.toPx()
        val cssRef = 1.3f.dp.toPx()

        // 静态层（尺寸/state 变化才重建）
        if (cache.width != size.width || cache.height != size.height || cache.state != state) {
            // The size and state are recorded together with the rebuild. The next frame with the
            // same size and state then reuses the paths.
            cache.width = size.width; cache.height = size.height; cache.state = state
            cache.refs.clear()
            for (b in state.bands) {
                // Only levels 0, ±2 and ±3 with at least two samples become stroked reference
                // curves. Levels ±1 appear only as the shaded fill.
                if (b.xs.size < 2 || (abs(b.level) != 0 && abs(b.level) != 2 && abs(b.level) != 3)) continue
                val rp = Path(); b.xs.forEachIndexed { i, x ->
                    if (i == 0) rp.moveTo(xPx(left, xMin, xMax, plotW, x), yPx(bottom, vmin, vmax, plotH, b.ys[i]))
                    else rp.lineTo(xPx(left, xMin, xMax, plotW, x), yPx(bottom, vmin, vmax, plotH, b.ys[i]))
                }
                // forceClosed is false, so the measured length covers the open polyline only.
                val m = PathMeasure(); m.setPath(rp, false)
                cache.refs.add(RefStroke(rp, m, Path(), b.level))
            }
            // The path is rewound before it is rebuilt, so old segments are cleared.
            cache.baby.rewind()
            cache.hasBaby = state.points.size >= 2
            if (cache.hasBaby) {
                cache.baby.moveTo(xPx(left, xMin, xMax, plotW, state.points.first().ageMonths), yPx(bottom, vmin, vmax, plotH, state.points.first().value))
                state.points.drop(1).forEach { pt -> cache.baby.lineTo(xPx(left, xMin, xMax, plotW, pt.ageMonths), yPx(bottom, vmin, vmax, plotH, pt.value)) }
                cache.babyMeasure.setPath(cache.baby, false)
            }
        }

        // Intro progress is turned into elapsed milliseconds over a total that depends on the
        // point count. This lets each layer's timing be expressed as a delay and a duration.
        val elapsed = intro * AppMotion.curveTotalMs(state.points.size)
        val gridP = AppMotion.span(elapsed, 200, 600, AppMotion.cssEaseOut)       // 参考线
        val curveP = AppMotion.span(elapsed, 350, 750, AppMotion.curveMeEasing)  // 宝宝曲线

        // 参考线，按进度截取刷入（进度≥1 直接画全）
        for (rs in cache.refs) {
            // Nothing is drawn until the reference layer has started.
            if (gridP <= 0f) continue
            val color = if (abs(rs.level) == 0) p.ink.copy(alpha = 0.8f) else p.ink3
            // Level 0 is drawn as a thicker solid line. Level ±2 is dashed (6dp on, 5dp off) and
            // level ±3 is dotted (1.5dp on, 4dp off).
            val style = if (abs(rs.level) == 0)
                Stroke(cssPath, cap = StrokeCap.Round, join = StrokeJoin.Round)
            else Stroke(cssRef, cap = StrokeCap.Round, join = StrokeJoin.Miter, pathEffect = PathEffect.dashPathEffect(
                floatArrayOf((if (abs(rs.level) == 2) 6f.dp else 1.5f.dp).toPx(), (if (abs(rs.level) == 2) 5f.dp else 4f.dp).toPx()), 0f))
            // At full progress the stored path is drawn directly, which skips segment extraction.
            if (gridP >= 1f) { drawPath(rs.path, color, style = style); continue }
            val len = rs.measure.length
            // A zero-length path has nothing to extract, so it is skipped.
            if (len <= 0f) continue
            // The reusable segment path is cleared first, because getSegment adds to its
            // destination.
            rs.segment.rewind()
            // The segment covers the first gridP share of the length. For example, a length of 300
            // at 0.4 draws the first 120px.
            if (!rs.measure.getSegment(0f, len * gridP, rs.segment, true)) error("参考线截取失败")
            drawPath(rs.segment, color, style = style)
        }
        // 宝宝曲线（按进度截取刷入）
        if (cache.hasBaby && curveP > 0f) {
            val style = Stroke(2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
            // The baby's line uses the same partial or full drawing logic as the reference curves,
            // but with its own progress and colour.
            if (curveP >= 1f) { drawPath(cache.baby, p.coral, style = style) }
            else {
                val len = cache.babyMeasure.length
                if (len > 0f) {
                    cache.babySeg.rewind()
                    if (!cache.babyMeasure.getSegment(0f, len * curveP, cache.babySeg, true)) error("宝宝线截取失败")
                    drawPath(cache.babySeg, p.coral, style = style)
                }
            }
        }
        // 数据点：依次弹入，最后一个点更大
        state.points.forEachIndexed { i, pt ->
            val raw = AppMotion.span(elapsed, AppMotion.dotDelayMs(i, state.points.size), 300, LinearEasing)
            // Each dot has its own start delay. Its raw progress drives both its scale and its
            // alpha.
            val s = AppMotion.popScale(raw); val a = AppMotion.popAlpha(raw)
            // Dots that are not yet visible are skipped.
            if (s <= 0f || a <= 0f) return@forEachIndexed
            // The radius is 4dp, or 5.5dp for the last point, multiplied by the pop scale.
            val r = (if (i == state.points.lastIndex) 5.5f.dp else 4.dp).toPx() * s
            val c = Offset(xPx(left, xMin, xMax, plotW, pt.ageMonths), yPx(bottom, vmin, vmax, plotH, pt.value))
            // A ring 1.6dp larger in the background colour is drawn under each dot to separate it
            // from the lines beneath.
            drawCircle(p.bg, r + 1.6f.dp.toPx(), c, alpha = a)
            drawCircle(p.coral, r, c, alpha = a)
        }

        // 横轴刻度标签
        for (t in state.xAxis.ticks) {
            val layout = measurer.measure(t.label, axisStyle)
            // Each age label is centred on its tick's x position.
            val tx = xPx(left, xMin, xMax, plotW, t.ageMonths) - layout.size.width / 2f
            drawText(layout, topLeft = Offset(tx, bottom + 4.dp.toPx()))
        }

        // 宝宝曲线画完后画「这里」标签 + 手绘箭头
        if (curveP >= 1f && state.points.isNotEmpty()) {
            // The label and arrow point at the last point, and they appear only after the curve is
            // fully drawn.
            val lp = state.points.last()
            val px = xPx(left, xMin, xMax, plotW, lp.ageMonths)
            val py = yPx(bottom, vmin, vmax, plotH, lp.value)
            val hereLabel = measurer.measure(here, hereStyle)

            // 手绘箭头尺寸
            val drawArrowW = 26.dp.toPx()
            val drawArrowH = 16.dp.toPx()
            // If there is room to the left of the point for the label plus 36dp, the label and
            // arrow go on the left. Otherwise they go on the right.
            val flipArrow = px > left + hereLabel.size.width + 36.dp.toPx()
            val hereTilt = -4f

            // 标签位置（翻转时标签挪左侧）
            val labelX = if (flipArrow) (px - 8.dp.toPx() - hereLabel.size.width).coerceAtLeast(0f)
                         else (px + 8.dp.toPx()).coerceAtMost(size.width - hereLabel.size.width)
            // The label sits 34dp above the point and is kept at least 0, so it stays inside the
            // top edge.
            val labelY = (py - 34.dp.toPx() - hereLabel.size.height).coerceAtLeast(0f)
            val labelCenter = Offset(labelX + hereLabel.size.width / 2f, labelY + hereLabel.size.height / 2f)
            // 标签绕自身中心倾斜 hereTilt 度
            rotate(hereTilt, labelCenter) {
                drawText(hereLabel, topLeft = Offset(labelX, labelY))
            }

            val path = handArrowPath(Size(drawArrowW, drawArrowH))
            // 箭头位置（基于终点 px,py）
            val arrowX = if (flipArrow) px - 28.dp.toPx() else px + 2.dp.toPx()
            // The arrow is kept below the label's height, so near the top it does not overlap the
            // text.
            val arrowY = (py - 18.dp.toPx()).coerceAtLeast(hereLabel.size.height.toFloat())

            translate(arrowX, arrowY) {
                val arrowStroke = Stroke(
                    1.6f.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round,
                )
                // 未翻转时箭头绕自身中心水平镜像
                if (flipArrow) drawPath(path, p.coral, style = arrowStroke)
                else scale(-1f, 1f, pivot = Offset(drawArrowW / 2f, drawArrowH / 2f)) {
                    drawPath(path, p.coral, style = arrowStroke)
                }
            }
        }
    }
}

/**
 * Values map linearly and upward from bottom. For example, with bottom 200, plotH 190 and a range
 * of 0..10, the value 5 maps to 200 − 0.5×190 = 105.
 */
private fun yPx(bottom: Float, vmin: Double, vmax: Double, plotH: Float, v: Double): Float =
    bottom - ((v - vmin) / (vmax - vmin)).toFloat() * plotH

/**
 * Ages map linearly from left. xMin lands on left and xMax lands on left + plotW.
 */
private fun xPx(left: Float, xMin: Double, xMax: Double, plotW: Float, age: Double): Float =
    left + ((age - xMin) / (xMax - xMin)).toFloat() * plotW

/**
 * Weight is cut to one decimal and height or HC to a whole number. Both use toInt, which rounds
 * toward zero, so 3.47 shows as "3.4" and 75.9 as "75".
 */
private fun formatAxis(v: Double, metric: GrowthMetric): String {
    val d = v.toDouble()
    return when (metric) {
        GrowthMetric.Weight -> "${fmt(((d * 10).toInt() / 10.0))}"
        GrowthMetric.Height, GrowthMetric.Head -> "${d.toInt()}"
    }
}

/**
 * This removes a trailing ".0", so 3.0 shows as "3" while 3.5 stays "3.5".
 */
private fun fmt(v: Double): String {
    val s = v.toString()
    return if (s.endsWith(".0")) s.dropLast(2) else s
}
