/*
 * Decides whether any of the four timers needs the session kept alive.
 */
package com.cyvador.bubbook.ui.home

import com.cyvador.bubbook.ui.custom.CustomTimerState
import com.cyvador.bubbook.ui.feed.FeedTimerState
import com.cyvador.bubbook.ui.sleep.SleepTimerState
import com.cyvador.bubbook.ui.walk.WalkTimerState

internal class SessionKeepCheck : suspend (FeedTimerState, SleepTimerState, WalkTimerState, CustomTimerState) -> Boolean {
    override suspend fun invoke(feed: FeedTimerState, sleep: SleepTimerState, walk: WalkTimerState, custom: CustomTimerState): Boolean {
        // A timer counts only if it both asks to keep the session and is actually running, and for
        // feeding that means a side is set; any single match returns true.
        return (feed.shouldKeepSession() && feed.runningSide != null)
            || (sleep.shouldKeepSession() && sleep.running)
            || (walk.shouldKeepSession() && walk.running)
            || (custom.shouldKeepSession() && custom.running)
    }
}
