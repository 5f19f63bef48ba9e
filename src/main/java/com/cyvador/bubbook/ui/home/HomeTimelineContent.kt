/*
 * Builds the home screen's scrolling timeline from the current UI state. A LazyColumn shows a top
 * section, an optional checklist, a sticky header and diary per day with that day's entries, and
 * then an empty-state item or a footer. A scroll-to-top control is drawn over the list at the
 * bottom end. invoke must run inside a BoxScope, because the list content is rebuilt only when one
 * of its remembered inputs changes.
 */
package com.cyvador.bubbook.ui.home

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity
import com.cyvador.bubbook.ui.components.sketch.writeIn
import com.cyvador.bubbook.ui.theme.AppPalette

import java.time.LocalDate
import java.util.ArrayList

@OptIn(ExperimentalFoundationApi::class)
internal class HomeTimelineContent(
    private val checklist: (@Composable () -> Unit)?,
    private val entrance: Boolean,
    private val listState: LazyListState,
    private val joinRequestBanner: @Composable () -> Unit,
    private val updateBanner: @Composable () -> Unit,
    private val state: HomeUiState,
    private val nowMillis: Long,
    private val actions: HomeActions,
    private val freshType: String,
    private val soothe: @Composable () -> Unit,
    private val customFilterTypes: List<CustomRecordTypeEntity>,
    private val tip: @Composable () -> Unit,
    private val today: LocalDate,
    private val freshTraceId: String,
    private val swipeEpoch: Int,
    private val signedIn: Boolean,
    private val typeFilter: Boolean,
    private val palette: AppPalette,
) {
    @Composable
    fun invoke(
        boxScope: BoxScope,
    ) = run {
        // The "top" item, plus the "checklist" item when one exists, comes before the first day
        // header, so the index 1 or 2 is where the timeline body starts.
        val threshold = if (checklist == null) 1 else 2
        // Read the scroll position without subscribing to its changes
        val scrolled = entrance && Snapshot.withoutReadObservation { listState.firstVisibleItemIndex >= threshold }
        val modifier: Modifier = Modifier.fillMaxSize().testTag("screen_home_timeline")
        // scrolled is a key here, so the list content is rebuilt when entrance is on and the first
        // visible index crosses the threshold. listState is not a key; scroll position changes
        // alone do not rebuild the content.
        val content: LazyListScope.() -> Unit = remember( joinRequestBanner, updateBanner, state, nowMillis, entrance, actions, freshType, soothe, customFilterTypes, tip, checklist, scrolled, today, freshTraceId, swipeEpoch, signedIn, typeFilter, palette, ) {
            {
                buildTimelineContent(
                    checklist = checklist,
                    state = state,
                    joinRequestBanner = joinRequestBanner,
                    updateBanner = updateBanner,
                    nowMillis = nowMillis,
                    entrance = entrance,
                    actions = actions,
                    freshType = freshType,
                    soothe = soothe,
                    customFilterTypes = customFilterTypes,
                    tip = tip,
                    scrolled = scrolled,
                    today = today,
                    freshTraceId = freshTraceId,
                    swipeEpoch = swipeEpoch,
                    signedIn = signedIn,
                    typeFilter = typeFilter,
                    palette = palette,
                )
            }
        }
        // The list and the scroll-top control share listState, so the control can read and move
        // the same scroll position.
        LazyColumn(modifier = modifier, state = listState, content = content)
        // The box scope passed in is needed to align the control to the bottom end; hasToast is
        // true when either the refresh toast or the action toast is set.
        HomeScrollTop( listState = listState, hidden = state.refreshToast != null || state.actionToast != null, modifier = with(boxScope) { Modifier.align(Alignment.BottomEnd).padding(end = 26.dp, bottom = 16.dp) }, )
    }

    private fun LazyListScope.buildTimelineContent(
        checklist: (@Composable () -> Unit)?,
        state: HomeUiState,
        joinRequestBanner: @Composable () -> Unit,
        updateBanner: @Composable () -> Unit,
        nowMillis: Long,
        entrance: Boolean,
        actions: HomeActions,
        freshType: String,
        soothe: @Composable () -> Unit,
        customFilterTypes: List<CustomRecordTypeEntity>,
        tip: @Composable () -> Unit,
        scrolled: Boolean,
        today: LocalDate,
        freshTraceId: String,
        swipeEpoch: Int,
        signedIn: Boolean,
        typeFilter: Boolean,
        palette: AppPalette,
    ) {
        item(key = "top") {
            HomeTopSection(
                joinRequestBanner = joinRequestBanner,
                updateBanner = updateBanner,
                state = state,
                nowMillis = nowMillis,
                entrance = entrance,
                actions = actions,
                freshType = freshType,
                soothe = soothe,
                customFilterTypes = customFilterTypes,
                tip = tip,
            )
        }
        if (checklist != null) {
            item(key = "checklist") { HomeChecklistSection(checklist) }
        }
        val memberCount = state.memberCount
        val timeline = state.timeline
        // The recorder choice uses the timeline's sections when a timeline is present, and falls
        // back to state.sections otherwise.
        val sections: List<DaySection> = timeline?.sections ?: state.sections
        val collection = ArrayList<TimelineEntry>()
        sections.forEach { section -> collection.addAll(section.entries) }
        // The choice is made once from every entry across all these sections, so each entry row
        // gets the same showRecorder value.
        val showRecorder = shouldShowTimelineRecorder(memberCount, collection)
        // offset counts the entries in earlier sections; with sections of 3 and 2 entries, the
        // second section gets offset 3.
        var offset = 0
        state.sections.forEach { section ->
            val next = offset + section.entries.size
            // The running var is copied into a val so that the item lambdas, which run later, each
            // see their own section's start and not the final total.
            val sectionOffset = offset
            // Compose requires keys to be unique within a list, so two sections with the same
            // epochDay would clash.
            stickyHeader( key = "day_${section.epochDay}", contentType = "day", ) { DayHeader(section = section, entrance = entrance, scrolled = scrolled) }
            section.diary?.let { diary ->
                item( key = "diary_${diary.id}", contentType = "diary", ) { DiaryItem(today, entrance, sectionOffset, scrolled, diary, actions) }
            }
            val entries = section.entries
            // Entry keys are the id as a string, so entry ids must be unique across all sections.
            items( count = entries.size, key = { index -> entries[index].id.toString() }, ) { index ->
                HomeContentJournalItem(entries, freshTraceId, sectionOffset, entrance, scrolled, actions, swipeEpoch, showRecorder).invoke(this, index)
            }
            offset = next
        }
        // The empty item shows only once a timeline exists and has no sections. When the timeline
        // is null and there are no sections, neither the empty item nor the footer is shown.
        if (state.timeline != null && state.sections.isEmpty()) {
            item(key = "empty") { HomeContentEmptyStateItem(state, signedIn, typeFilter, actions).invoke(this) }
        } else if (state.sections.isNotEmpty()) {
            // The footer receives the sum of bodyItemCount over every section.
            val bodyCount = state.sections.sumOf { section -> section.bodyItemCount() }
            item(key = "footer") { HomeContentShownAllItem(bodyCount, palette).invoke(this) }
        }
    }
}

