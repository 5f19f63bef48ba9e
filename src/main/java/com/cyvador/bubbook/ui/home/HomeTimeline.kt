package com.cyvador.bubbook.ui.home

// 首页时间线：按天分组的条目列表。
data class HomeTimeline(
    val sections: List<DaySection>,
)
