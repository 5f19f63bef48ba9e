/*
 * Renders the stats screen body: a header with paging and share controls, then either an
 * add-a-baby prompt or range tabs above a scrolling column of summaries, charts and reference
 * cards, with a share toast drawn on top. Every input arrives through the constructor as a
 * StatsUiState snapshot plus callbacks, and the only state it writes is held outside it:
 * shareToast for the toast message and pickedGrowthMode for the growth chart's mode toggle.
 * Content derives share availability and the paging arrows from the state on each composition.
 * Inside the scrolling column, the sections shown depend on the summary's day count and on whether
 * any entries fall in range. One ScrubTapState is handed to every chart that scrubs and to the
 * scroll column, so they all work against the same scrub state.
 */
package com.cyvador.bubbook.ui.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.datastore.StatsReferencePreferences
import com.cyvador.bubbook.ui.components.AppOverlayToast
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.EmptyNote
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind
import com.cyvador.bubbook.ui.share.ShareCardDeck
import com.cyvador.bubbook.ui.share.hasAnyGrowthMeasurement
import com.cyvador.bubbook.ui.share.shareRequestedTabFor
import com.cyvador.bubbook.ui.theme.AppPalette

import java.time.LocalDate

/**
 * Content reads every input from these properties. growthMode is the mode used for drawing, while
 * pickedGrowthMode only receives the new choice from the growth chart's toggle.
 */
