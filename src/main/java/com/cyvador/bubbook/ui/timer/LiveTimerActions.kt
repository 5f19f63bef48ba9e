/*
 * Decides which sticky timer the lock-screen panel shows. chooseLockScreenForeground scans slots
 * in the order orderLockScreenSlots gives and checks each slot's baby in a visibility map keyed by
 * baby id. Before ordering, orderLockScreenSlots rejects duplicate or unknown types, and it allows
 * only sleep plus walk to coexist.
 */
package com.cyvador.bubbook.ui.timer

import android.content.Context
import com.cyvador.bubbook.data.auth.currentLocalUserId
import com.cyvador.bubbook.data.traces.TraceRepository
import com.cyvador.bubbook.ui.custom.CustomTimer
import com.cyvador.bubbook.ui.custom.CustomTimerState
import com.cyvador.bubbook.ui.custom.buildLiveCustomSave
import com.cyvador.bubbook.ui.feed.FeedTimer
import com.cyvador.bubbook.ui.feed.FeedTimerState
import com.cyvador.bubbook.ui.record.TimerSessions
import com.cyvador.bubbook.ui.sleep.SleepTimerState
import com.cyvador.bubbook.ui.sleep.sleepTimer
import com.cyvador.bubbook.ui.walk.WalkTimerState
import com.cyvador.bubbook.ui.walk.walkTimer
import com.cyvador.bubbook.ui.widgets.WidgetRefresh
import com.cyvador.bubbook.ui.widgets.buildLiveBreastSave
import com.cyvador.bubbook.ui.widgets.buildLiveWalkSave
import com.cyvador.bubbook.ui.widgets.buildWidgetSleepSave
import com.cyvador.bubbook.ui.widgets.ownsWidgetTimer
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * 取睡眠和走路里更晚开始的那个。
 * 比较方向刻意写成 `>`：两者同一毫秒开始时走路胜出。
 */
internal fun laterOfSleepAndWalk(sleepStartedAtMs: Long, walkStartedAtMs: Long): String =
    if (sleepStartedAtMs > walkStartedAtMs) "sleep" else "walk"

/**
 * 锁屏前台面板的裁决：按排好的顺序逐条看宝宝可见性——
 * 缺可见性结论时先要宝宝，可见即显示，不可见退到下一条，全不可见则停表。
 */
internal fun chooseLockScreenForeground(
    slots: List<LockScreenSlot>,
    looks: Map<String, BabyVisibility>,
): LockScreenForeground {
    val ordered = orderLockScreenSlots(slots)
    val hidden = mutableListOf<String>()
    for (slot in ordered) {
        // When a slot's baby has no entry in looks, the scan stops right away and asks for that
        // baby, even if later slots could be resolved.
        val look = looks[slot.babyId] ?: return LockScreenForeground.NeedBaby(slot.babyId)
        when (look) {
            is BabyVisibility.Visible ->
                return LockScreenForeground.Show(slot.type, look.name, hidden.toList())
            // Skipped types are collected for the result; e.g. ordered sleep, walk with sleep
            // invisible and walk visible gives Show("walk", name, ["sleep"]).
            BabyVisibility.Invisible -> hidden.add(slot.type)
            // 失败不能当隐藏：可见性说不清楚时让异常往上冒
            is BabyVisibility.QueryFailed -> throw look.error
        }
    }
    return LockScreenForeground.Stop(hidden.toList())
}

private fun orderLockScreenSlots(slots: List<LockScreenSlot>): List<LockScreenSlot> {
    val types = slots.map { it.type }
    // This rejects duplicates, so the first calls below match exactly one slot.
    check(types.size == types.toSet().size) { "同一种粘性计时出现两次: $types" }
    val knownTypes = setOf("breast", "sleep", "walk", "custom")
    for (type in types) {
        check(type in knownTypes) { "未知粘性计时类型: $type" }
    }
    val typeSet = types.toSet()
    // sleep + walk 是一种组合，不是一档，显式拿出来做
    return if (typeSet == setOf("sleep", "walk")) {
        if (laterOfSleepAndWalk(
                slots.first { it.type == "sleep" }.startedAtMs,
                slots.first { it.type == "walk" }.startedAtMs,
            ) == "sleep"
        ) {
            listOf(slots.first { it.type == "sleep" }, slots.first { it.type == "walk" })
        } else {
            listOf(slots.first { it.type == "walk" }, slots.first { it.type == "sleep" })
        }
    } else {
        // Any other combination, such as breast with sleep, throws; an empty list passes and leads
        // to Stop with nothing hidden.
        check(slots.size <= 1) { "同时存在多种粘性计时: $types" }
        slots
    }
}

