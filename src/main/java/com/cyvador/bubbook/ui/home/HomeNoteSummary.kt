package com.cyvador.bubbook.ui.home

/**
 * 首页"记事本"所需的派生数据。
 *
 * 字段：
 * - nextBreastSide：null=没记过母乳；否则为下次该喂哪侧。
 * - isLiveBreast：母乳喂养是否正在进行。
 * - sleep：睡眠小节状态（见 [HomeNoteSleepState]）。
 * - today：今日小计（见 [HomeNoteTodayTotals]）。
 *
 * 不含文案（仅事实数字）。
 */
data class HomeNoteSummary(
    val nextBreastSide: NextBreastSide?,
    val isLiveBreast: Boolean,
    val sleep: HomeNoteSleepState,
    val today: HomeNoteTodayTotals,
    // 最近一次喂奶摘要；null=还没有喂奶记录。
    val lastFeedBrief: HomeNoteFeedBrief? = null
)