internal class StatsContentBody(
    private val modifier: Modifier, private val palette: AppPalette,
    private val state: StatsUiState, private val today: LocalDate, private val growthMode: GrowthDisplayMode,
    private val onBabiesClick: () -> Unit, private val onPage: (Int) -> Unit,
    private val onOpenShareCard: (ShareCardDeck) -> Unit, private val emptyShareHint: String, private val onSelectRange: (StatsRange) -> Unit,
    private val onPickDay: () -> Unit, private val scrub: ScrubTapState,
    private val shareToast: androidx.compose.runtime.MutableState<String?>,
    private val referencePreferences: StatsReferencePreferences?,
    private val onSelectDay: (Long) -> Unit, private val onReferenceSettings: () -> Unit,
    private val pickedGrowthMode: androidx.compose.runtime.MutableState<GrowthDisplayMode?>,
) {
    @Composable
    fun Content() {
        // The outer Box lets AppOverlayToast, emitted last, sit above the whole column rather than
        // take a slot in it.
        Box(
            modifier = modifier
                .fillMaxSize()
                .background(palette.bg),
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                val minDate = state.minDate
                // A share deck exists only when a baby is selected. Its tab comes from
                // shareRequestedTabFor(state.window), and it is rebuilt on every composition from
                // the current summary, share summaries and growth chart args.
                val deck = state.baby?.let { baby ->
                    ShareCardDeck.build(
                    shareRequestedTabFor(state.window),
                    baby,
                    today,
                    state.window,
                    state.summary,
                    state.shareSummaries,
                    state.growthChartArgs,
                    growthMode,
                )
                }
                val canShare = deck != null
                // An arrow is enabled only when minDate is known and pagedStatsWindow, stepping -1
                // or +1 from the current window relative to today and minDate, returns a non-null
                // window.
                val canPrev = minDate != null && pagedStatsWindow(state.window, -1, today, minDate) != null
                val canNext = minDate != null && pagedStatsWindow(state.window, 1, today, minDate) != null
                StatsHeader(
                    entity = state.baby,
                    window = state.window,
                    today = today,
                    onBabiesClick = onBabiesClick,
                    canPrev = canPrev,
                    canNext = canNext,
                    onPage = onPage,
                    shareActive = canShare,
                    // Without a deck, tapping share shows the hint toast instead.
                    onShare = deck?.let { openDeck -> {
                        onOpenShareCard(openDeck)
                    } } ?: if (state.baby != null) {
                        { shareToast.value = emptyShareHint }
                    } else {
                        // With no baby selected, onShare is null, so the header gets no share
                        // action at all, not even the hint.
                        null
                    },
                )
                // With no baby, only the header and this prompt appear; the range tabs and the
                // whole scrolling column are skipped.
                if (state.baby == null) {
                    EmptyNote(
                        kind = IllustrationKind.Baby,
                        text = stringResource(R.string.copy_add_a_baby_first),
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    StatsRangeTabs(
                        window = state.window,
                        onSelect = onSelectRange,
                        onPickDay = onPickDay,
                    )
                    Spacer(Modifier.height(14.dp))
                    // weight(1f) gives the scroll column the height left under the tabs. The scrub
                    // state is wired into the column through installScrubDismiss, applied before
                    // the bottom padding so that padding sits inside the scrolled content.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .verticalScroll(rememberScrollState())
                            .installScrubDismiss(scrub)
                            .padding(bottom = 24.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        val summary = state.summary
                        if (summary == null) {
                            EmptyNote(
                                kind = IllustrationKind.Checklist,
                                text = stringResource(R.string.copy_loading),
                                modifier = Modifier.fillMaxWidth(),
                            )
                            // The early return leaves only the loading note, so growth, jaundice
                            // and hour charts are skipped too until a summary exists.
                            return@Column
                        }
                        val baby = state.baby
                        // rangeEnd is the date of the last day bar, so the reference age is the
                        // baby's age at the end of the shown range, not today. last() requires at
                        // least one bar.
                        val rangeEnd = LocalDate.ofEpochDay(summary.dayBars.last().epochDay)
                        val referenceAge = statsReferenceAge(baby, rangeEnd)
                        // References are computed only when preferences are supplied. Breast
                        // minutes are summed across all day bars, so bars of 30, 0 and 45 minutes
                        // give 75, and that total is passed alongside the range's breast count.
                        val references = referencePreferences?.let {
                            statsReferences(
                                days = referenceAge.days,
                                prefs = it,
                                breastMinutes = summary.dayBars.sumOf { bar -> bar.breastMinutes },
                                breastCount = summary.breastCount,
                            )
                        }
                        // When nothing falls in range, one note replaces posts, feed, sleep and
                        // ledger. A dayCount of 1 picks the single-day wording; any other count
                        // picks the range wording.
                        if (!summary.hasAnyInRange) {
                            EmptyNote(
                                kind = IllustrationKind.Checklist,
                                text = if (summary.dayCount == 1) stringResource(R.string.stats_empty_day) else stringResource(R.string.stats_empty_range),
                                modifier = Modifier.fillMaxWidth(),
                                topPadding = 64.dp,
                            )
                        } else {
                            StatsPosts(summary = summary)
                            // The flag is computed once from the day count and read by both checks
                            // below. It decides between per-day bar sections and the
                            // facts-plus-reference-card layout.
                            val showsDayBars = showsStatsDayBars(summary.dayCount)
                            if (showsDayBars) {
                                // In bar mode, the milk reference goes to the feed chart and the
                                // sleep reference to SleepSection, and StatsReferenceCard is not
                                // shown.
                                FeedSection(
                                    summary = summary,
                                    onSelectDay = onSelectDay,
                                    scrubTap = scrub,
                                    reference = references?.milkForChart,
                                )
                            } else {
                                // Without day bars, the facts come from statsFactsContent, and the
                                // reference card follows them only when references exist.
                                StatsFacts(modifier = Modifier.padding(horizontal = StatsPageInset).padding(top = 14.dp)) {
                                    StatsFactsContent(summary).invoke(this)
                                }
                                references?.let {
                                    StatsReferenceCard(
                                        age = referenceAge,
                                        references = it,
                                        summary = summary,
                                        onSettings = onReferenceSettings,
                                    )
                                }
                            }
                            if (showsDayBars) {
                                SleepSection(
                                    summary,
                                    scrub,
                                    reference = references?.sleep,
                                    onReferenceSettings = onReferenceSettings,
                                )
                            }
                            Spacer(Modifier.height(20.dp))
                            StatsLedger(summary)
                        }

                        // The growth section appears whether or not range entries exist, because
                        // its data comes from growthChartArgs rather than the range summary.
                        val hasGrowth = hasAnyGrowthMeasurement(state.growthChartArgs)
                        // The label is resolved here, during composition, because stringResource
                        // must run in a composable and the action lambda runs later on tap.
                        val shareGrowthLabel = stringResource(R.string.share_open_growth)
                        StatsSectionTitle(
                            kind = IllustrationKind.Growth,
                            text = stringResource(R.string.stats_title_growth),
                            modifier = Modifier.padding(start = StatsPageInset, top = 22.dp, end = StatsPageInset, bottom = 2.dp),
                            aside = stringResource(R.string.stats_growth_all),
                            trailing = if (hasGrowth) {
                                {
                                    StatsSectionTitleContent(
                                        state = state,
                                        today = today,
                                        summary = summary,
                                        growthMode = growthMode,
                                        onOpenShareCard = onOpenShareCard,
                                        growthShareDesc = shareGrowthLabel,
                                        p = palette,
                                    ).invoke(this)
                                }
                            } else {
                                null
                            },
                        )
                        Column(
                            modifier = Modifier.padding(horizontal = StatsPageInset),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // The card draws with growthMode but writes a new pick into
                            // pickedGrowthMode instead of changing growthMode itself.
                            GrowthChartCard(
                                args = state.growthChartArgs,
                                mode = growthMode,
                                onModeChange = { pickedGrowthMode.value = it },
                            )
                        }

                        // The jaundice chart appears only when the summary carries jaundice data,
                        // independent of whether feeds or sleep fall in range.
                        summary.jaundice?.let { jaundice ->
                            JaundiceChartCard(
                                chart = jaundice,
                                modifier = Modifier.padding(start = StatsPageInset, top = 22.dp, end = StatsPageInset),
                            )
                        }

                        // A single day with entries gets the hourly SleepChart. A longer range
                        // gets the circadian chart only with more than 7 sleep day bars and at
                        // least one bucket with a nonzero count, so 14 days with some sleep
                        // qualify and a 7-day range never does.
                        if (summary.hasAnyInRange && summary.dayCount == 1) {
                            StatsSectionTitle(
                                kind = IllustrationKind.Sun,
                                text = stringResource(R.string.stats_hour_chart_title),
                                modifier = Modifier.padding(start = StatsPageInset, top = 22.dp, end = StatsPageInset, bottom = 6.dp),
                            )
                            SleepChart(
                                summary = summary,
                                state = scrub,
                                modifier = Modifier.padding(horizontal = StatsPageInset),
                            )
                        } else if (summary.hasAnyInRange &&
                            summary.sleepDayBars.size > 7 &&
                            summary.circadian.any { it.count > 0 }) {
                            StatsSectionTitle(
                                kind = IllustrationKind.Sun,
                                text = stringResource(R.string.stats_title_circadian),
                                modifier = Modifier.padding(start = StatsPageInset, top = 22.dp, end = StatsPageInset, bottom = 6.dp),
                            )
                            CircadianChart(
                                bins = summary.circadian,
                                dayCount = summary.dayCount,
                                modifier = Modifier.padding(horizontal = StatsPageInset),
                            )
                        }

                        // The reopen link appears only when references exist and report
                        // showReopen. The full-width box of at least 48 dp is the tap target, and
                        // it opens the same settings as the reference cards.
                        if (references != null && references.showReopen) {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 48.dp)
                                    .appClickable(onClick = onReferenceSettings)
                                    .testTag("action_stats_reference_reopen"),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = stringResource(R.string.stats_ref_reopen),
                                    color = palette.ink3,
                                    fontSize = 13.sp,
                                )
                            }
                        }
                    }
                }
            }
            // shareToast.value is set to emptyShareHint by the header's share action when a baby
            // exists but no deck could be built.
            AppOverlayToast(
                message = shareToast.value,
                tag = "toast_stats_share",
            )
        }
    }
}