/*
 * Controls whichever timer currently holds the single sticky live slot (breast feeding, sleep,
 * walk or custom) from outside that timer's own screen. occupyingStickyType decides which timer is
 * active, and pause and resume flip only that timer, persisting the session when something
 * actually changed. save runs in two phases. On the main thread it checks ownership, takes a
 * per-user save gate, freezes the timer into a paused snapshot and captures it in a Prepared
 * value; then, on IO and uncancellable, it builds and writes the trace, clears the saved session
 * and refreshes the launcher and widgets.
 */
object LiveTimerActions {
    /**
     * Holds everything the IO phase needs, so writing never re-reads live timer state that may
     * change after preparation. userId and version are the ownership captured on the main thread,
     * and now is the one timestamp used for both the snapshot and the save.
     */
    private sealed class Prepared {
        abstract val userId: String
        abstract val version: Long
        abstract val now: Long

        data class Sleep(
            override val userId: String,
            override val version: Long,
            val state: SleepTimerState,
            override val now: Long,
        ) : Prepared()

        data class Walk(
            override val userId: String,
            override val version: Long,
            val state: WalkTimerState,
            override val now: Long,
        ) : Prepared()

        data class Custom(
            override val userId: String,
            override val version: Long,
            val state: CustomTimerState,
            override val now: Long,
        ) : Prepared()

        data class Breast(
            override val userId: String,
            override val version: Long,
            val state: FeedTimerState,
            override val now: Long,
        ) : Prepared()
    }

    /**
     * A timer counts as active when its shouldKeepSession is true. Returns null when none is
     * active. Sleep plus walk is the only combination of two that is allowed; any other pair, or
     * three or more, fails the check below.
     */
    fun occupyingStickyType(): String? {
        val actives = buildList {
            if (FeedTimer.state.value.shouldKeepSession()) add("breast")
            if (sleepTimer.state.value.shouldKeepSession()) add("sleep")
            if (walkTimer.state.value.shouldKeepSession()) add("walk")
            if (CustomTimer.state.value.shouldKeepSession()) add("custom")
        }
        // Sleep and walk may coexist; the later-started one wins.
        if (actives.toSet() == setOf("sleep", "walk")) {
            return laterOfSleepAndWalk(
                sleepTimer.state.value.sessionStartedAtMs,
                walkTimer.state.value.sessionStartedAtMs,
            )
        }
        // For example, breast and sleep both keeping sessions throws IllegalStateException here
        // instead of picking one.
        check(actives.size <= 1) { "同时存在多种粘性计时: $actives" }
        return actives.singleOrNull()
    }

    /**
     * Returns true only when it actually stopped a running timer. With no sticky timer, or a
     * sticky timer that is already paused, it returns false and persists nothing.
     */
    fun pause(nowMs: Long = System.currentTimeMillis()): Boolean {
        val active = occupyingStickyType() ?: return false
        val changed = when (active) {
            "breast" -> {
                val state = FeedTimer.state.value
                val side = state.runningSide
                if (side == null) {
                    false
                } else {
                    // Toggling the side that is running stops it; the session's baby id is passed
                    // through unchanged.
                    FeedTimer.toggleSide(side, nowMs, state.sessionBabyId)
                    true
                }
            }

            "sleep" -> {
                if (!sleepTimer.state.value.running) false else {
                    sleepTimer.toggle(nowMs)
                    true
                }
            }

            "walk" -> {
                if (!walkTimer.state.value.running) false else {
                    walkTimer.toggle(nowMs)
                    true
                }
            }

            "custom" -> {
                if (!CustomTimer.state.value.running) false else {
                    CustomTimer.toggle(nowMs)
                    true
                }
            }

            else -> error("未知粘性计时类型: $active")
        }
        // The session is persisted with the same nowMs used for the toggle, and only after a real
        // state change.
        if (changed) TimerSessions.persistCurrent(nowMs)
        return changed
    }

