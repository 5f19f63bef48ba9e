package com.cyvador.bubbook.ui.record

import com.cyvador.bubbook.ui.custom.CustomTimerState
import com.cyvador.bubbook.ui.feed.FeedTimerState
import com.cyvador.bubbook.ui.sleep.SleepTimerState
import com.cyvador.bubbook.ui.walk.WalkTimerState

/**
 * 与 [SavedAccount] 字段对齐的四种计时器状态聚合。
 */
data class SavedTimers(
    val feed: FeedTimerState?,
    val sleep: SleepTimerState?,
    val walk: WalkTimerState?,
    val custom: CustomTimerState?,
)
