/*
 * Holds one process-wide custom-record stopwatch session as an immutable CustomTimerState in a
 * MutableStateFlow, exposed read-only through state. The first toggle opens the session and
 * captures the baby, the type snapshot and the start time. Later toggles alternate between running
 * and paused. Time is split into the folded elapsedSec plus the live span since runningSinceMs,
 * which snapshot adds on demand. pausedSnapshot and restorePaused let a session be frozen and put
 * back.
 */
package com.cyvador.bubbook.ui.custom

import android.content.Context
import com.cyvador.bubbook.ui.record.TimerSessions
import com.cyvador.bubbook.ui.timer.LiveTimerLauncher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 自定义记录计时器（单例）；会话带 customTypeId 与类型快照。 */
object CustomTimer {
    private val _state = MutableStateFlow(CustomTimerState())
    val state: StateFlow<CustomTimerState> = _state.asStateFlow()

    fun toggle(
        nowMs: Long = System.currentTimeMillis(),
        babyId: String? = null,
        keepOnClose: Boolean = true,
        sessionTraceId: String? = null,
        startedAtMs: Long? = null,
        customTypeId: String? = null,
        name: String? = null,
        icon: String? = null,
        color: String? = null,
    ) {
        val holder = this
        val cur = holder._state.value
        // Only the first toggle validates the type snapshot and the baby. Once the session has
        // started, later calls only check that the caller targets the same baby and type.
        if (!cur.started) {
            val typeId = customTypeId
            val typeName = name
            val typeIcon = icon
            val typeColor = color
            check(!typeId.isNullOrBlank() && !typeName.isNullOrBlank() &&
                !typeIcon.isNullOrBlank() && !typeColor.isNullOrBlank()) {
                "首次开始自定义计时必须带类型快照"
            }
            check(!babyId.isNullOrBlank()) { "首次开始必须带 babyId" }
            // A caller-supplied start of zero or below falls back to nowMs.
            val acc = if (startedAtMs != null && startedAtMs > 0) startedAtMs else nowMs
            holder._state.value = cur.copy(
                sessionBabyId = babyId,
                sessionStartedAtMs = acc,
                keepOnClose = keepOnClose,
                sessionTraceId = sessionTraceId,
                customTypeId = typeId,
                name = typeName,
                icon = typeIcon,
                color = typeColor,
            )
        } else {
            // A null babyId or a blank customTypeId makes no claim and passes. A differing
            // non-null value throws IllegalStateException.
            check(babyId == null || cur.sessionBabyId == null || babyId == cur.sessionBabyId) { "正在为另一宝宝计时" }
            check(customTypeId.isNullOrBlank() || customTypeId == cur.customTypeId) { "正在为另一种自定义类型计时" }
        }
        val s = holder._state.value
        // For example, runningSinceMs 1_000 and nowMs 6_500 add 5 seconds, because integer
        // division drops the half second.
        holder._state.value = if (s.running) {
            // 暂停：把本轮增量并入累计，并记下暂停时刻
            s.copy(
                elapsedSec = s.elapsedSec + deltaOf(true, s.runningSinceMs, nowMs),
                running = false,
                lastPausedAtMs = nowMs,
            )
        } else {
            // Resuming moves runningSinceMs to now, so the paused gap is never counted. On the
            // first run it also sets started.
            s.copy(
                running = true,
                runningSinceMs = nowMs,
                started = true,
            )
        }
    }

    /** 把开始时间校正为指定时间；保留已累计秒数，不设置/推进暂停窗口。 */
    fun setStartedAt(ms: Long) {
        check(ms > 0) { "开始时间无效" }
        val s = _state.value
        _state.value = s.copy(
            sessionStartedAtMs = ms,
        )
    }

    fun setDraft(tag: String?, note: String, photoPath: String) {
        val s = _state.value
        _state.value = s.copy(tag = tag, note = note, photoPath = photoPath)
    }