    /**
     * Mirrors pause: it acts only when the sticky timer exists and is currently paused, and
     * returns whether it restarted it.
     */
    fun resume(nowMs: Long = System.currentTimeMillis()): Boolean {
        val active = occupyingStickyType() ?: return false
        val changed = when (active) {
            "breast" -> {
                val state = FeedTimer.state.value
                if (state.runningSide != null) {
                    false
                } else {
                    // Breast feeding restarts on the side used last; a paused breast session
                    // without lastSide throws.
                    val side = state.lastSide ?: error("母乳恢复缺少 lastSide")
                    FeedTimer.toggleSide(side, nowMs, state.sessionBabyId)
                    true
                }
            }

            "sleep" -> {
                if (sleepTimer.state.value.running) false else {
                    sleepTimer.toggle(nowMs)
                    true
                }
            }

            "walk" -> {
                if (walkTimer.state.value.running) false else {
                    walkTimer.toggle(nowMs)
                    true
                }
            }

            "custom" -> {
                if (CustomTimer.state.value.running) false else {
                    // The custom timer is restarted with the type id, name, icon and color already
                    // in its state, so the resumed run keeps the same identity.
                    val state = CustomTimer.state.value
                    CustomTimer.toggle(
                        nowMs = nowMs,
                        customTypeId = state.customTypeId,
                        name = state.name,
                        icon = state.icon,
                        color = state.color,
                    )
                    true
                }
            }

            else -> error("未知粘性计时类型: $active")
        }
        if (changed) TimerSessions.persistCurrent(nowMs)
        return changed
    }

