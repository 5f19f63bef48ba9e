/*
 * Keeps one process-wide breastfeeding timer for the left and right sides in a StateFlow that
 * screens can observe and that outlives any page. Each side has a stored seconds slot. At most one
 * side runs at a time, and its time since runningSinceMs is added when snapshot is read rather
 * than ticked into state. toggleSide stamps the session on its first start, folds the running
 * side's seconds into its slot, then stops that side or switches to another. Other methods change
 * the note, start time or seconds of a started session, and pausedSnapshot with restorePaused save
 * and bring back a stopped copy.
 */
package com.cyvador.bubbook.ui.feed

import com.cyvador.bubbook.ui.record.FeedSide
import com.cyvador.bubbook.ui.record.singleTimedBreastSide
import com.cyvador.bubbook.ui.timer.adjustedStartDurationSec
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 母乳计时单例 —— 跨页面生命周期存活的 [FeedTimerState]。
 * 两边秒数各自累加；运行边的增量按墙钟现算。
 */
object FeedTimer {
    /**
     * Single source of truth; every method replaces the whole value with a copy, so observers see
     * each change as one emission.
     */
    private val _state = MutableStateFlow(FeedTimerState())
    val state: StateFlow<FeedTimerState> = _state.asStateFlow()

    /**
     * 切换目标边侧的计时：
     * - 同侧且运行 → 停（把当前窗增量写入该侧 slot，runningSide 清空）
     * - 其他情况 → 把运行边增量折进 slot 后开始新侧计时
     *
     * 首次开始时必须带 [babyId]，并盖一次会话锚点（[startedAtMs] > 0 时用它，否则用 [nowMs]）；
     * 会话已开始时换成另一宝宝会抛异常。
     */
    fun toggleSide(
        side: FeedSide,
        nowMs: Long = System.currentTimeMillis(),
        babyId: String? = null,
        keepOnClose: Boolean = true,
        sessionTraceId: String? = null,
        startedAtMs: Long? = null,
    ) {
        val before = _state.value
        // Stamping runs before folding so that a wrong babyId throws before any seconds move;
        // `before` is only valid for this check.
        stampOrReject(before, babyId, nowMs, keepOnClose, sessionTraceId, startedAtMs)
        foldRunning(nowMs)
        // Re-read because stampOrReject and foldRunning may each have written a new value.
        val current = _state.value
        _state.value =
            if (current.runningSide == side) {
                current.copy(runningSide = null)
            } else {
                current.copy(
                    runningSide = side,
                    runningSinceMs = nowMs,
                    started = true,
                    lastSide = side,
                )
            }
    }

    /** 记住本次会话的留言；计时须已开始。 */
    fun rememberNote(note: String) {
        val s = _state.value
        check(s.started) { "计时还没开始" }
        _state.value = s.copy(note = note)
    }

    /** 覆盖会话开始时间；计时须已开始。 */
    fun setSessionStartedAtMs(ms: Long) {
        check(ms > 0) { "开始时间无效" }
        val s = _state.value
        check(s.started) { "计时还没开始" }
        _state.value = s.copy(sessionStartedAtMs = ms)
    }

    /**
     * 把会话开始时间移到 [newStartMs]。只有单边计时时，按新起点重算该边秒数；
     * 有运行边时把 runningSinceMs 重置为 [nowMs]。否则只改会话开始时间。
     */
    fun adjustStartedAt(
        newStartMs: Long,
        nowMs: Long = System.currentTimeMillis(),
    ) {
        check(newStartMs > 0) { "开始时间无效" }
        val s = _state.value
        check(s.started) { "计时还没开始" }
        // Seconds including the running delta up to nowMs, e.g. left 30 running 12 s gives leftNow
        // 42.
        val (leftNow, rightNow) = snapshot(s, nowMs)
        val side = singleTimedBreastSide(leftNow, rightNow, s.runningSide)
        // No single timed side, so seconds stay as they are and only the anchor moves.
        if (side == null) {
            _state.value = s.copy(sessionStartedAtMs = newStartMs)
            return
        }
        val elapsed = adjustedStartDurationSec(
            if (side == FeedSide.LEFT) leftNow else rightNow,
            s.sessionStartedAtMs,
            newStartMs,
            nowMs,
        )
        // elapsed already counts time up to nowMs, so a running side restarts its window at nowMs
        // to avoid adding the same seconds twice.
        _state.value =
            s.copy(
                leftSeconds = if (side == FeedSide.LEFT) elapsed else leftNow,
                rightSeconds = if (side == FeedSide.RIGHT) elapsed else rightNow,
                runningSinceMs = if (s.runningSide != null) nowMs else s.runningSinceMs,
                sessionStartedAtMs = newStartMs,
            )
    }

