/*
 * Turns decoded growth measurements into chart state for one metric or for a stacked
 * height-and-weight view, placing each point by its age in months from the baby's age anchor date
 * and rating it against gender-specific standard tables. buildGrowthChart decodes traces and hands
 * the rows to buildGrowthChartFromRecords, which picks a chart kind, builds points, the x axis and
 * SD bands. buildDualGrowthChart expects two states already built by it, one for height and one
 * for weight. It merges their kinds and footnotes, then spaces the two series vertically so their
 * reference bands do not collide on screen.
 */
package com.cyvador.bubbook.ui.stats

import androidx.annotation.StringRes
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.traces.GrowthRecordData
import com.cyvador.bubbook.data.traces.RecordDataCodec
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.ui.babies.babyAgeAnchorDate
import com.cyvador.bubbook.ui.i18n.UiCopy
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Average month length (365.25 / 12). Every day-to-month conversion here uses it, so 61 days
 * becomes about 2.004 months.
 */
const val DAYS_PER_MONTH = 30.4375

fun GrowthDisplayMode.singleMetricOrNull(): GrowthMetric? = when (this) {
    GrowthDisplayMode.Height -> GrowthMetric.Height
    GrowthDisplayMode.Weight -> GrowthMetric.Weight
    GrowthDisplayMode.Head -> GrowthMetric.Head
    GrowthDisplayMode.Both -> null
}

fun GrowthMetric.toDisplayMode(): GrowthDisplayMode = when (this) {
    GrowthMetric.Height -> GrowthDisplayMode.Height
    GrowthMetric.Weight -> GrowthDisplayMode.Weight
    GrowthMetric.Head -> GrowthDisplayMode.Head
}

/**
 * Height and weight together win, then weight alone, then height, then head. With no latest value
 * anywhere it still falls back to Both.
 */
fun defaultGrowthDisplayMode(args: GrowthChartArgs): GrowthDisplayMode {
    val hasHeight = args.height.latestValue != null
    val hasWeight = args.weight.latestValue != null
    return when {
        hasHeight && hasWeight -> GrowthDisplayMode.Both
        hasWeight -> GrowthDisplayMode.Weight
        hasHeight -> GrowthDisplayMode.Height
        args.head.latestValue != null -> GrowthDisplayMode.Head
        else -> GrowthDisplayMode.Both
    }
}

@StringRes
fun metricLabelRes(metric: GrowthMetric): Int = when (metric) {
    GrowthMetric.Height -> R.string.stats_height
    GrowthMetric.Weight -> R.string.stats_weight
    GrowthMetric.Head -> R.string.stats_head
}

fun metricTable(tables: GrowthMetricTables, metric: GrowthMetric): GrowthMetricTable = when (metric) {
    GrowthMetric.Height -> tables.height
    GrowthMetric.Weight -> tables.weight
    GrowthMetric.Head -> tables.head
}

/** 按性别编码取标准表：0 男、1 女、2 无对应标准表。 */
fun sexTables(file: GrowthStandardsFile, gender: Int): GrowthMetricTables? = when (gender) {
    0 -> file.tables.male
    1 -> file.tables.female
    2 -> null
    else -> error("未知性别编码: $gender")
}

fun valueOf(data: GrowthRecordData, metric: GrowthMetric): Double? = when (metric) {
    GrowthMetric.Height -> data.heightCm
    GrowthMetric.Weight -> data.weightKg
    GrowthMetric.Head -> data.headCm
}

/**
 * 由记录解码出成长数据，构建某宝宝某指标的成长曲线状态；
 * 日期与分层逻辑见 [buildGrowthChartFromRecords]。
 */
fun buildGrowthChart(
    traces: List<TraceEntity>,
    baby: BabyEntity,
    standards: GrowthStandardsFile,
    metric: GrowthMetric,
    zone: ZoneId,
    copy: UiCopy,
): GrowthChartState = buildGrowthChartFromRecords(
    growthRows = traces
        .mapNotNull { RecordDataCodec.decodeExternal(it) as? GrowthRecordData },
    baby = baby,
    standards = standards,
    metric = metric,
    zone = zone,
    copy = copy,
)