/** 列表顶部：横幅、今日便签、快捷贴纸、作息条、安抚入口、提示与筛选提示。 */
@Composable
private fun HomeTopSection(
    joinRequestBanner: @Composable () -> Unit,
    updateBanner: @Composable () -> Unit,
    state: HomeUiState,
    nowMillis: Long,
    entrance: Boolean,
    actions: HomeActions,
    freshType: String,
    soothe: @Composable () -> Unit,
    customFilterTypes: List<CustomRecordTypeEntity>,
    tip: @Composable () -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        updateBanner()
        joinRequestBanner()
        if (state.baby != null) {
            HomeNote(state, nowMillis, animateIn = entrance)
            HomeStickers(state.dock, nowMillis, state.zone, actions.onQuickType, animateIn = entrance, selectedTypeKey = freshType)
            HomeRhythm(state, nowMillis, animateIn = entrance)
            soothe()
        }
        tip()
        HomeFilterHints(state, customFilterTypes, actions)
    }
}

/** 清单卡所在的列表项。 */
@Composable
private fun HomeChecklistSection(checklist: @Composable () -> Unit) {
    Box(Modifier.fillMaxWidth()) { checklist() }
}

/** 日分组吸顶标题；滚离顶部后不再播放入场。 */
@Composable
private fun DayHeader(section: DaySection, entrance: Boolean, scrolled: Boolean) {
    HomeDayHeader(section = section, entrance = entrance && !scrolled)
}

/** 当天的日记便签，点按打开日记。 */
@Composable
private fun DiaryItem(today: LocalDate, entrance: Boolean, sectionOffset: Int, scrolled: Boolean, diary: DiaryNote, actions: HomeActions) {
    HomeDiaryNote(
        diary = diary,
        today = today,
        onClick = { actions.onEditTrace("diary", diary.id) },
        modifier = if (entrance && !scrolled) Modifier.writeIn(journalWriteDelayMillis(sectionOffset, true), 280) else Modifier,
    )
}
