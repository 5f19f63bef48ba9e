package com.cyvador.bubbook.ui.home

import androidx.compose.runtime.Immutable
import com.cyvador.bubbook.data.babies.BabyEntity

/** 首页核心快照 —— 宝宝 / 时间线 / 筛选 / Dock。 */
@Immutable
internal data class HomeCore(
    val baby: BabyEntity?,
    val pack: TimelinePack?,
    val enabled: EnabledHold,
    val filter: ActiveFilter,
    val savedDock: List<DockSnapshot>,
)
