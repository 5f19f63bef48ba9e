/*
 * Renders the home screen's foreground: a header on top and, under it, a pull-to-refresh area that
 * fills the rest of the height and holds the main content. invoke() reads the palette and night
 * clock from composition locals and works out the local date, the filter flag and the
 * swipe-collapse epoch once. It then hands those values to both HomeHeader and HomeContentInner,
 * so the two always agree. The refresh box has a single toast slot. Its label, op type and
 * callback come from three parallel when blocks, and those blocks must keep the same branch order.
 */
package com.cyvador.bubbook.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity
import com.cyvador.bubbook.ui.components.AppPullRefreshBox
import com.cyvador.bubbook.ui.components.rememberSwipeCollapseEpoch
import com.cyvador.bubbook.ui.components.sketch.LocalNightClock
import com.cyvador.bubbook.ui.components.sketch.fadeUp
import com.cyvador.bubbook.ui.components.sketch.nightFireflies
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import java.time.Instant

/**
 * 首页前景内容（Header + 下拉刷新 + 内容）。
 *
 * 渲染需要的一切作为显式参数传进来，palette 在本类内部自取。
 */
internal class HomeContentBody(
    private val listState: LazyListState,
    private val nowMillis: Long,
    private val state: HomeUiState,
    private val actions: HomeActions,
    private val entrance: Boolean,
    private val checklist: (@Composable () -> Unit)?,
    private val joinRequestBanner: @Composable () -> Unit,
    private val updateBanner: @Composable () -> Unit,
    private val freshType: String?,
    private val soothe: @Composable (() -> Unit)?,
    private val customFilterTypes: List<CustomRecordTypeEntity>,
    private val tip: @Composable (() -> Unit)?,
    private val freshTraceId: String?,
    private val signedIn: Boolean,
) {
    @Composable
    operator fun invoke() {
        val palette = LocalAppPalette.current
        // The epoch is derived from listState and passed only to HomeContentInner, so the header
        // is not affected by it.
        val collapseEpoch = rememberSwipeCollapseEpoch(listState)
        // The day comes from state.zone, not the device zone. So the same nowMillis can give
        // different dates near midnight: an instant at 23:30 in one zone is already the next day
        // in a zone an hour ahead.
        val dateLocal = Instant.ofEpochMilli(nowMillis).atZone(state.zone).toLocalDate()
        // Only the built-in and custom type filters count as filtering. A chosen calendar day is
        // reported on its own through calendarSelected.
        val filtering = state.filterTypes.isNotEmpty() || state.filterCustomTypeIds.isNotEmpty()
        val nightClock = LocalNightClock.current
        // 流萤只在夜幕（nightClock != null）下叠加到背景上。
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(palette.bg)
                .then(if (nightClock != null) Modifier.nightFireflies() else Modifier),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The header glow needs both a night palette and an ongoing sleep (liveSleepStartMs
            // set). A running sleep in a day palette shows no glow.
            HomeHeader(
                entity = state.baby,
                today = dateLocal,
                hushed = palette.night && state.rhythm.liveSleepStartMs != null,
                filterActive = filtering,
                calendarActive = state.filterEpochDay != null,
                onBabiesClick = actions.onBabiesClick,
                onFilterClick = actions.onFilterClick,
                onCalendarClick = actions.onCalendarClick,
                onSettingsClick = actions.onSettingsClick,
                modifier = if (entrance) {
                    // The header fades up only on the entrance pass. Otherwise it gets a plain
                    // Modifier, so later recompositions do not replay the animation.
                    Modifier.fadeUp()
                } else {
                    Modifier
                },
            )
            // 下拉刷新包住内容区。
            AppPullRefreshBox(
                refreshing = state.isRefreshing,
                onRefresh = actions.onRefresh,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                toast = state.refreshToast ?: state.actionToast,
                toastActionLabel = when {
                    // Branch order sets priority: membership, then login, then undo. A refresh
                    // toast with any other action type gets no label. Undo gets a label only when
                    // no refresh toast is showing, because refreshToast takes the slot ahead of
                    // actionToast.
                    state.refreshToast != null &&
                        state.refreshToastAction == RefreshToastAction.Membership ->
                        stringResource(R.string.home_refresh_go_membership)
                    state.refreshToast != null &&
                        state.refreshToastAction == RefreshToastAction.Login ->
                        stringResource(R.string.join_login_action)
                    // 没有 refreshToast 时，撤销删除借用同一浮层通道显示。
                    state.undoDelete != null && state.refreshToast == null ->
                        stringResource(R.string.home_deleted_undo)
                    else -> null
                },
                toastActionOpType = when {
                    // The op type falls back to undo whenever neither refresh action matches. This
                    // includes a refresh toast with no action, so any new branch here must also be
                    // added to the label and callback blocks.
                    state.refreshToast != null &&
                        state.refreshToastAction == RefreshToastAction.Membership -> "action_home_go_membership"
                    state.refreshToast != null &&
                        state.refreshToastAction == RefreshToastAction.Login -> "action_home_go_login"
                    else -> "action_home_undo_delete"
                },
                onToastAction = when {
                    // The conditions mirror the op type block exactly, so the logged op type and
                    // the callback that runs always describe the same action.
                    state.refreshToast != null &&
                        state.refreshToastAction == RefreshToastAction.Membership -> actions.onGoMembership
                    state.refreshToast != null &&
                        state.refreshToastAction == RefreshToastAction.Login -> actions.onGoLogin
                    else -> actions.onUndoDelete
                },
                content = {
                    HomeTimelineContent(
                        checklist = checklist,
                        entrance = entrance,
                        listState = listState,
                        joinRequestBanner = joinRequestBanner,
                        updateBanner = updateBanner,
                        state = state,
                        nowMillis = nowMillis,
                        actions = actions,
                        freshType = freshType.orEmpty(),
                        soothe = soothe ?: {},
                        customFilterTypes = customFilterTypes,
                        tip = tip ?: {},
                        today = dateLocal,
                        freshTraceId = freshTraceId.orEmpty(),
                        swipeEpoch = collapseEpoch,
                        signedIn = signedIn,
                        typeFilter = filtering,
                        palette = palette,
                    ).invoke(this)
                },
            )
        }
    }
}