/**
 * 由已解码的成长记录构建单指标图表状态（纯函数，便于单测）。判定顺序：
 *  1. 无记录 → [ChartKind.EmptyNoRecords]；
 *  2. 性别无标准表 → [ChartKind.HiddenSex]，仍给出最近一测的值；
 *  3. 无该指标的测量 → [ChartKind.EmptyNoMetric]；
 *     有测量但均早于年龄锚定日 → [ChartKind.EmptyNoPlottable]；
 *  4. 否则绘制。
 */
fun buildGrowthChartFromRecords(
    growthRows: List<GrowthRecordData>,
    baby: BabyEntity,
    standards: GrowthStandardsFile,
    metric: GrowthMetric,
    zone: ZoneId,
    copy: UiCopy,
): GrowthChartState {
    // The unit is always read from the male table, so it exists even for gender code 2, which has
    // no tables.
    val unit = metricTable(standards.tables.male, metric).unit
    // This runs before the empty-records check, so an unknown gender code throws even when there
    // are no rows.
    val sex = sexTables(standards, baby.gender)
    val table = sex?.let { metricTable(it, metric) }
    val birthDate = babyAgeAnchorDate(baby)
    if (growthRows.isEmpty()) return emptyState(ChartKind.EmptyNoRecords, metric, unit, footnote = footnoteFor(metric, false, copy))

    // 可绘制点（早于锚定日的测量除外）按测量时间排序；最近一测的值另算，无表时亦用。
    val dated = growthRows
        .mapNotNull { row ->
            val value = valueOf(row, metric) ?: return@mapNotNull null
            // The calendar day is taken in the given zone, so the same instant can land on
            // different days, and different ages, in different zones.
            val date = Instant.ofEpochMilli(row.measuredAt).atZone(zone).toLocalDate()
            if (date.isBefore(birthDate)) return@mapNotNull null
            // Age in months is whole days since the anchor over DAYS_PER_MONTH; a measurement on
            // the anchor day gives 0.0.
            Triple(row.measuredAt, ChronoUnit.DAYS.between(birthDate, date) / DAYS_PER_MONTH, value)
        }.sortedBy { it.first }
    // Unlike dated, this ignores the anchor date, so a measurement taken before it can still be
    // reported as the latest value.
    val latest = growthRows
        .mapNotNull { row -> valueOf(row, metric)?.let { row.measuredAt to it } }
        .maxByOrNull { it.first }
        ?.second

    // The missing-table case is decided before the metric checks, so gender code 2 with no values
    // for this metric gives HiddenSex with a null latest value and a pointCount of 0.
    table ?: return GrowthChartState(
        kind = ChartKind.HiddenSex,
        metric = metric,
        latestValue = latest,
        latestUnit = unit,
        delta = deltaOf(dated),
        approxSd = null,
        approxSdOutOfBand = null,
        bands = emptyList(),
        points = emptyList(),
        pointCount = dated.size,
        footnote = footnoteFor(metric, overAge = false, copy),
    )

    // Rows exist but none carries this metric.
    if (growthRows.none { valueOf(it, metric) != null }) return emptyState(ChartKind.EmptyNoMetric, metric, unit, footnote = footnoteFor(metric, false, copy))
    // The metric exists but every measurement falls before the anchor date, so the latest value is
    // still passed along.
    if (dated.isEmpty()) return emptyState(ChartKind.EmptyNoPlottable, metric, unit, latest, footnoteFor(metric, false, copy))

    // 超出标准表年龄范围的点没有 SD 值。
    val points = dated.map { (_, ageMonths, value) ->
        val sd = interpolateSd(table, ageMonths)
        // Index 3 of the SD array is level 0, following the level + 3 indexing used in buildBands,
        // so sdValue is the median line at that age or null past the table.
        GrowthPoint(ageMonths, value, sd?.get(3))
    }
    // One point without an SD value switches the footnote to the over-age notice.
    val overAge = points.any { it.sdValue == null }
    val last = dated.last()
    val lastSd = interpolateSd(table, last.second)
    // The SD rating uses only the newest plotted point, and the reported latest value is also that
    // point, not the unfiltered latest.
    val (level, approxLabel) = approxSd(last.third, lastSd, copy)
    // 横轴按点的年龄范围自适应。
    val xAxis = growthXAxis(points.map { it.ageMonths }, copy)
    // 参考带的右端钳制在标准表最大年龄，其后表中没有数据。
    val bandXMax = minOf(xAxis.xMax, table.maxAgeMonths.toDouble())
    // Bands are dropped only when no point has an SD value, meaning every point lies beyond the
    // table's age range.
    val bands = if (lastSd == null && points.all { it.sdValue == null }) emptyList() else buildBands(table, xAxis.xMin, bandXMax, standards.bands)
    return GrowthChartState(
        kind = ChartKind.Plot,
        metric = metric,
        latestValue = last.third,
        latestUnit = unit,
        delta = deltaOf(dated),
        approxSd = level,
        approxSdOutOfBand = approxLabel,
        bands = bands,
        points = points,
        pointCount = points.size,
        footnote = footnoteFor(metric, overAge, copy),
        xAxis = xAxis,
    )
}

