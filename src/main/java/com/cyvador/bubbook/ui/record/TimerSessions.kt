/*
 * Coordinates the four live timers (breast feeding, sleep, walk, custom) across signed-in
 * accounts. The current owner's running sessions live in the timer objects themselves. When
 * ownership moves, switchAccount snapshots those sessions into pausedByUser through pausedSnapshot
 * and restores the incoming account's snapshots into the timers. persistCurrent writes every
 * account's snapshots through TimerDisk. load must run first, because persistCurrent and clearing
 * write nothing until readDisk has set appContext.
 */
package com.cyvador.bubbook.ui.record

import android.content.Context

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.custom.CustomTimer
import com.cyvador.bubbook.ui.custom.CustomTimerState
import com.cyvador.bubbook.ui.feed.FeedTimer
import com.cyvador.bubbook.ui.feed.FeedTimerState
import com.cyvador.bubbook.ui.i18n.UiCopy
import com.cyvador.bubbook.ui.i18n.recordTitleRes
import com.cyvador.bubbook.ui.sleep.SleepTimerState
import com.cyvador.bubbook.ui.sleep.sleepTimer
import com.cyvador.bubbook.ui.walk.WalkTimerState
import com.cyvador.bubbook.ui.walk.walkTimer

import java.io.File

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object TimerSessions {
  /**
   * Describes the running timer that blocks a new start: its type key as returned by
   * otherStartedType, plus the session's baby and trace ids. occupyingLive guarantees babyId is
   * never blank.
   */
  data class OccupyingLive(
    val type: String,
    val babyId: String,
    val traceId: String?
  )

  /**
   * Per-account slots for paused sessions; a null slot means that timer type had nothing worth
   * keeping for the account.
   */
  private data class Paused(
    val feed: CachedTimer<FeedTimerState>? = null,
    val sleep: CachedTimer<SleepTimerState>? = null,
    val walk: CachedTimer<WalkTimerState>? = null,
    val custom: CachedTimer<CustomTimerState>? = null
  )

  /** 挂起快照及生成它的原状态：source 为原状态，paused 为挂起快照。 */
  private data class CachedTimer<T>(
    val source: T,
    val paused: T
  ) {
    /**
     * Matching either state lets a caller clear the slot whether it still holds the state from
     * before the pause or the paused snapshot itself.
     */
    fun matches(candidate: T): Boolean = candidate == source || candidate == paused
  }

  /**
   * Set by readDisk and nulled by resetForTest; while it is null, persistCurrent and clearOne skip
   * every disk write.
   */
  private var appContext: Context? = null
  private var diskLoaded = false

  /**
   * Keyed by user id. An account has an entry only while at least one of its four slots is
   * non-null, which readDisk, switchAccount, persistCurrent and removeSlot all maintain.
   */
  private val pausedByUser = mutableMapOf<String, Paused>()
  private val _currentOwnerUserId = MutableStateFlow<String?>(null)
  val currentOwnerUserId: StateFlow<String?> = _currentOwnerUserId.asStateFlow()

  /**
   * Bumped on every real owner change and on the first switchAccount call that finds the owner
   * unchanged, so an owned state is never paired with version 0.
   */
  var ownershipVersion: Long = 0L
    private set

  /**
   * Both id and version must match. A caller that captured version 3 gets false after the owner
   * switches away (4) and back (5), even though the same user owns the timers again.
   */
  fun isCurrentOwner(userId: String?, version: Long): Boolean =
    userId != null && userId == _currentOwnerUserId.value && version == ownershipVersion

  /**
   * Checks timers in the fixed order breast, sleep, walk, custom and returns the first running
   * one. Sleep and walk exclude each other: except "sleep" also skips a running walk. A running
   * custom timer is skipped only when except is "custom" and exceptCustomTypeId equals its
   * customTypeId; with a null id it is still reported.
   */
  fun otherStartedType(except: String, exceptCustomTypeId: String? = null): String? {
    if (except != "breast" && FeedTimer.state.value.started) return "breast"
    val sleepWalkExcluded = except == "sleep" || except == "walk"
    if (!sleepWalkExcluded && sleepTimer.state.value.started) return "sleep"
    if (!sleepWalkExcluded && walkTimer.state.value.started) return "walk"
    if (
      CustomTimer.state.value.started &&
      (except != "custom" || exceptCustomTypeId == null || CustomTimer.state.value.customTypeId != exceptCustomTypeId)
    ) {
      return "custom"
    }
    return null
  }

  fun otherLiveStartMessage(
    except: String,
    copy: UiCopy,
    exceptCustomTypeId: String? = null
  ): String? {
    val type = otherStartedType(except, exceptCustomTypeId) ?: return null
    val name = if (type == "custom") {
      // A custom timer shows its own name, falling back to the generic title when that name is
      // blank.
      CustomTimer.state.value.name.ifBlank { copy(recordTitleRes(type)) }
    } else {
      copy(recordTitleRes(type))
    }
    return copy(R.string.record_occupying, name)
  }

  fun occupyingLive(
    except: String,
    exceptCustomTypeId: String? = null
  ): OccupyingLive? {
    val type = otherStartedType(except, exceptCustomTypeId) ?: return null
    val (babyId, traceId) = when (type) {
      "breast" -> FeedTimer.state.value.let { it.sessionBabyId to it.sessionTraceId }
      "sleep" -> sleepTimer.state.value.let { it.sessionBabyId to it.sessionTraceId }
      "walk" -> walkTimer.state.value.let { it.sessionBabyId to it.sessionTraceId }
      "custom" -> CustomTimer.state.value.let { it.sessionBabyId to it.sessionTraceId }
      else -> error("未知计时类型: $type")
    }
    // A running session without a baby counts as an invalid state, so this throws rather than
    // returning a partial result.
    if (babyId.isNullOrBlank()) error("进行中计时必须有宝宝")
    return OccupyingLive(type, babyId, traceId)
  }

  fun load(context: Context) {
    // The disk is read at most once, unless a test hook clears diskLoaded.
    if (diskLoaded) return
    readDisk(context)
  }

  internal fun resetForTest() {
    // The context is captured before it is nulled so the persisted file can still be deleted.
    val context = appContext
    pausedByUser.clear()
    diskLoaded = false
    appContext = null
    _currentOwnerUserId.value = null
    ownershipVersion = 0
    if (context != null) File(context.filesDir, "live-timers.json").delete()
    FeedTimer.reset()
    sleepTimer.reset()
    walkTimer.reset()
    CustomTimer.reset()
  }

  /** 仅测试：丢弃内存挂起槽并从磁盘重读。 */
  internal fun reloadForTest(context: Context) {
    pausedByUser.clear()
    diskLoaded = false
    _currentOwnerUserId.value = null
    ownershipVersion = 0
    // The timers are emptied before readDisk, which only fills pausedByUser and does not restore
    // them.
    FeedTimer.restorePaused(FeedTimerState())
    sleepTimer.restorePaused(SleepTimerState())
    walkTimer.restorePaused(WalkTimerState())
    CustomTimer.restorePaused(CustomTimerState())
    readDisk(context)
  }

  private fun readDisk(context: Context) {
    appContext = context.applicationContext
    // Saved states become a CachedTimer with source and paused equal, because the disk keeps only
    // the paused snapshot.
    TimerDisk.load(context.applicationContext).forEach { (userId, saved) ->
      // 只有仍需保留会话的计时才回到挂起槽。
      val feed = saved.feed?.takeIf { it.shouldKeepSession() }
      val sleep = saved.sleep?.takeIf { it.shouldKeepSession() }
      val walk = saved.walk?.takeIf { it.shouldKeepSession() }
      val custom = saved.custom?.takeIf { it.shouldKeepSession() }
      // Accounts whose saved timers all fail shouldKeepSession get no entry.
      if (feed != null || sleep != null || walk != null || custom != null) {
        pausedByUser[userId] = Paused(
          feed?.let { CachedTimer(it, it) },
          sleep?.let { CachedTimer(it, it) },
          walk?.let { CachedTimer(it, it) },
          custom?.let { CachedTimer(it, it) }
        )
      }
    }
    diskLoaded = true
  }

  fun switchAccount(
    userId: String?,
    nowMs: Long = System.currentTimeMillis()
  ): Boolean {
    require(userId == null || userId.isNotBlank()) { "计时账号不能为空串" }
    val currentUserId = _currentOwnerUserId.value
    // Keeping the same owner returns false, but the first such call still lifts ownershipVersion
    // off 0.
    if (currentUserId == userId) {
      if (ownershipVersion == 0L) ownershipVersion += 1
      return false
    }

    // With no owner, a session that needs keeping has no account to be saved under, so the switch
    // throws instead of dropping it or handing it to the incoming user.
    check(
      currentUserId != null ||
        (!FeedTimer.state.value.shouldKeepSession() &&
          !sleepTimer.state.value.shouldKeepSession() &&
          !walkTimer.state.value.shouldKeepSession() &&
          !CustomTimer.state.value.shouldKeepSession())
    ) { "未归属账号的计时会话不能交接" }

    if (currentUserId != null) {
      // persistCurrent writes the outgoing owner's snapshots to disk; the slots are then rebuilt
      // using this call's nowMs.
      persistCurrent()
      val previous = pausedByUser[currentUserId]
      val ownerFeed = FeedTimer.state.value.takeIf { it.shouldKeepSession() }
      val ownerSleep = sleepTimer.state.value.takeIf { it.shouldKeepSession() }
      val ownerWalk = walkTimer.state.value.takeIf { it.shouldKeepSession() }
      val ownerCustom = CustomTimer.state.value.takeIf { it.shouldKeepSession() }
      val cachedFeed = ownerFeed?.let { cacheTimer(it, FeedTimer.pausedSnapshot(nowMs), previous?.feed) }
      val cachedSleep = ownerSleep?.let {
        cacheTimer(it, sleepTimer.pausedSnapshot(nowMs), previous?.sleep)
      }
      val cachedWalk = ownerWalk?.let {
        cacheTimer(it, walkTimer.pausedSnapshot(nowMs), previous?.walk)
      }
      val cachedCustom = ownerCustom?.let {
        cacheTimer(it, CustomTimer.pausedSnapshot(nowMs), previous?.custom)
      }
      if (cachedFeed == null && cachedSleep == null && cachedWalk == null && cachedCustom == null) {
        pausedByUser.remove(currentUserId)
      } else {
        pausedByUser[currentUserId] = Paused(cachedFeed, cachedSleep, cachedWalk, cachedCustom)
      }
    }

    // Read before the timers are overwritten. When userId is null or has no entry, every timer is
    // reset to its empty state.
    val incoming = userId?.let { pausedByUser[it] }

    // The owner stays null while the timers are swapped, so isCurrentOwner is false for every id
    // until the new owner is set.
    _currentOwnerUserId.value = null
    ownershipVersion += 1
    FeedTimer.restorePaused(incoming?.feed?.paused ?: FeedTimerState())
    sleepTimer.restorePaused(incoming?.sleep?.paused ?: SleepTimerState())
    walkTimer.restorePaused(incoming?.walk?.paused ?: WalkTimerState())
    CustomTimer.restorePaused(incoming?.custom?.paused ?: CustomTimerState())
    _currentOwnerUserId.value = userId
    // Stores the incoming owner's restored sessions. When userId is null, persistCurrent returns
    // early and writes nothing.
    persistCurrent()
    return true
  }

  /**
   * Only the current owner can be renamed. Its paused entry moves to the new key, and the version
   * bump makes isCurrentOwner fail for callers holding the old version.
   */
  fun renameOwner(from: String, to: String): Boolean {
    require(from.isNotBlank() && to.isNotBlank()) { "计时账号不能为空串" }
    if (_currentOwnerUserId.value != from) return false
    pausedByUser.remove(from)?.let { pausedByUser[to] = it }
    _currentOwnerUserId.value = null
    ownershipVersion += 1
    _currentOwnerUserId.value = to
    persistCurrent()
    return true
  }

  fun persistCurrent(nowMs: Long = System.currentTimeMillis()) {
    // Without a loaded context or an owner, nothing is cached or written.
    val context = appContext ?: return
    val userId = _currentOwnerUserId.value ?: return
    val previous = pausedByUser[userId]
    val ownerFeed = FeedTimer.state.value.takeIf { it.shouldKeepSession() }
    val ownerSleep = sleepTimer.state.value.takeIf { it.shouldKeepSession() }
    val ownerWalk = walkTimer.state.value.takeIf { it.shouldKeepSession() }
    val ownerCustom = CustomTimer.state.value.takeIf { it.shouldKeepSession() }
    val feed = ownerFeed?.let { cacheTimer(it, FeedTimer.pausedSnapshot(nowMs), previous?.feed) }
    val sleep = ownerSleep?.let { cacheTimer(it, sleepTimer.pausedSnapshot(nowMs), previous?.sleep) }
    val walk = ownerWalk?.let { cacheTimer(it, walkTimer.pausedSnapshot(nowMs), previous?.walk) }
    val custom = ownerCustom?.let { cacheTimer(it, CustomTimer.pausedSnapshot(nowMs), previous?.custom) }
    if (feed == null && sleep == null && walk == null && custom == null) {
      pausedByUser.remove(userId)
    } else {
      pausedByUser[userId] = Paused(feed, sleep, walk, custom)
    }
    // The whole map is written, so the paused slots of other accounts are kept on disk too.
    writeDisk(context)
  }

  /**
   * Each overload gives clearOne its slot getter, the timer's resetIfUnchanged and the matching
   * slot remover.
   */
  fun clearSavedSession(userId: String, expected: FeedTimerState): Boolean =
    clearOne(userId, expected, { it.feed }, FeedTimer::resetIfUnchanged, ::removeFeed)

  fun clearSavedSession(userId: String, expected: SleepTimerState): Boolean =
    clearOne(userId, expected, { it.sleep }, sleepTimer::resetIfUnchanged, ::removeSleep)

  fun clearSavedSession(userId: String, expected: WalkTimerState): Boolean =
    clearOne(userId, expected, { it.walk }, walkTimer::resetIfUnchanged, ::removeWalk)

  fun clearSavedSession(userId: String, expected: CustomTimerState): Boolean =
    clearOne(userId, expected, { it.custom }, CustomTimer::resetIfUnchanged, ::removeCustom)

  /**
   * Keeps the oldest source through repeated pauses. For example, live S1 is cached as (S1, P1);
   * after switching back the timer holds P1. The next cache gives (S1, P2) because P1 equals
   * previous.paused, so clearOne still matches a caller holding S1.
   */
  private fun <T> cacheTimer(
    current: T,
    paused: T,
    previous: CachedTimer<T>?
  ): CachedTimer<T> =
    CachedTimer(if (previous != null && previous.paused == current) previous.source else current, paused)

  private fun <T> clearOne(
    userId: String,
    expected: T,
    slot: (Paused) -> CachedTimer<T>?,
    resetIfUnchanged: (T) -> Boolean,
    remove: (String) -> Unit
  ): Boolean {
    val saved = pausedByUser[userId]?.let(slot)
    if (_currentOwnerUserId.value == userId) {
      // Tries the live timer against expected first. If that fails but expected matches the saved
      // source or paused state, it retries with the saved paused snapshot, which covers a caller
      // that still holds the state from before the pause.
      val cleared = resetIfUnchanged(expected) || (
        saved?.matches(expected) == true && resetIfUnchanged(saved.paused)
      )
      if (cleared) {
        // The slot is dropped and the disk rewritten only when the live timer was actually reset.
        remove(userId)
        appContext?.let(::writeDisk)
      }
      return cleared
    }
    // 非当前账号：只清掉匹配的挂起槽，结果总是 false。
    if (saved?.matches(expected) == true) {
      remove(userId)
      appContext?.let(::writeDisk)
    }
    return false
  }

  /**
   * Only paused snapshots are stored and sources are lost, so after a reload both CachedTimer
   * fields hold the saved state.
   */
  private fun writeDisk(context: Context) {
    TimerDisk.store(
      context,
      pausedByUser.mapValues { (_, paused) ->
        SavedTimers(paused.feed?.paused, paused.sleep?.paused, paused.walk?.paused, paused.custom?.paused)
      }
    )
  }

  // 某一种计时清场后：四槽全空就移除该账号的键，否则仅摘掉本槽，别的类型照留。

  private fun removeFeed(userId: String) = removeSlot(userId, { it.sleep == null && it.walk == null && it.custom == null }, { it.copy(feed = null) })

  private fun removeSleep(userId: String) = removeSlot(userId, { it.feed == null && it.walk == null && it.custom == null }, { it.copy(sleep = null) })

  private fun removeWalk(userId: String) = removeSlot(userId, { it.feed == null && it.sleep == null && it.custom == null }, { it.copy(walk = null) })

  private fun removeCustom(userId: String) = removeSlot(userId, { it.feed == null && it.sleep == null && it.walk == null }, { it.copy(custom = null) })

  private fun removeSlot(userId: String, othersEmpty: (Paused) -> Boolean, update: (Paused) -> Paused) {
    // Does nothing when the account has no entry.
    val paused = pausedByUser[userId] ?: return
    if (othersEmpty(paused)) pausedByUser.remove(userId) else pausedByUser[userId] = update(paused)
  }
}
