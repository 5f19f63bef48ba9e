/*
 * Builds the statistics screen in Compose. StatsScreen collects the view model state and the
 * current baby's reference preferences. It also owns the visibility of the reference settings
 * sheet and the date picker, and turns horizontal swipes into page directions. Everything then
 * goes down to the stateless StatsContent, which reports user actions back through callbacks.
 * StatsContent provides the current window through LocalStatsReplay and lays out the summary
 * post-its, the feed section, the sleep section and the circadian chart. Picker, settings and
 * swipe results go back to the view model or StatsReferenceStore, which produces a new state that
 * recomposes the tree.
 */
package com.cyvador.bubbook.ui.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.datastore.StatsReferenceMetric
import com.cyvador.bubbook.data.datastore.StatsReferencePreferences
import com.cyvador.bubbook.data.datastore.StatsReferenceStore
import com.cyvador.bubbook.ui.components.AppCalendarPickerSheet
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.CrayonFill
import com.cyvador.bubbook.ui.components.sketch.FitText
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind
import com.cyvador.bubbook.ui.components.sketch.PostIt
import com.cyvador.bubbook.ui.components.sketch.PostNumber
import com.cyvador.bubbook.ui.components.sketch.PostTone
import com.cyvador.bubbook.ui.components.sketch.TapeTabs
import com.cyvador.bubbook.ui.components.sketch.crayonBar
import com.cyvador.bubbook.ui.components.sketch.flutterIn
import com.cyvador.bubbook.ui.components.sketch.growUp
import com.cyvador.bubbook.ui.i18n.rememberUiCopy
import com.cyvador.bubbook.ui.share.ShareCardDeck
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import java.time.LocalDate
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Typed as Any, so any value can be provided. StatsContent provides state.window, and flutterIn
 * and growUp receive it next to their index. Because it is a static local, providing a different
 * window recomposes the whole provided subtree instead of tracking individual readers.
 */
val LocalStatsReplay = staticCompositionLocalOf<Any> { StatsWindow() }

/**
 * 统计页：订阅 [StatsViewModel] 的状态，管理参考值设置、日期选择与左右滑动翻页。
 */