fun buildDualGrowthChart(
    args: GrowthChartArgs,
    standards: GrowthStandardsFile,
    baby: BabyEntity,
    copy: UiCopy,
): DualGrowthChartState {
    val height = args.height
    val weight = args.weight
    // Argument order matters: the first state must be height and the second weight.
    require(height.metric == GrowthMetric.Height && weight.metric == GrowthMetric.Weight) {
        "双曲线需要身高和体重图表"
    }
    // Priority runs both-empty, then hidden, then plot, then not-plottable. So one plottable
    // metric makes the whole view Plot, while a single HiddenSex hides both.
    val sharedKind = when {
        height.kind == ChartKind.EmptyNoRecords && weight.kind == ChartKind.EmptyNoRecords -> ChartKind.EmptyNoRecords
        height.kind == ChartKind.HiddenSex || weight.kind == ChartKind.HiddenSex -> ChartKind.HiddenSex
        height.kind == ChartKind.Plot || weight.kind == ChartKind.Plot -> ChartKind.Plot
        height.kind == ChartKind.EmptyNoPlottable || weight.kind == ChartKind.EmptyNoPlottable -> ChartKind.EmptyNoPlottable
        else -> ChartKind.EmptyNoMetric
    }
    val pointCount = max(height.pointCount, weight.pointCount)
    val allPoints = height.points + weight.points
    // The over-age notice wins. If only one side plots, its own footnote is reused. Otherwise both
    // standards are named in one footnote.
    val footnote = when {
        allPoints.any { it.sdValue == null } -> copy(R.string.growth_over_age)
        height.kind != ChartKind.Plot && weight.kind == ChartKind.Plot -> weight.footnote
        weight.kind != ChartKind.Plot && height.kind == ChartKind.Plot -> height.footnote
        else -> copy(R.string.growth_footnote, copy(R.string.growth_lhfa) + " / " + copy(R.string.growth_wfa))
    }
    // Non-plot views get a placeholder 0 to 1 axis with no ticks and no series data.
    if (sharedKind != ChartKind.Plot) return DualGrowthChartState(
        sharedKind,
        GrowthXAxis(0.0, 1.0, emptyList()),
        null,
        null,
        height,
        weight,
        pointCount,
        footnote,
    )

    // The shared axis covers only metrics that actually plot, so an empty side does not stretch
    // it.
    val plotted = listOf(height, weight).filter { it.kind == ChartKind.Plot }
    val xAxis = growthXAxis(plotted.flatMap { state -> state.points.map { it.ageMonths } }, copy)
    // Reaching this point means neither state was HiddenSex, so a null here would mean the
    // single-metric states were built with another gender.
    val sex = sexTables(standards, baby.gender)
        ?: error("双曲线性别与单指标图表不一致")
    val heightData = dualSeriesData(sex, xAxis, height)
    val weightData = dualSeriesData(sex, xAxis, weight)
    // Each unit of shift moves the height series' lower edge up by 0.01 and the weight series'
    // upper edge down by 0.01. At shift 0 they are 0.42 and 0.58.
    var shift = 0
    if (heightData != null && weightData != null) {
        val heightCurves = heightData.envelopeCurves(true)
        val weightCurves = weightData.envelopeCurves(false)
        val xs = (heightCurves + weightCurves).flatten().map { it.ageMonths }.distinct().sorted()
        // At each shared age this pairs the lowest height band with the highest weight band. Ages
        // where either side has no value are skipped.
        val fractions = envelope(heightCurves, xs, lower = true)
            .zip(envelope(weightCurves, xs, lower = false))
            .mapNotNull { (heightValue, weightValue) ->
                if (heightValue != null && weightValue != null) {
                    heightData.fraction(heightValue) to weightData.fraction(weightValue)
                } else {
                    null
                }
            }
        // 逐步移动两条曲线的分界，直到身高下包络与体重上包络在画面上至少相隔 0.06。
        while (shift < 11) {
            // Height spans [heightBottom, 0.96] and weight spans [0.04, weightTop]. At shift 0, a
            // height fraction of 0 against a weight fraction of 1 gives 0.42 - 0.58 = -0.16, so
            // the loop keeps shifting. It stops after at most 11 steps, at 0.53 and 0.47.
            val heightBottom = (shift + 42) / 100.0
            val weightTop = (58 - shift) / 100.0
            if (fractions.all { (heightFraction, weightFraction) ->
                    heightBottom + heightFraction * (0.96 - heightBottom) -
                        (weightFraction * (weightTop - 0.04) + 0.04) >= 0.06
                }
            ) break
            shift++
        }
    }
    // If one series is missing, the loop never runs and both edges stay at shift 0.
    val heightHeaderBottom = (shift + 42) / 100.0
    val weightHeaderBottom = (58 - shift) / 100.0
    // When the other series is absent, each series uses its own edge for the last two bounds,
    // clamped to at least 0.5 for height and at most 0.5 for weight.
    return DualGrowthChartState(
        sharedKind,
        xAxis,
        heightData?.series(
            heightHeaderBottom,
            0.96,
            maxOf(0.5, if (weightData == null) heightHeaderBottom else weightHeaderBottom),
            0.96,
        ),
        weightData?.series(
            0.04,
            weightHeaderBottom,
            0.04,
            minOf(0.5, if (heightData == null) weightHeaderBottom else heightHeaderBottom),
        ),
        height,
        weight,
        pointCount,
        footnote,
    )
}

