package com.cyvador.bubbook.ui.home

import com.cyvador.bubbook.ui.custom.CustomTimerState
import com.cyvador.bubbook.ui.feed.FeedTimerState
import com.cyvador.bubbook.ui.sleep.SleepTimerState
import com.cyvador.bubbook.ui.walk.WalkTimerState

// 首页计时器：喂奶/睡眠/散步/自定义四种计时状态的快照。
internal data class HomeTimers(
    val feed: FeedTimerState,
    val sleep: SleepTimerState,
    val walk: WalkTimerState,
    val custom: CustomTimerState,
)
