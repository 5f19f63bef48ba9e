package com.cyvador.bubbook.ui.home

import com.cyvador.bubbook.ui.custom.CustomTimerState
import com.cyvador.bubbook.ui.feed.FeedTimerState
import com.cyvador.bubbook.ui.sleep.SleepTimerState
import com.cyvador.bubbook.ui.walk.WalkTimerState

// 末位 Long 只用来触发重组，不进 HomeTimers
internal val homeTimersCombiner: suspend (FeedTimerState, SleepTimerState, WalkTimerState, CustomTimerState, Long) -> HomeTimers =
  { feed, sleep, walk, custom, _ -> HomeTimers(feed, sleep, walk, custom) }