private fun dualSeriesData(
    sex: GrowthMetricTables,
    xAxis: GrowthXAxis,
    state: GrowthChartState,
): DualSeriesData? {
    if (state.kind != ChartKind.Plot) return null
    // Only the -1 to +1 SD lines are built, over the whole shared axis. buildBands still clips
    // them to the table's age range.
    return DualSeriesData(
        state,
        buildBands(metricTable(sex, state.metric), xAxis.xMin, xAxis.xMax, -1..1),
    )
}

/** 在每个 xs 上对各曲线线性插值，取最小值（lower）或最大值；超出曲线范围的不计。 */
private fun envelope(curves: List<List<GrowthPoint>>, xs: List<Double>, lower: Boolean): List<Double?> {
    // Each curve keeps its own cursor that only moves forward, which relies on xs and the curve
    // points both being in ascending age order.
    val interpolated = curves.map { curve ->
        var start = 0
        xs.map { x ->
            while (start + 1 < curve.size && curve[start + 1].ageMonths <= x) start++
            val left = curve[start]
            when {
                x == left.ageMonths -> left.value
                // Ages before a curve's first point, or after its last, give null, so the curve
                // has no say there.
                x < left.ageMonths || start + 1 == curve.size -> null
                else -> {
                    val right = curve[start + 1]
                    // Example: points (0, 50) and (2, 60) give 55 at x = 1.
                    left.value + (x - left.ageMonths) / (right.ageMonths - left.ageMonths) * (right.value - left.value)
                }
            }
        }
    }
    // An index where every curve is null yields null, and the caller drops that pair.
    return xs.indices.map { index ->
        val values = interpolated.mapNotNull { it[index] }
        if (lower) values.minOrNull() else values.maxOrNull()
    }
}