@Composable
fun StatsScreen(
    onBabiesClick: () -> Unit,
    onShare: (ShareCardDeck) -> Unit = {},
    viewModel: StatsViewModel = viewModel()
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // stops updating in the background until the screen returns.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val baby = state.baby
    // key on the baby id throws away the remembered flow and its collected value when the baby
    // changes, so one baby's preferences never show under another. There is no baby yields null.
    val referencePreferences = key(baby?.id) {
        baby?.let { currentBaby ->
            val referenceFlow = remember(currentBaby.id) { StatsReferenceStore.observe(context, currentBaby.id) }
            // Starts as null until the store's first emission, which keeps the settings sheet
            // below out of composition until real preferences arrive.
            referenceFlow.collectAsStateWithLifecycle(null).value
        }
    }
    // Keyed on the baby id, so switching babies always starts with the settings sheet closed.
    var showReferenceSettings by remember(baby?.id) { mutableStateOf(false) }
    val settingsSummary = state.summary
    // The sheet is composed only when baby, summary and preferences are all present; whether it is
    // visible is passed in as its first argument.
    if (baby != null && settingsSummary != null && referencePreferences != null) {
        StatsReferenceSettings(
            showReferenceSettings,
            statsReferenceAge(baby, LocalDate.ofEpochDay(settingsSummary.dayBars.last().epochDay)),
            referencePreferences,
            { showReferenceSettings = false },
            { enabled -> scope.launch { StatsReferenceStore.setEnabled(context, baby.id, enabled) } },
            { metric, range -> scope.launch { StatsReferenceStore.updateRange(context, baby.id, metric, range) } },
        )
    }
    // 统计“选择日期”底部日历的开合。
    var showRangePicker by remember { mutableStateOf(false) }

    // 水平滑动翻页的阈值与累计位移。
    val density = LocalDensity.current
    // Distance a finger must travel before release counts as a page turn; at density 2.0, 48dp is
    // 96px.
    val dragThresholdPx = with(density) { 48.dp.toPx() }
    // Release speed that pages even after a short drag. The velocity from onDragStopped is in px
    // per second, so at density 2.0 this is 1600 px/s.
    val dragFlingPx = with(density) { 800.dp.toPx() }
    // Sums drag deltas across one gesture; onDragStopped resets it to zero.
    var dragAccumulator by remember { mutableFloatStateOf(0f) }
    // 拖拽结束回调会被 remember 住，用 rememberUpdatedState 读到当前的 [window] 与 [minDate]。
    val currentWindow by rememberUpdatedState(state.window)
    val currentMinDate by rememberUpdatedState(state.minDate)
    // 各图表共用的 ScrubTapState。
    val scrubTap = remember { ScrubTapState() }

    // Local helper shared by swipe paging and StatsContent's onPage. Without a known minDate it
    // does nothing. If pagedStatsWindow returns null, the view model is not called.
    fun page(direction: Int) {
        val start = currentMinDate ?: return
        // LocalDate.now() is read on every call, so paging uses the real current day even if the
        // composition is older.
        pagedStatsWindow(currentWindow, direction, LocalDate.now(), start)?.let(viewModel::showWindow)
    }

    // Wrapper so StatsContent gets a stable function reference instead of the view model itself.
    fun selectRange(range: StatsRange) {
        viewModel.setRange(range)
    }

    // 页面每次回到前台时重新加载宝宝数据。
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer and the old one is
    // removed in onDispose. Adding an observer to an already resumed lifecycle delivers ON_RESUME
    // right away, so refreshBaby also runs on first display.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.refreshBaby()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // 统计“选择日期”的底部日历。
    if (showRangePicker && state.baby != null) {
        // Evaluated only while the picker is shown, so the sheet's maximum date is the current
        // day.
        val today = LocalDate.now()
        // Clamps the lower bound so it never exceeds today; a minDate that lies three days ahead
        // becomes today, keeping min ≤ max for the sheet. A missing minDate also falls back to
        // today.
        val minDate = state.minDate?.let { if (it.isAfter(today)) today else it } ?: today
        // Initial start is the custom span's start, else the selected day, else today. The initial
        // end is the custom end, or null.
        val lo = state.window.customStart ?: state.window.selectedDay ?: today
        AppCalendarPickerSheet(
            lo.toString(),
            minDate,
            today,
            { showRangePicker = false },
            initialEnd = state.window.customEnd?.toString(),
            onConfirmRange = { start, end ->
                showRangePicker = false
                viewModel.selectSpan(LocalDate.parse(start), LocalDate.parse(end))
            },
        )
    }

    // Recomputed on every recomposition and passed down, so children compare against the current
    // day.
    val today = LocalDate.now()

    // 累计水平拖拽位移；松手时按位移阈值或速度决定方向：左滑 → +1，右滑 → -1，否则 0。
    val dragState = rememberDraggableState { delta -> dragAccumulator += delta }
    // The draggable modifier goes on StatsContent's root Column, so swipes anywhere over the
    // charts page the window. It is disabled while there is no baby.
    StatsContent(
        state = state,
        today = today,
        scrub = scrubTap,
        onBabiesClick = onBabiesClick,
        onSelectRange = ::selectRange,
        onPickDay = { showRangePicker = true },
        onPage = ::page,
        onSelectDay = { epochDay -> viewModel.selectDay(LocalDate.ofEpochDay(epochDay)) },
        preferences = referencePreferences,
        onPreferencesClick = { showReferenceSettings = true },
        onShare = onShare,
        modifier = Modifier
            .draggable(
                state = dragState,
                orientation = Orientation.Horizontal,
                enabled = state.baby != null,
                onDragStopped = { velocity ->
                    val dir = when {
                        // Left movement is negative. A 120px leftward drag at density 2.0 gives
                        // −120 < −96, so direction is +1 (next). A short 30px flick at −2000 px/s
                        // also pages, through the velocity test. Distance is checked before
                        // velocity within each branch.
                        dragAccumulator < -dragThresholdPx || velocity < -dragFlingPx -> 1
                        // A drag that passes neither test gives 0. The accumulator is reset before
                        // page() runs, so the next gesture starts from zero, and page(0) still
                        // reaches pagedStatsWindow.
                        dragAccumulator > dragThresholdPx || velocity > dragFlingPx -> -1
                        else -> 0
                    }
                    dragAccumulator = 0f
                    page(dir)
                },
            ),
    )
}