    /** 直接设置某一边的秒数；该边正在运行时把起点重置为 [nowMs]。 */
    fun setSideSeconds(
        side: FeedSide,
        seconds: Int,
        nowMs: Long = System.currentTimeMillis(),
    ) {
        val s = _state.value
        _state.value =
            s.copy(
                leftSeconds = if (side == FeedSide.LEFT) seconds else s.leftSeconds,
                rightSeconds = if (side == FeedSide.RIGHT) seconds else s.rightSeconds,
                runningSinceMs = if (s.runningSide == side) nowMs else s.runningSinceMs,
            )
    }

    /** 当前两边总秒数（含运行边按墙钟算的增量）。 */
    fun snapshot(nowMs: Long = System.currentTimeMillis()): Pair<Int, Int> = snapshot(_state.value, nowMs)

    /** 重置计时器。 */
    fun reset() {
        _state.value = FeedTimerState()
    }

    /** 条件重置：只有 CAS 命中才清空。 */
    fun resetIfUnchanged(expectedState: FeedTimerState): Boolean = _state.compareAndSet(expectedState, FeedTimerState())

    /** 定格快照：停掉运行边并把增量折进对应 slot，不写回 state。 */
    internal fun pausedSnapshot(nowMs: Long): FeedTimerState {
        val state = _state.value
        // Folds the live delta into the copy only; _state keeps running.
        val (leftSeconds, rightSeconds) = snapshot(state, nowMs)
        return state.copy(
            leftSeconds = leftSeconds,
            rightSeconds = rightSeconds,
            runningSide = null,
            runningSinceMs = 0,
        )
    }

    /** 恢复一份暂停态的快照。 */
    internal fun restorePaused(state: FeedTimerState) {
        // A running copy would carry a runningSinceMs from an earlier time, so only stopped states
        // are accepted.
        check(state.runningSide == null) { "恢复母乳会话必须是暂停态" }
        _state.value = state
    }

    /** 未标记 keepOnClose 且有进行中的会话或秒数时重置。 */
    fun discardIfNotKeepable() {
        val s = _state.value
        // Sessions started through toggleSide keep by default; only an explicit keepOnClose false
        // gets cleared here.
        if (!s.keepOnClose && (s.started || s.runningSide != null || s.leftSeconds != 0 || s.rightSeconds != 0)) {
            reset()
        }
    }

    /** 已停 slot + 运行边墙钟增量。 */
    fun snapshot(state: FeedTimerState, nowMs: Long): Pair<Int, Int> {
        // Example: right running since t with 10 stored, read at t+5999 ms gives 10 + 5 = 15,
        // because partial seconds are truncated.
        return Pair(
            state.leftSeconds + deltaOf(state.runningSide == FeedSide.LEFT, state.runningSinceMs, nowMs,),
            state.rightSeconds + deltaOf(state.runningSide == FeedSide.RIGHT, state.runningSinceMs, nowMs,),
        )
    }

    /** 首次开始时盖会话字段；会话已开始且宝宝不同则拒绝。 */
    private fun stampOrReject(
        before: FeedTimerState,
        babyId: String?,
        nowMs: Long,
        keepOnClose: Boolean,
        sessionTraceId: String?,
        startedAtMs: Long?,
    ) {
        if (!before.started) {
            check(!babyId.isNullOrBlank()) { "首次开始必须带 babyId" }
            // A missing or non-positive startedAtMs falls back to nowMs.
            val sessionStart = startedAtMs?.takeIf { it > 0 } ?: nowMs
            _state.value =
                before.copy(
                    sessionBabyId = babyId,
                    sessionStartedAtMs = sessionStart,
                    keepOnClose = keepOnClose,
                    sessionTraceId = sessionTraceId,
                )
        } else if (babyId != null && before.sessionBabyId != null && babyId != before.sessionBabyId) {
            // Throws IllegalStateException; a null babyId or a session with no stored baby skips
            // this check.
            check(false) { "正在为另一宝宝计时" }
        }
    }

    /** 把运行边自 runningSinceMs 起的整秒数累加进该边 slot。 */
    private fun foldRunning(nowMs: Long) {
        val s = _state.value
        val runningSide = s.runningSide ?: return
        // Truncated whole seconds, e.g. since 1000, now 66500 gives 65; left 30 becomes 95.
        val elapsedSec = ((nowMs - s.runningSinceMs) / 1000).toInt().coerceAtLeast(0)
        _state.value =
            when (runningSide) {
                FeedSide.LEFT -> s.copy(leftSeconds = elapsedSec + s.leftSeconds)
                FeedSide.RIGHT -> s.copy(rightSeconds = s.rightSeconds + elapsedSec)
            }
    }

    /**
     * Clamped at zero so a nowMs earlier than sinceMs adds nothing instead of lowering the total.
     */
    private fun deltaOf(isRunning: Boolean, sinceMs: Long, nowMs: Long): Int =
        if (isRunning) {
            ((nowMs - sinceMs) / 1000).toInt().coerceAtLeast(0)
        } else {
            0
        }
}