// 依次尝试常用步长取 3~5 个刻度；不行则退到 2 个，再按数量级推算步长。
internal fun niceDualTicks(low: Double, high: Double, metric: GrowthMetric): List<Double> {
    // Height tick steps are coarser than weight steps.
    val steps = if (metric == GrowthMetric.Height) listOf(1.0, 2.0, 5.0, 10.0, 20.0)
    else listOf(0.5, 1.0, 2.0, 2.5, 5.0)
    return steps.firstNotNullOfOrNull { niceTicks(low, high, it, 3..5) }
        ?: steps.firstNotNullOfOrNull { niceTicks(low, high, it, 2..2) }
        ?: listOf(1.0, 2.0, 2.5, 5.0, 10.0).firstNotNullOf {
            // The last resort scales the base steps by a power of ten from a quarter of the range,
            // and accepts 2 to 5 ticks. firstNotNullOf throws if even that fails.
            niceTicks(low, high, it * 10.0.pow(floor(log10((high - low) / 4))), 2..5)
        }
}

private fun niceTicks(low: Double, high: Double, step: Double, count: IntRange): List<Double>? {
    // Ticks are the multiples of step inside [low, high]. For low 3.2, high 7.9 and step 1, first
    // is 4 and the count is 7 - 4 + 1 = 4, giving 4, 5, 6, 7. A count outside the range rejects
    // the step.
    val first = ceil(low / step)
    val inclusiveCount = floor(high / step) - first + 1
    if (inclusiveCount < count.first || inclusiveCount > count.last) return null
    return (0 until inclusiveCount.toInt()).map { (first + it) * step }
}

/**
 * 按数据点的年龄（月）自适应横轴：不满 30 天时以天为刻度，否则以月为刻度。
 */
fun growthXAxis(pointAges: List<Double>, copy: UiCopy): GrowthXAxis {
    check(pointAges.isNotEmpty()) { "成长曲线横轴需要至少一个点" }
    // The axis always starts at 0 or earlier, even if every point is later.
    val xMin = minOf(0.0, pointAges.min())
    val xMax = pointAges.max()
    val daysMax = (xMax * DAYS_PER_MONTH).roundToInt()
    val dayUnit = copy(R.string.growth_axis_day)
    val monthUnit = copy(R.string.growth_axis_month)
    if (daysMax < 30) {
        // If every point is at age 0 or earlier, a 30-day span is drawn so the axis is not empty.
        val safeDaysMax = if (daysMax <= 0) 30 else daysMax
        val daysMin = (xMin * DAYS_PER_MONTH).roundToInt()
        // 右侧留出少量余量。
        val xUpper = (safeDaysMax + maxOf(1.0, safeDaysMax * 0.06)) / DAYS_PER_MONTH
        // Example: xMax 0.5 months gives 15 days and an upper bound of (15 + 1) / 30.4375, about
        // 0.526. The ticks fall on days 0, 7 and 15.
        return GrowthXAxis(xMin, xUpper, axisTicks(daysMin, safeDaysMax, dayUnit) { it / DAYS_PER_MONTH })
    }
    val monthsMin = xMin.roundToInt()
    // Rounding up keeps the last point inside the labelled range. Example: 7.3 months gives 8 and
    // an upper bound of 8 + 0.48.
    val monthsMax = ceil(xMax).toInt().coerceAtLeast(1)
    val xUpper = monthsMax + maxOf(0.15, monthsMax * 0.06)
    return GrowthXAxis(xMin, xUpper, axisTicks(monthsMin, monthsMax, monthUnit) { it.toDouble() })
}

private fun axisTicks(start: Int, end: Int, unit: String, toAgeMonths: (Int) -> Double): List<GrowthAxisTick> {
    check(end >= start) { "成长曲线横轴终点早于起点: $start > $end" }
    val middle = (start + end) / 2
    // The set merges equal values, so a span such as 0 to 1 yields only the ticks 0 and 1.
    return linkedSetOf(start, middle, end).sorted().map { value ->
        GrowthAxisTick(toAgeMonths(value), "$value$unit")
    }
}

/**
 * The change is between the last two plottable measurements in time order, for example 7.5 - 7.2.
 * With fewer than two, it is null.
 */