/**
 * Stateless layout: everything it shows comes from state, and user actions leave through the
 * callbacks. When state.summary is null only an empty Column (still carrying the drag modifier) is
 * composed.
 */
@Composable
fun StatsContent(
    state: StatsUiState,
    today: LocalDate,
    scrub: ScrubTapState,
    onBabiesClick: () -> Unit,
    onSelectRange: (StatsRange) -> Unit,
    onPickDay: () -> Unit,
    onPage: (Int) -> Unit,
    onSelectDay: (Long) -> Unit,
    modifier: Modifier = Modifier,
    preferences: StatsReferencePreferences? = StatsReferencePreferences(),
    onPreferencesClick: () -> Unit = {},
    onShare: (ShareCardDeck) -> Unit = {},
) {
    val p = LocalAppPalette.current

    // 显示模式：用户未手动选择时按生长曲线参数取默认值；分享提示 2 秒后自动消失。
    val baby = state.baby
    // Keyed on the baby id, so a manual mode choice is forgotten when the baby changes.
    val displayModeState = remember(baby?.id) { mutableStateOf<GrowthDisplayMode?>(null) }
    var displayMode by displayModeState
    // Fallback chain: the user's choice, else a default derived from growthChartArgs, else Both
    // when there are no chart args.
    val mode = displayMode ?: state.growthChartArgs?.let { defaultGrowthDisplayMode(it) } ?: GrowthDisplayMode.Both
    val shareToastState = remember { mutableStateOf<String?>(null) }
    var shareToast by shareToastState
    val emptyHint = stringResource(R.string.share_empty_hint)
    // Keyed on the toast text, so a new message restarts the full two seconds. Setting it back to
    // null relaunches the effect, which then does nothing.
    LaunchedEffect(shareToast) {
        if (shareToast != null) { delay(2000); shareToast = null }
    }

    // Every section below reads LocalStatsReplay, so a new window reaches all entry modifiers at
    // once.
    CompositionLocalProvider(LocalStatsReplay provides state.window) {
        // The full layout: header with paging and share, range tabs, posts, feed and sleep
        // sections or facts with the reference card, ledger, growth, jaundice and hour charts.
        StatsContentBody(
            modifier, p, state, today, mode, onBabiesClick, onPage, onShare, emptyHint,
            onSelectRange, onPickDay, scrub, shareToastState, preferences, onSelectDay,
            onPreferencesClick, displayModeState,
        ).Content()
    }
}

/**
 * Two equal-width post-its (weight 1f each), breast then bottle, with flutterIn indexes 0 and 1.
 */
