package com.cyvador.bubbook.ui.home

import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.traces.TraceTypes
import java.time.ZoneId

/** 首页单一状态源。 */
data class HomeUiState(
    val baby: BabyEntity? = null,
    val zone: ZoneId = ZoneId.systemDefault(),
    val timeline: HomeTimeline? = null,
    val sections: List<DaySection> = emptyList(),
    // 筛选：type 集合 + 尿布模式 + epochDay 选择。
    val filterTypes: Set<String> = emptySet(),
    /** 选中的自定义类型 id。 */
    val filterCustomTypeIds: Set<String> = emptySet(),
    val filterDiaperMode: DiaperFilterMode = DiaperFilterMode.ALL,
    val filterEpochDay: Long? = null,
    /** 筛选面板可见条目。 */
    val filterKeys: List<String> = visibleFilterKeys(TraceTypes.declared),
    // 刷新
    val isRefreshing: Boolean = false,
    /** 刷新收尾提示。 */
    val refreshToast: String? = null,
    /** 提示条自带动作。 */
    val refreshToastAction: RefreshToastAction = RefreshToastAction.None,
    val actionToast: String? = null,
    val undoDelete: UndoDelete? = null,
    // 启用的类型
    val enabledTypes: List<String> = emptyList(),
    // 日钟盘
    val clock: DayClockModel = DayClockModel(),
    // 底座 + 节律数据源
    val dock: List<DockSnapshot> = emptyList(),
    val rhythm: RhythmSource = RhythmSource(emptyList(), null, null, null),
    // 成员数
    val memberCount: Int = 1,
)