    /**
     * A null type saves whatever occupies the sticky slot. A named type must already be started or
     * an IllegalStateException is thrown; because that happens after the gate is taken, the
     * finally block still releases it.
     */
    suspend fun save(context: Context, type: String? = null) {
        // Set only after LiveTimerSaveGate.begin succeeds, and cleared in the null branch because
        // that branch ends the gate itself, so finally never ends it twice.
        var preparedUserIdForRelease: String? = null
        try {
        val appContext = context.applicationContext
        val prepared = withContext(Dispatchers.Main.immediate) {
            // Preparation yields null, and save returns without writing, when there is no owner,
            // the local user no longer owns the timer at this version, or a save for this user
            // already holds the gate.
            val userId = TimerSessions.currentOwnerUserId.value ?: return@withContext null
            val version = TimerSessions.ownershipVersion
            if (!ownsWidgetTimer(currentLocalUserId(appContext), userId, version)) return@withContext null
            if (!LiveTimerSaveGate.begin(userId)) return@withContext null
            preparedUserIdForRelease = userId
            val now = System.currentTimeMillis()
            if (type != null && !timerIsStarted(type)) {
                throw IllegalStateException("没有进行中的活动")
            }
            when (type ?: occupyingStickyType()) {
                "breast" -> {
                    // Taking a paused snapshot at now and restoring it stops the live timer at the
                    // same instant that is saved, so the recorded duration matches what the timer
                    // shows.
                    val paused = FeedTimer.pausedSnapshot(now)
                    FeedTimer.restorePaused(paused)
                    Prepared.Breast(userId, version, paused, now)
                }

                "sleep" -> {
                    val paused = sleepTimer.pausedSnapshot(now)
                    sleepTimer.restorePaused(paused)
                    Prepared.Sleep(userId, version, paused, now)
                }

                "walk" -> {
                    val paused = walkTimer.pausedSnapshot(now)
                    walkTimer.restorePaused(paused)
                    Prepared.Walk(userId, version, paused, now)
                }

                "custom" -> {
                    val paused = CustomTimer.pausedSnapshot(now)
                    CustomTimer.restorePaused(paused)
                    Prepared.Custom(userId, version, paused, now)
                }

                // Reached only when type is null and no sticky timer is active; the gate is
                // released right away.
                null -> {
                    LiveTimerSaveGate.end(userId)
                    preparedUserIdForRelease = null
                    null
                }

                else -> error("未知粘性计时类型")
            }
        } ?: return

        // NonCancellable means cancelling the caller cannot interrupt the work between the
        // repository write and clearing the saved session.
        withContext(NonCancellable + Dispatchers.IO) {
            val repository = TraceRepository(appContext)
            when (prepared) {
                is Prepared.Sleep -> {
                    // A non-null sessionTraceId is parsed with UUID.fromString, which throws on a
                    // malformed id, and the stored trace is loaded so the save can build on it.
                    val existing = prepared.state.sessionTraceId?.let { repository.getTrace(UUID.fromString(it)) }
                    val build = buildWidgetSleepSave(prepared.state, prepared.now, existing)
                    // Ownership is checked again after the read and build, just before writing. If
                    // it was lost, nothing is written and the timer stays in the paused state
                    // restored earlier.
                    if (!stillOwned(appContext, prepared.userId, prepared.version)) return@withContext
                    // The third argument is true when no trace existed; the last is the existing
                    // trace's updatedAt, or 0 for a new one.
                    repository.save(build.first, build.second, existing == null, existing?.updatedAt ?: 0L)
                    // Session clearing and launcher updates run back on the main thread, after the
                    // write has finished: stopIfIdle first, then ensure, then persisting the
                    // session at the save time.
                    withContext(Dispatchers.Main.immediate) {
                        TimerSessions.clearSavedSession(prepared.userId, prepared.state)
                        LiveTimerLauncher.stopIfIdle(appContext)
                        LiveTimerLauncher.ensure(appContext)
                        TimerSessions.persistCurrent(prepared.now)
                    }
                }

                is Prepared.Walk -> {
                    val existing = prepared.state.sessionTraceId?.let { repository.getTrace(UUID.fromString(it)) }
                    val build = buildLiveWalkSave(prepared.state, prepared.now, existing)
                    if (!stillOwned(appContext, prepared.userId, prepared.version)) return@withContext
                    repository.save(build.first, build.second, existing == null, existing?.updatedAt ?: 0L)
                    withContext(Dispatchers.Main.immediate) {
                        TimerSessions.clearSavedSession(prepared.userId, prepared.state)
                        LiveTimerLauncher.stopIfIdle(appContext)
                        LiveTimerLauncher.ensure(appContext)
                        TimerSessions.persistCurrent(prepared.now)
                    }
                }

                is Prepared.Custom -> {
                    val existing = prepared.state.sessionTraceId?.let { repository.getTrace(UUID.fromString(it)) }
                    val build = buildLiveCustomSave(prepared.state, prepared.now, existing)
                    if (!stillOwned(appContext, prepared.userId, prepared.version)) return@withContext
                    repository.save(build.first, build.second, existing == null, existing?.updatedAt ?: 0L)
                    withContext(Dispatchers.Main.immediate) {
                        TimerSessions.clearSavedSession(prepared.userId, prepared.state)
                        LiveTimerLauncher.stopIfIdle(appContext)
                        LiveTimerLauncher.ensure(appContext)
                        TimerSessions.persistCurrent(prepared.now)
                    }
                }

                is Prepared.Breast -> {
                    val existing = prepared.state.sessionTraceId?.let { repository.getTrace(UUID.fromString(it)) }
                    val build = buildLiveBreastSave(prepared.state, prepared.now, existing)
                    if (!stillOwned(appContext, prepared.userId, prepared.version)) return@withContext
                    repository.save(build.first, build.second, existing == null, existing?.updatedAt ?: 0L)
                    withContext(Dispatchers.Main.immediate) {
                        TimerSessions.clearSavedSession(prepared.userId, prepared.state)
                        LiveTimerLauncher.stopIfIdle(appContext)
                        LiveTimerLauncher.ensure(appContext)
                        TimerSessions.persistCurrent(prepared.now)
                    }
                }
            }
            // Runs after any successful branch, but is skipped when a branch returned early
            // because ownership was lost.
            WidgetRefresh.all(appContext)
        }
        } finally {
            // Release the save gate taken during preparation, even on failure.
            preparedUserIdForRelease?.let { userId ->
                withContext(NonCancellable + Dispatchers.Main.immediate) {
                    // Runs on the main thread under NonCancellable so the gate is released even
                    // when save fails or its caller is cancelled.
                    LiveTimerSaveGate.end(userId)
                }
            }
        }
    }

    /**
     * Reads the started flag of the named timer, and throws for any name outside the four known
     * types.
     */
    private fun timerIsStarted(type: String): Boolean = when (type) {
        "breast" -> FeedTimer.state.value.started
        "sleep" -> sleepTimer.state.value.started
        "walk" -> walkTimer.state.value.started
        "custom" -> CustomTimer.state.value.started
        else -> error("未知计时类型: $type")
    }

    /**
     * Reads the current local user on the main thread and compares it with the user and version
     * captured during preparation.
     */
    private suspend fun stillOwned(context: Context, userId: String, version: Long): Boolean =
        withContext(Dispatchers.Main.immediate) {
            ownsWidgetTimer(currentLocalUserId(context), userId, version)
        }
}
