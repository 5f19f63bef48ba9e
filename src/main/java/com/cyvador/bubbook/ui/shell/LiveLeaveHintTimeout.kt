/*
 * Clears a transient hint after two seconds, unless a newer message replaced it meanwhile.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** 延迟 2 秒后，若提示仍为 msg 则清除。 */
internal suspend fun clearLiveLeaveHintAfterDelay(msg: String, liveLeaveToast: MutableState<String?>) {
    delay(2000)
    if (liveLeaveToast.value == msg) liveLeaveToast.value = null
}
