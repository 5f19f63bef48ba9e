/*
 * Links the live timers (breast, sleep, walk, custom) to the record forms: which record a running
 * session belongs to for a baby, the custom type a live custom session carries, and abandoning a
 * session (reset, persist, stop the service when nothing is left).
 */
package com.cyvador.bubbook.ui.record

import android.content.Context
import com.cyvador.bubbook.ui.custom.CustomTimer
import com.cyvador.bubbook.ui.feed.FeedTimer
import com.cyvador.bubbook.ui.sleep.sleepTimer
import com.cyvador.bubbook.ui.timer.LiveTimerLauncher
import com.cyvador.bubbook.ui.walk.walkTimer

/** 该宝宝这种计时正在进行的会话所属记录 id；没有会话或会话属于别的宝宝时为 null。 */
fun liveFormTraceId(type: String, babyId: String?): String? {
    val (started, sessionBabyId, traceId) = when (type) {
        "breast" -> FeedTimer.state.value.let { Triple(it.started, it.sessionBabyId, it.sessionTraceId) }
        "sleep" -> sleepTimer.state.value.let { Triple(it.started, it.sessionBabyId, it.sessionTraceId) }
        "walk" -> walkTimer.state.value.let { Triple(it.started, it.sessionBabyId, it.sessionTraceId) }
        "custom" -> CustomTimer.state.value.let { Triple(it.started, it.sessionBabyId, it.sessionTraceId) }
        else -> return null
    }
    return traceId.takeIf { started && babyId != null && sessionBabyId == babyId }
}

/** 自定义计时会话的类型 id；不是自定义或没有会话时为 null。 */
fun liveCustomTypeIdOrNull(type: String): String? =
    if (type != "custom") null
    else CustomTimer.state.value.takeIf { it.started }?.customTypeId?.ifBlank { null }

/** 放弃这种计时的会话：清零、写盘，再按剩余会话收起服务。 */
fun resetSession(context: Context, type: String) {
    when (type) {
        "breast" -> FeedTimer.reset()
        "sleep" -> sleepTimer.reset()
        "walk" -> walkTimer.reset()
        "custom" -> CustomTimer.reset()
        else -> error("未知计时类型: $type")
    }
    TimerSessions.persistCurrent()
    LiveTimerLauncher.stopIfIdle(context.applicationContext)
}
