/*
 * Holds the set of share cards (custom, today, week, month, growth) a user can switch between, and
 * which one opens first. build makes a payload for each card from the current stats window, the
 * fixed-range summaries and the growth chart data, leaves out any card with no data, then picks
 * the opening tab with resolveInitialShareTab. single wraps one ready-made payload in a deck whose
 * only filled slot matches the payload's kind or range. The init block makes every deck keep its
 * opening tab filled and its custom payload paired with its label.
 */
package com.cyvador.bubbook.ui.share

import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.ui.stats.GrowthChartArgs
import com.cyvador.bubbook.ui.stats.GrowthDisplayMode
import com.cyvador.bubbook.ui.stats.StatsRange
import com.cyvador.bubbook.ui.stats.StatsSummary
import com.cyvador.bubbook.ui.stats.StatsWindow
import java.time.LocalDate

data class ShareCardDeck(
    val initialTab: ShareCardTab,
    val customLabel: String? = null,
    val custom: ShareCardPayload? = null,
    val today: ShareCardPayload? = null,
    val week: ShareCardPayload? = null,
    val month: ShareCardPayload? = null,
    val growth: ShareCardPayload? = null,
) {
    init {
        // Construction throws IllegalStateException when the initial tab has no payload, so a
        // built deck always has something to show first.
        checkNotNull(payloadFor(initialTab)) {
            "初始分享卡缺少数据: $initialTab"
        }
        // The custom payload and its label must both be null or both be set; for example, a custom
        // payload with a null label throws here.
        check((custom == null) == (customLabel == null)) {
            "自选分享卡与标签必须成对存在"
        }
    }

    fun payloadFor(tab: ShareCardTab): ShareCardPayload? = when (tab) {
        ShareCardTab.Custom -> custom
        ShareCardTab.Today -> today
        ShareCardTab.Week -> week
        ShareCardTab.Month -> month
        ShareCardTab.Growth -> growth
    }

    /**
     * Today, Week, Month and Growth are always listed, even when their payload is null, while
     * Custom is listed only when it has a payload; use isAvailable to tell an empty tab apart.
     */
    fun visibleTabs(): List<ShareCardTab> = buildList {
        if (custom != null) add(ShareCardTab.Custom)
        add(ShareCardTab.Today)
        add(ShareCardTab.Week)
        add(ShareCardTab.Month)
        add(ShareCardTab.Growth)
    }

    fun isAvailable(tab: ShareCardTab): Boolean = payloadFor(tab) != null

    /**
     * Repeats the init check, and all fields are vals, so this cannot throw on a deck that was
     * constructed.
     */
    val initialPayload: ShareCardPayload
        get() = checkNotNull(payloadFor(initialTab)) {
            "初始分享卡缺少数据: $initialTab"
        }

    companion object {
        fun single(payload: ShareCardPayload): ShareCardDeck {
            // Kind is checked before range because a growth payload can carry a window of any
            // range.
            if (payload.kind == ShareCardKind.Growth) {
                return ShareCardDeck(initialTab = ShareCardTab.Growth, growth = payload)
            }
            return when (payload.window.range) {
                // DAY and CUSTOM windows both go to the Custom tab, and the label comes from the
                // same window so init's pairing rule holds.
                StatsRange.DAY, StatsRange.CUSTOM -> ShareCardDeck(
                    initialTab = ShareCardTab.Custom,
                    customLabel = shareCustomTabLabel(payload.window),
                    custom = payload,
                )
                StatsRange.TODAY -> ShareCardDeck(initialTab = ShareCardTab.Today, today = payload)
                StatsRange.LAST_7 -> ShareCardDeck(initialTab = ShareCardTab.Week, week = payload)
                StatsRange.LAST_30 -> ShareCardDeck(initialTab = ShareCardTab.Month, month = payload)
            }
        }

        /**
         * Returns null when no tab can be chosen from the tabs that have data.
         */
        fun build(
            requestedTab: ShareCardTab,
            baby: BabyEntity,
            today: LocalDate,
            window: StatsWindow,
            currentSummary: StatsSummary?,
            standardSummaries: ShareStandardSummaries?,
            growth: GrowthChartArgs?,
            initialGrowthMode: GrowthDisplayMode? = null,
        ): ShareCardDeck? {
            // Only a day or custom window with data yields the custom tab.
            val currentStandardSummary = currentSummary?.takeIf {
                (
                    window.range == StatsRange.DAY ||
                        window.range == StatsRange.CUSTOM
                    ) &&
                    it.hasAnyInRange
            }
            // The label is derived only when a custom summary exists, which keeps it paired with
            // custom.
            val customLabel = currentStandardSummary?.let { shareCustomTabLabel(window) }
            // The custom card's kind comes from the summary's day count, not from the window
            // range.
            val custom = currentStandardSummary?.let { summary ->
                ShareCardPayload(
                    kind = shareCardKindFor(summary.dayCount),
                    baby = baby,
                    today = today,
                    window = window,
                    summary = summary,
                    growth = growth,
                )
            }

            // Standard summaries win; otherwise the current one is used when its range matches.
            val shareTodaySummary = standardSummaries?.today
                ?: currentSummary?.takeIf { window.range == StatsRange.TODAY }
            // A summary with nothing in range is dropped, so its tab gets no payload.
            val displayTodaySummary = shareTodaySummary?.takeIf { it.hasAnyInRange }
            val shareWeekSummary = standardSummaries?.week
                ?: currentSummary?.takeIf { window.range == StatsRange.LAST_7 }
            val displayWeekSummary = shareWeekSummary?.takeIf { it.hasAnyInRange }
            val shareMonthSummary = standardSummaries?.month
                ?: currentSummary?.takeIf { window.range == StatsRange.LAST_30 }
            val displayMonthSummary = shareMonthSummary?.takeIf { it.hasAnyInRange }

            // Each fixed-range payload gets a fresh StatsWindow for its own range rather than the
            // current window, because its summary may come from standardSummaries.
            val todayPayload = displayTodaySummary?.let { summary ->
                ShareCardPayload(
                    kind = ShareCardKind.Today,
                    baby = baby,
                    today = today,
                    window = StatsWindow(StatsRange.TODAY),
                    summary = summary,
                    growth = growth,
                )
            }
            val weekPayload = displayWeekSummary?.let { summary ->
                ShareCardPayload(
                    kind = ShareCardKind.Week,
                    baby = baby,
                    today = today,
                    window = StatsWindow(StatsRange.LAST_7),
                    summary = summary,
                    growth = growth,
                )
            }
            val monthPayload = displayMonthSummary?.let { summary ->
                ShareCardPayload(
                    kind = ShareCardKind.Month,
                    baby = baby,
                    today = today,
                    window = StatsWindow(StatsRange.LAST_30),
                    summary = summary,
                    growth = growth,
                )
            }
            // The growth card keeps the current window and has no summary; only the growth args
            // and the starting display mode fill it.
            val growthPayload = if (hasAnyGrowthMeasurement(growth)) {
                val args = growth!!
                ShareCardPayload(
                    kind = ShareCardKind.Growth,
                    baby = baby,
                    today = today,
                    window = window,
                    summary = null,
                    growth = args,
                    growthMode = resolveInitialGrowthMode(args, initialGrowthMode),
                )
            } else {
                null
            }

            // This set holds only tabs whose payload is non-null, so any tab resolved from it
            // passes the init check.
            val availableTabs = buildSet {
                if (custom != null) add(ShareCardTab.Custom)
                if (todayPayload != null) add(ShareCardTab.Today)
                if (weekPayload != null) add(ShareCardTab.Week)
                if (monthPayload != null) add(ShareCardTab.Month)
                if (growthPayload != null) add(ShareCardTab.Growth)
            }
            // For example, if Week is requested but the week summary has no data, Week is not in
            // the set; when no tab is resolved, no deck is built.
            val initialTab = resolveInitialShareTab(requestedTab, availableTabs) ?: return null

            return ShareCardDeck(
                initialTab = initialTab,
                customLabel = customLabel,
                custom = custom,
                today = todayPayload,
                week = weekPayload,
                month = monthPayload,
                growth = growthPayload,
            )
        }
    }
}