@Composable
internal fun StatsPosts(summary: StatsSummary) {
    val copy = rememberUiCopy()
    // 单日显示总量，多日显示日均。
    val single = summary.dayCount <= 1
    val forEach = stringResource(if (single) R.string.stats_post_total else R.string.stats_post_each_day)
    val bottleKinds = bottleLegendKinds(summary.bottleByType)
    Row(Modifier.fillMaxWidth().padding(horizontal = StatsPageInset + 4.dp).padding(bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
        // 母乳
        PostIt(PostTone.Yellow, stringResource(R.string.stats_dot_join, stringResource(R.string.stats_legend_breast), forEach),
            Modifier.weight(1f).flutterIn(0, LocalStatsReplay.current),
            summary.breastDeltaText) {
            // Splits minutes into hours and remainder: 135 minutes gives h = 2 and 135 % 60 = 15,
            // shown as "2 h 15 min"; 45 minutes gives h = 0 and falls to the minutes-only branch.
            val m = summary.breastDailyAvgMinutes; val h = m / 60
            when {
                // Checked first, so an average under one minute shows the preformatted text
                // instead of "0 min".
                summary.breastAvgUnderOneMin -> PostNumber(summary.breastDailyAvgText, null, true)
                h > 0 -> { PostNumber(h.toString(), stringResource(R.string.stats_unit_hours)); PostNumber((m % 60).toString(), stringResource(R.string.stats_unit_minute)) }
                else -> PostNumber(m.toString(), stringResource(R.string.stats_unit_minute))
            }
        }
        // 奶瓶：单日且有多种奶瓶类型时，附混合条与构成说明。
        PostIt(PostTone.Pink, stringResource(R.string.stats_dot_join, stringResource(R.string.stats_legend_bottle), forEach),
            Modifier.weight(1f).testTag("screen_stats_today_bottle").flutterIn(1, LocalStatsReplay.current),
            summary.bottleDeltaText,
            content = if (single && bottleKinds.size > 1) ({
                BottleMixBar(summary.bottleByType)
                Text(
                    bottleTypeCaption(summary.bottleByType, copy) ?: error("多类型奶瓶缺少组成小字"),
                    Modifier.testTag("screen_stats_hero_bottle_mix_caption"),
                    color = LocalAppPalette.current.ink2, fontSize = 12.5.sp, lineHeight = 12.5.sp, maxLines = 1,
                )
            }) else null,
        ) { PostNumber(summary.bottleDailyAvgMl.toString(), stringResource(R.string.tonic_unit_ml), testTag = "screen_stats_hero_bottle_avg") }
    }
}

/**
 * 喂奶区块下的事实行：单日列出母乳/奶瓶次数，多日列出日均；有喂养间隔时再加一行。
 */
@Composable
internal fun FeedFacts(scope: RowScope, summary: StatsSummary) {
    val single = summary.dayCount <= 1
    Row(verticalAlignment = Alignment.Bottom) {
        if (single) {
            FactText(stringResource(R.string.stats_legend_breast) + " ")
            StatNum(summary.breastCount.toString(), stringResource(R.string.stats_unit_times))
        } else { StatNum(summary.breastTile.value, null); FactText(stringResource(R.string.stats_facts_per_day_breast)) }
    }
    Row(verticalAlignment = Alignment.Bottom) {
        if (single) {
            FactText(stringResource(R.string.stats_legend_bottle) + " ")
            StatNum(summary.bottleCount.toString(), stringResource(R.string.stats_unit_times))
        } else { StatNum(summary.bottleTile.value, null); FactText(stringResource(R.string.stats_facts_per_day_bottle)) }
    }
    // The interval line appears only when the interval tile has a minute total.
    summary.intervalTile.totalMinutes?.let { activeMin ->
        Row(verticalAlignment = Alignment.Bottom) {
            FactText(stringResource(R.string.stats_facts_interval) + " "); StatHm(activeMin)
        }
    }
}

@Composable
internal fun FeedSection(
    summary: StatsSummary,
    onSelectDay: (Long) -> Unit,
    scrubTap: ScrubTapState,
    reference: StatsReferenceBand?,
) {
    Column(Modifier.padding(horizontal = StatsPageInset), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        StatsSectionTitle(IllustrationKind.Drop, stringResource(R.string.stats_title_feed_chart), Modifier.padding(top = 18.dp, bottom = 4.dp))
        FeedLegend(summary, Modifier.fillMaxWidth())
        // The note appears only when a reference band is shown and some water was given by bottle.
        if (reference != null && summary.bottleByType.water > 0) {
            Text(stringResource(R.string.stats_ref_no_water), color = LocalAppPalette.current.ink2, fontSize = 12.sp)
        }
        FeedBarsChart(summary, onSelectDay, scrubTap, reference)
        // StatsFacts' receiver is passed on as the scope argument.
        StatsFacts(Modifier.padding(top = 6.dp)) {
            FeedFacts(this, summary)
        }
    }
}

@Composable
internal fun SleepSection(
    summary: StatsSummary,
    scrubTap: ScrubTapState,
    reference: StatsReferenceBand?,
    onReferenceSettings: () -> Unit,
) {
    val p = LocalAppPalette.current
    // Spans longer than seven days lose the tabs and always use the duration view.
    val many = summary.dayCount > 7
    // 七天以内可在两个视图间切换，选择跨配置变更保留。
    var showDurationMode by rememberSaveable { mutableStateOf(false) }
    // 七天以内且选中第一个标签时，在图上方显示日均睡眠。
    val showAverage = !many && !showDurationMode
    val copy = rememberUiCopy()
    // The average is computed even when hidden, because the gauge and the text both use it.
    val dailyAverage = sleepDailyAvgMinutes(summary)
    val average = stringResource(R.string.stats_sleep_avg, formatStatsHm(dailyAverage, copy))
    Column(Modifier.padding(horizontal = StatsPageInset), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // 标题行：左侧标题，右侧切换标签。
        if (!many) {
            Row(modifier = Modifier.fillMaxWidth().padding(top = 22.dp, bottom = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                StatsSectionTitle(IllustrationKind.Moon, stringResource(R.string.stats_title_sleep), Modifier.weight(1f))
                // Tab 0 is the schedule view and tab 1 the duration view. Choosing either writes
                // showDurationMode, which also hides or shows the average above the chart.
                TapeTabs(
                    listOf(stringResource(R.string.stats_ref_schedule), stringResource(R.string.stats_ref_duration)),
                    if (showDurationMode) 1 else 0,
                    { showDurationMode = it == 1 },
                    { index -> if (index == 0) "action_stats_sleep_schedule" else "action_stats_sleep_duration" },
                    dense = true,
                )
            }
        } else {
            // Without tabs, the title carries a single duration legend item instead.
            StatsSectionTitle(IllustrationKind.Moon, stringResource(R.string.stats_title_sleep), Modifier.padding(top = 22.dp, bottom = 2.dp)) {
                StatsLegendItem(CrayonFill.Flat(p.indigo.copy(alpha = 0.75f)), stringResource(R.string.stats_sleep_duration_legend), 47)
            }
        }
        // 有参考区间时显示可点开设置的参考仪表，否则只显示日均睡眠文字。
        if (showAverage) {
            if (reference != null) {
                val shape = RoundedCornerShape(10.dp)
                // The gauge takes both the formatted text and the raw minutes, and the whole
                // framed gauge opens the reference settings on tap.
                ReferenceGauge(average, dailyAverage, reference, StatsReferenceMetric.Sleep, Modifier
                    .padding(top = 6.dp, bottom = 4.dp)
                    .background(p.surface, shape)
                    .border(1.dp, p.hairline(), shape)
                    .appClickable(onClick = onReferenceSettings)
                    .padding(horizontal = 12.dp, vertical = 8.dp)
                    .testTag("screen_stats_sleep_average_reference"))
            } else Text(average, color = p.ink2, fontSize = 13.sp)
        }
        // durationMode is true either for more than seven days or when the duration tab is picked,
        // which is exactly when the average is hidden.
        SleepChart(summary, scrubTap, isColumnRange = !showAverage, band = reference)
    }
}

/**
 * 昼夜喂养分布：标题句、选中时段的读数、按时段的柱子与时间轴。
 */
@Composable
fun CircadianChart(bins: List<CircadianBin>, dayCount: Int, modifier: Modifier = Modifier) {
    // Shows one bar per bin, a headline, and a readout for the tapped bin. Callers must pass bins
    // with at least one feed, because the headline step raises otherwise.
    val p = LocalAppPalette.current
    val copy = rememberUiCopy()
    val headline = circadianHeadline(bins, dayCount, copy)
        ?: error("没有喂养却画了昼夜图")
    // Every bin whose count equals the peak is hatched, so tied peaks all get the hatch.
    val peak = bins.maxOf { it.count }
    // Keyed on dayCount and bins, so new data clears the selection and bins[slot] never reads a
    // stale index.
    val selected = remember(dayCount, bins) { mutableStateOf<Int?>(null) }

    Column(modifier = modifier.fillMaxWidth().testTag("screen_stats_circadian"), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            headline,
            Modifier.fillMaxWidth().testTag("screen_stats_circadian_headline"),
            color = p.ink, fontSize = 14.sp, lineHeight = 20.sp,
        )
        // 点中某个时段时显示它的读数。
        selected.value?.let { slot ->
            Text(
                circadianReadout(slot, bins[slot].count, copy),
                Modifier.fillMaxWidth().padding(top = 4.dp).testTag("screen_stats_circadian_readout"),
                color = p.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold, lineHeight = 20.sp,
            )
        }
        // The row is 76dp tall; each bar sits 6dp above the bottom and grows up to 62dp.
        Row(verticalAlignment = Alignment.Bottom, modifier = Modifier.fillMaxWidth().padding(top = 8.dp).height(76.dp).zeroLine(70.dp, p.ink, 23)) {
            bins.forEachIndexed { index, bin ->
                val picked = selected.value == index
                // Tapping the selected bin clears the selection; tapping another bin moves it.
                // Empty bins can still be selected and show a readout.
                Box(Modifier.weight(1f).fillMaxHeight().testTag("screen_stats_circadian_bin_$index").appClickable { selected.value = if (picked) null else index }, contentAlignment = Alignment.BottomCenter) {
                    if (bin.count > 0) {
                        // 峰值时段用斜线填充，其余浅色平涂；选中时描边换成珊瑚色。
                        val fill = if (bin.count == peak) CrayonFill.Hatch(p.coral, 40f) else CrayonFill.Flat(p.mustard.copy(alpha = 0.40f))
                        val inkColor = if (picked) p.coral else p.ink
                        Box(Modifier
                            .padding(bottom = 6.dp)
                            .width(18.dp)
                            .height((62.dp * bin.fraction).coerceAtLeast(4.dp))
                            .growUp(index, bins.size, LocalStatsReplay.current)
                            .crayonBar(fill, inkColor, index + 71, if (picked) 2.2.dp else 1.2.dp))
                    }
                }
            }
        }
        CircadianAxis()
    }
}

/** 时间轴刻度 0–24，每 2 小时一个；首个左对齐、末个右对齐，其余居中。 */
@Composable
private fun CircadianAxis() {
    val p = LocalAppPalette.current
    BoxWithConstraints(Modifier.fillMaxWidth().padding(top = 4.dp).height(18.dp)) {
        // 每个刻度占十二分之一宽度，中间的刻度以自身位置为中心。
        val cell = maxWidth / 12
        (0..12).forEach { index ->
            val label = (index * 2).toString()
            val align = when (index) { 0 -> TextAlign.Start; 12 -> TextAlign.End; else -> TextAlign.Center }
            val x = when (index) {
                0 -> 0.dp
                // The last cell is pushed so its right edge meets the row's right edge, matching
                // its End alignment.
                12 -> maxWidth - cell
                else -> index * cell - cell / 2
            }
            // Each label gets exactly one cell of width. With 360dp, cell = 30dp and label 3
            // starts at 3·30 − 15 = 75dp, so the cell spans 75–105dp and is centred on its tick at
            // 90dp.
            FitText(label, p.ink3, 12.sp, Modifier.offset(x = x).width(cell).testTag("screen_stats_circadian_tick_$index"), 8.sp, 12.sp, textAlign = align)
        }
    }
}