    /** 自定义记录的“区间/累计”编辑必须保持 active+paused。 */
    fun applyPausedWindow(startMs: Long, endMs: Long) {
        check(endMs >= startMs) { "结束不能早于开始" }
        // Whole seconds are truncated, so a window shorter than 1000 ms gives 0 and fails the next
        // check. For example, 0 to 90_500 ms gives 90.
        val sec = ((endMs - startMs) / 1000L).toInt()
        check(sec > 0) { "时长必须大于 0" }
        val s = _state.value
        check(s.started) { "计时还没开始" }
        // The window becomes the session itself: its start is the session start, its end is the
        // pause moment, and the state is paused with runningSinceMs cleared.
        _state.value = s.copy(
            elapsedSec = sec,
            running = false,
            runningSinceMs = 0L,
            sessionStartedAtMs = startMs,
            lastPausedAtMs = endMs,
        )
    }

    /**
     * 用户在窗口里**直接修改累计时长**后，把内部累计秒数对齐到该值。
     * 若正在跑表，从“停”的那一刻起算累计；若已暂停，直接覆盖累计（零误差）。
     */
    fun setElapsedSec(sec: Int, nowMs: Long = System.currentTimeMillis()) {
        val s = _state.value
        _state.value = s.copy(
            // running 时把 runningSinceMs 推到 now，使后续 delta 从此刻重新累计；暂停则不动。
            runningSinceMs = if (s.running) nowMs else s.runningSinceMs,
            elapsedSec = sec,
        )
    }

    /** 当前累计总秒数（含本轮 run 至 now 的增量；暂停时仅累计值）。 */
    fun snapshot(nowMs: Long = System.currentTimeMillis()): Int = snapshot(_state.value, nowMs)

    fun snapshot(state: CustomTimerState, nowMs: Long): Int =
        state.elapsedSec + deltaOf(state.running, state.runningSinceMs, nowMs)

    fun reset() {
        _state.value = CustomTimerState()
    }

    /**
     * Resets only if the state still equals expected, so a session changed since the caller read
     * it is kept. Returns whether the reset happened.
     */
    fun resetIfUnchanged(expected: CustomTimerState): Boolean =
        _state.compareAndSet(expected, CustomTimerState())

    /**
     * Returns a paused copy with the live span folded into elapsedSec and leaves the live state
     * untouched. restorePaused accepts such a copy.
     */
    internal fun pausedSnapshot(nowMs: Long): CustomTimerState {
        val state = _state.value
        return state.copy(
            elapsedSec = snapshot(state, nowMs),
            running = false,
            runningSinceMs = 0L,
        )
    }

    internal fun restorePaused(state: CustomTimerState) {
        check(!state.running) { "恢复自定义会话必须是暂停态" }
        _state.value = state
    }

    /**
     * 会话已存成记录：按当前用户清掉它的暂存会话（无用户时直接复位），再让实时计时通知按需退场。
     */
    fun clear(context: Context) {
        TimerSessions.currentOwnerUserId.value?.let { uid ->
            TimerSessions.clearSavedSession(uid, _state.value)
        } ?: reset()
        LiveTimerLauncher.stopIfIdle(context)
    }

    /** 放弃进行中的会话、不存记录：收尾与 [clear] 相同。 */
    fun abandon(context: Context) = clear(context)

    fun discardIfNotKeepable() {
        val s = _state.value
        // A keepOnClose session, or one never started with nothing accumulated, is left alone.
        // Every other session is wiped.
        if (s.keepOnClose || (!s.started && !s.running && s.elapsedSec == 0)) return
        reset()
    }

    /**
     * A paused session contributes nothing, and a clock that moved backwards yields 0 instead of a
     * negative span.
     */
    private fun deltaOf(isRunning: Boolean, sinceMs: Long, nowMs: Long): Int =
        if (isRunning) ((nowMs - sinceMs) / 1000L).toInt().coerceAtLeast(0) else 0
}
