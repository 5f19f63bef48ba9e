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
                            FactText(this, stringResource(metricLabelRes(metric)) + " ")
                            val value = factState.latestValue
                            // A missing latest value shows a dash and drops the unit, so a unit
                            // never appears without a number.
                            StatNum(this, value?.formatDecimal(decimalsOf(metric)) ?: "—", if (value != null) factState.latestUnit else null,
                                largeSize = 20.sp, smallSize = 13.sp)
                        }
                    }
                    // The count comes from whichever chart branch ran, so it reflects the dual or
                    // single-metric state currently shown.
                    Row(verticalAlignment = Alignment.Bottom) { FactText(this, stringResource(R.string.stats_facts_records) + " "); StatNum(this, pointCount.toString(), stringResource(R.string.stats_unit_times), largeSize = 20.sp, smallSize = 13.sp) }
                }
                Text(footnote, modifier = Modifier.fillMaxWidth().padding(top = 8.dp), color = palette.ink3,
                    fontSize = 12.sp, lineHeight = 14.sp, textAlign = TextAlign.Center)
            }
        }
    }
}
