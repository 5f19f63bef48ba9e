/*
 * Runs a start/pause timer over any caller state type by converting it to SegmentFields, editing a
 * copy and converting back into one MutableStateFlow that observers read through state. While the
 * timer runs, elapsed time is stored as banked seconds plus runningSinceMs, and snapshot adds the
 * live whole-second delta when it is read. The first toggle must carry a babyId and stamps the
 * session, and most later edits require that stamp. reset returns to the empty value
 * unconditionally, while resetIfUnchanged does so only when the state still equals the expected
 * value.
 */
package com.cyvador.bubbook.ui.timer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 计时器状态机。S 是调用方自己的状态类型；toFields/fromFields
 * 在映射边界与 [SegmentFields] 互转。
 *
 * 违反运行期不变量时用 error()/check() 抛 IllegalStateException。
 */
internal class SegmentTimer<S>(
    private val empty: S,
    private val restoreKind: String,
    private val toFields: (S) -> SegmentFields,
    private val fromFields: (SegmentFields) -> S,
) {
    private val _state = MutableStateFlow(empty)
    val state: StateFlow<S> = _state.asStateFlow()

    /**
     * Stamping runs first, so the second toFields sees the stamped state. A running timer banks
     * its whole seconds and pauses; otherwise it records nowMs and starts. For example, running
     * since 10000 at 13500 adds 3 seconds.
     */
    fun toggle(nowMs: Long = System.currentTimeMillis(), babyId: String? = null, keepOnClose: Boolean = true, sessionTraceId: String? = null, startedAtMs: Long? = null) {
        stampOrReject(_state.value, babyId, nowMs, keepOnClose, sessionTraceId, startedAtMs)
        val s = toFields(_state.value)
        _state.value = fromFields(if (s.running) s.copy(elapsedSec = s.elapsedSec + deltaOf(true, s.runningSinceMs, nowMs), running = false)
        else s.copy(runningSinceMs = nowMs, running = true, started = true))
    }

    fun rememberPosition(position: String) {
        val s = toFields(_state.value)
        if (!s.started) error("计时还没开始")
        _state.value = fromFields(s.copy(position = position))
    }

    fun rememberNote(note: String) {
        val s = toFields(_state.value)
        if (!s.started) error("计时还没开始")
        _state.value = fromFields(s.copy(note = note))
    }

    fun setSessionStartedAtMs(ms: Long) {
        if (ms <= 0L) error("开始时间无效")
        val s = toFields(_state.value)
        if (!s.started) error("计时还没开始")
        _state.value = fromFields(s.copy(sessionStartedAtMs = ms))
    }

    /**
     * Folds the live delta into elapsedSec and restarts runningSinceMs at nowMs, so those seconds
     * are not counted twice.
     */
    fun adjustStartedAt(newStartMs: Long, nowMs: Long = System.currentTimeMillis()) {
        if (newStartMs <= 0L) error("开始时间无效")
        val value = _state.value
        val s = toFields(value)
        if (!s.started) error("计时还没开始")
        val adjusted = adjustedStartDurationSec(snapshot(value, nowMs), s.sessionStartedAtMs, newStartMs, nowMs)
        _state.value = fromFields(s.copy(elapsedSec = adjusted, sessionStartedAtMs = newStartMs, runningSinceMs = if (s.running) nowMs else s.runningSinceMs))
    }

    fun applyPausedWindow(startMs: Long, endMs: Long) {
        if (startMs <= 0L || endMs <= startMs) error("结束必须晚于开始: $startMs .. $endMs")
        // Integer division drops partial seconds, so a window shorter than 1000 ms gives 0 and is
        // rejected.
        val sec = (endMs - startMs) / 1000L
        if (sec <= 0L || sec > Int.MAX_VALUE) error("起止算出的时长超出范围")
        val s = toFields(_state.value)
        if (!s.started) error("计时还没开始")
        _state.value = fromFields(s.copy(running = false, runningSinceMs = 0L, elapsedSec = sec.toInt(), sessionStartedAtMs = startMs, manualEndAtMs = endMs))
    }

    fun setElapsedSec(sec: Int, nowMs: Long = System.currentTimeMillis()) {
        val s = toFields(_state.value)
        // Restarting runningSinceMs while running drops the unbanked delta, so the new value
        // counts from nowMs.
        _state.value = fromFields(s.copy(elapsedSec = sec, runningSinceMs = if (s.running) nowMs else s.runningSinceMs))
    }

    fun snapshot(nowMs: Long = System.currentTimeMillis()): Int = snapshot(_state.value, nowMs)

    fun snapshot(state: S, nowMs: Long): Int {
        val s = toFields(state)
        return s.elapsedSec + deltaOf(s.running, s.runningSinceMs, nowMs)
    }

    fun reset() { _state.value = empty }

    /**
     * The comparison uses equals, so this fails if any write since expected was read produced a
     * different state.
     */
    fun resetIfUnchanged(expected: S): Boolean = _state.compareAndSet(expected, empty)

    fun pausedSnapshot(nowMs: Long): S {
        val s = _state.value
        // Banks the live delta into elapsedSec without changing the stored state, so the result
        // can later be passed to restorePaused.
        return fromFields(toFields(s).copy(elapsedSec = snapshot(s, nowMs), running = false, runningSinceMs = 0L))
    }

    fun restorePaused(state: S) {
        if (toFields(state).running) error("恢复${restoreKind}会话必须是暂停态")
        _state.value = state
    }

    fun discardIfNotKeepable() {
        val s = toFields(_state.value)
        // Sessions marked keepOnClose survive, and so does an untouched idle timer, which a reset
        // would not change.
        if (s.keepOnClose || (!s.started && !s.running && s.elapsedSec == 0)) return
        reset()
    }

    // 首次开始时记下宝宝与会话信息；已开始后拒绝为另一个宝宝计时。
    private fun stampOrReject(before: S, babyId: String?, nowMs: Long, keepOnClose: Boolean, sessionTraceId: String?, startedAtMs: Long?) {
        val s = toFields(before)
        if (!s.started) {
            check(!babyId.isNullOrBlank()) { "首次开始必须带 babyId" }
            _state.value = fromFields(s.copy(sessionBabyId = babyId, sessionStartedAtMs = startedAtMs?.takeIf { it > 0L } ?: nowMs, keepOnClose = keepOnClose, sessionTraceId = sessionTraceId))
        } else {
            // A null babyId on later toggles skips this check.
            if (babyId != null && s.sessionBabyId != null && babyId != s.sessionBabyId) {
                error("正在为另一宝宝计时")
            }
        }
    }

    private fun deltaOf(isRunning: Boolean, sinceMs: Long, nowMs: Long): Int =
        if (isRunning) ((nowMs - sinceMs) / 1000L).toInt().coerceAtLeast(0) else 0
}

// 把开始时间挪到 newStartMs 后的时长；算出非正值时退回按 nowMs 计，至少 1 秒。
fun adjustedStartDurationSec(currentSec: Int, oldStartMs: Long, newStartMs: Long, nowMs: Long): Int {
    if (currentSec < 0) error("已计时长不能为负: $currentSec")
    if (oldStartMs <= 0L || newStartMs <= 0L) error("开始时间无效: $oldStartMs -> $newStartMs")
    // Moving the start earlier adds seconds: 60 s with the start moved from 100000 to 40000 gives
    // 60 + 60 = 120.
    var sec = currentSec + (oldStartMs - newStartMs) / 1000L
    if (sec <= 0L) {
        // For example, 10 s with the start moved 30 s later gives -20, so the result falls back to
        // nowMs minus newStartMs, with a minimum of 1.
        sec = ((nowMs - newStartMs) / 1000L).coerceAtLeast(1L)
    }
    if (sec > Int.MAX_VALUE) error("起止算出的时长超出范围")
    return sec.toInt()
}
