package com.cyvador.bubbook.ui.home

import java.util.UUID

/**
 * 首页交互回调集合。
 */
data class HomeActions(
    val onBabiesClick: () -> Unit,
    val onAddBaby: () -> Unit,
    val onJoinBaby: () -> Unit,
    val onSettingsClick: () -> Unit,
    val onFilterClick: () -> Unit,
    val onCalendarClick: () -> Unit,
    val onClearTypeFilter: () -> Unit,
    val onClearDayFilter: () -> Unit,
    val onQuickType: (String) -> Unit,
    val onEditTrace: (String, UUID) -> Unit,
    val onSwipeAction: (TimelineEntry) -> Unit,
    val onUndoDelete: () -> Unit = {},
    val onRefresh: () -> Unit,
    val onGoLogin: () -> Unit = {},
    val onGoMembership: () -> Unit = {},
)