private fun deltaOf(dated: List<Triple<Long, Double, Double>>): Double? =
    if (dated.size < 2) null else dated.last().third - dated[dated.size - 2].third

private fun emptyState(
    kind: ChartKind,
    metric: GrowthMetric,
    unit: String,
    latestValue: Double? = null,
    footnote: String,
) = GrowthChartState(
    kind = kind,
    metric = metric,
    latestValue = latestValue,
    latestUnit = unit,
    delta = null,
    approxSd = null,
    approxSdOutOfBand = null,
    bands = emptyList(),
    points = emptyList(),
    pointCount = 0,
    footnote = footnote,
)

/**
 * 图表脚注：有点超出标准表年龄范围时给出超龄提示，否则注明所用的参考标准。
 */
private fun footnoteFor(
    metric: GrowthMetric,
    overAge: Boolean,
    copy: UiCopy,
): String {
    if (overAge) return copy(R.string.growth_over_age)
    val name = when (metric) {
        GrowthMetric.Height -> copy(R.string.growth_lhfa)
        GrowthMetric.Weight -> copy(R.string.growth_wfa)
        GrowthMetric.Head -> copy(R.string.growth_hcfa)
    }
    return copy(R.string.growth_footnote, name)
}

/**
 * 在相邻的 SD 线之间线性插值，估计测量值所处的 SD 级别（保留一位小数）。
 *
 * @return Pair(SD 级别, 文案)：落在 [-3, +3] 内时只有级别，超出时只有文案，无表时皆为 null
 */
private fun approxSd(value: Double, sd: DoubleArray?, copy: UiCopy): Pair<Double?, String?> {
    sd ?: return null to null
    // The seven entries are the -3 to +3 SD lines in order, so index 0 is -3 SD and index 6 is +3
    // SD.
    if (value < sd[0]) return null to copy(R.string.growth_below_sd)
    if (value > sd[6]) return null to copy(R.string.growth_above_sd)
    val levels = intArrayOf(-3, -2, -1, 0, 1, 2, 3)
    for (i in 0 until 6) { // 找到值所在的相邻 SD 区间
        if (value >= sd[i] && value <= sd[i + 1]) {
            val span = sd[i + 1] - sd[i]
            if (abs(span) < 1e-9) return levels[i].toDouble() to null
            // Example: sd[3] = 10, sd[4] = 11 and a value of 10.4 give 0 + 0.4 / 1 = 0.4.
            val exact = levels[i] + (value - sd[i]) / span * (levels[i + 1] - levels[i])
            // 保留一位小数
            return (exact * 10.0).roundToInt() / 10.0 to null
        }
    }
    // This is reached only when no adjacent pair of lines brackets the value.
    return 3.0 to null
}

/**
 * 在 [xMin, xMax] 与标准表范围的交集上，按表内年龄节点及两端点插值，
 * 生成各 SD 级别的参考线。
 */
private fun buildBands(
    table: GrowthMetricTable,
    xMin: Double,
    xMax: Double,
    levels: Iterable<Int>,
): List<SdBand> {
    // The window is cut to the table's own age range. first() requires the table to have at least
    // one row.
    val lo = maxOf(xMin, table.rows.first().ageMonths.toDouble())
    val hi = minOf(xMax, table.maxAgeMonths.toDouble())
    // A window that is empty or a single point draws no bands.
    if (lo >= hi) return emptyList()
    // 两端点不一定落在表内节点上，逐点插值。
    val interior = table.rows.map { it.ageMonths.toDouble() }.filter { it > lo && it < hi }
    // Example: table ages 0, 1, 2, 3 with a window of [0.5, 2.5] give xs of 0.5, 1, 2, 2.5.
    val xs = listOf(lo) + interior + hi
    val sdAtPoints = xs.map {
        interpolateSd(table, it)
            ?: error("生长标准表损坏: 窗内无法插值 $it")
    }
    // Each level L reads column L + 3, so the levels passed in must lie within -3 to +3.
    return levels.map { level ->
        SdBand(level, xs, sdAtPoints.map { it[level + 3] })
    }
}
