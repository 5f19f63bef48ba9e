package com.cyvador.bubbook.ui.record

import com.cyvador.bubbook.ui.custom.CustomTimerState
import com.cyvador.bubbook.ui.feed.FeedTimerState
import com.cyvador.bubbook.ui.sleep.SleepTimerState
import com.cyvador.bubbook.ui.walk.WalkTimerState
import kotlinx.serialization.Serializable

/**
 * 账户级运行态聚合：以 userId 区分，保存各计时器状态；未保存的计时器为 null。
 */
@Serializable
internal data class SavedAccount(
    val userId: String,
    val feed: FeedTimerState? = null,
    val sleep: SleepTimerState? = null,
    val walk: WalkTimerState? = null,
    val custom: CustomTimerState? = null,
)
