/*
 * Builds the home screen's state for the currently selected baby. The selected baby is resolved
 * first, then its decoded timeline records are loaded. Type, day and diaper filters are applied
 * off the main thread, and the live feeding, sleep, walk and custom timer sessions are laid over
 * the saved records to produce one HomeUiState. The flows form a chain: baby feeds decodedHold,
 * which feeds timelinePack, which feeds uiState, and each intermediate value carries the babyId it
 * was built for so data belonging to a previously shown baby is ignored. User actions write to
 * activeFilter, the toast flows and the undo slot, which uiState combines in; deletes go to the
 * trash with a four-second undo window, and pull-to-refresh first picks a plan from the auth
 * state.
 */
package com.cyvador.bubbook.ui.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.data.auth.AuthRepository
import com.cyvador.bubbook.data.auth.SessionExpiryNotice
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.custom.CustomRecordRepository
import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity
import com.cyvador.bubbook.data.datastore.BabyDataStore
import com.cyvador.bubbook.data.datastore.MembershipStore
import com.cyvador.bubbook.data.datastore.forAppLanguage
import com.cyvador.bubbook.data.datastore.isCustomRecordTypePrefKey
import com.cyvador.bubbook.data.datastore.localeEpoch
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.sync.SyncEngine
import com.cyvador.bubbook.data.traces.TraceRepository
import com.cyvador.bubbook.data.traces.TraceTypes
import com.cyvador.bubbook.data.vaccine.VaccinePlanRepository
import com.cyvador.bubbook.ui.localCalendarDays
import com.cyvador.bubbook.ui.custom.CustomTimer
import com.cyvador.bubbook.ui.feed.FeedTimer
import com.cyvador.bubbook.ui.i18n.UiCopy
import com.cyvador.bubbook.ui.record.FeedSide
import com.cyvador.bubbook.ui.record.resetSession
import com.cyvador.bubbook.ui.sleep.sleepTimer
import com.cyvador.bubbook.ui.walk.walkTimer
import com.cyvador.bubbook.ui.widgets.WidgetRefresh
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeViewModel(application: Application) : AndroidViewModel(application) {

    internal val babyRepo = BabyRepository(application)
    internal val customRepo = CustomRecordRepository(application)
    internal val traceRepo = TraceRepository(application)
    private val vaccineRepo = VaccinePlanRepository(application)
    private val syncEngine = SyncEngine.get(application)
    /**
     * Only changes to this value matter, never the value itself: refreshBaby bumps it so the baby
     * combine re-runs resolveBaby even when the stored baby id is unchanged.
     */
    private val babyTick = MutableStateFlow(0)
    private val _isRefreshing = MutableStateFlow(false)
    internal val _refreshToast = MutableStateFlow<String?>(null)
    /**
     * Set together with _refreshToast and reset to None when that toast clears, so the UI knows
     * which follow-up button, if any, belongs to the current refresh message.
     */
    internal val _refreshToastAction = MutableStateFlow(RefreshToastAction.None)
    /**
     * The filter remembers the babyId it was written for, and every reader ignores it when that id
     * differs from the current baby. Switching babies therefore drops the filter without anything
     * writing to this flow. It starts with babyId null, which matches the case where no baby is
     * resolved.
     */
    internal val activeFilter = MutableStateFlow(ActiveFilter(babyId = null))
    private val _actionToast = MutableStateFlow<String?>(null)
    /**
     * Holds the id and updatedAt of the last trashed record. It is cleared when the baby changes,
     * when a plain action toast replaces it, when undo runs, or when the undo window ends.
     */
    private val _undoDelete = MutableStateFlow<UndoDelete?>(null)
    /**
     * Refresh toasts and action toasts each have their own timer job, so one kind of toast never
     * cancels or clears the other.
     */
    private var toastJob: Job? = null
    private var actionToastJob: Job? = null
    /**
     * Holds the wall-clock millis of the last tick. Nothing reads the value; each change simply
     * re-runs the timer combine in uiState so live durations advance.
     */
    internal val feedTick = MutableStateFlow(0L)

    /** 当前宝宝；解析失败时保留上一个结果。 */
    private val baby: StateFlow<BabyEntity?> = combine(
        BabyDataStore.currentBabyIdFlow(application).distinctUntilChanged(),
        babyTick,
    ) { babyId, _ -> babyId }
        .map { resolveBaby(it) }
        .runningFold(null as BabyEntity?) { previous, resolved ->
            if (resolved.failed) previous else resolved.baby
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /** 当前宝宝已解码的时间线记录。 */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val decodedHold: StateFlow<HomeTraceSnapshot?> = baby.map { it?.id }.distinctUntilChanged()
        .flatMapLatest { babyId ->
            if (babyId == null) flowOf(null) else traceRepo.babyTimelineSnapshotFlow(babyId)
        }.flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /** 按筛选、日期与语言构建的已保存时间线，计算放在 [Dispatchers.Default]。 */
    private val timelinePack: StateFlow<TimelinePack?> = combine(
        decodedHold,
        activeFilter,
        baby,
        localCalendarDays(),
        localeEpoch,
    ) { held, currentFilter, currentBaby, day, _ ->
        val snapshot = held?.takeIf { it.babyId == currentBaby?.id }
        // A baby is selected but its snapshot has not arrived yet, or the snapshot still belongs
        // to the previous baby. Emitting null here, instead of an empty timeline, lets uiState
        // show its loading form rather than an empty list.
        if (currentBaby != null && snapshot == null) return@combine null
        // Only when no baby is resolved at all is the timeline built from an empty list.
        val decoded = snapshot?.decoded ?: emptyList()
        val zone = day.zone
        // A filter written for another baby is discarded, so every part falls back to its default:
        // no types, no custom ids, ALL diaper mode and no day.
        val filter = currentFilter.takeIf { it.babyId == currentBaby?.id }
        val types = filter?.types ?: emptySet()
        val customTypeIds = filter?.customTypeIds ?: emptySet()
        val diaperMode = filter?.diaperMode ?: DiaperFilterMode.ALL
        val epochDay = filter?.epochDay
        // Filter types must be declared, visible keys and must not be the "custom" master key;
        // custom subtypes travel in customTypeIds instead. An invalid key throws here.
        types.forEach { type ->
            check(type != "custom" && type in visibleFilterKeys(TraceTypes.declared)) { "非法筛选类型: $types" }
        }
        val startMillis = day.startMillis
        val copy = UiCopy.from(getApplication())
        // allSaved is always the unfiltered timeline. uiState merges live sessions into it for the
        // full timeline, while listSaved supplies the visible sections.
        val allSaved = buildHomeTimelineFromDecoded(decoded, startMillis, zone, copy)
        // With no type, custom or day filter the list reuses allSaved instead of building a second
        // time. diaperMode alone cannot trigger a rebuild here, because setDiaperFilter only
        // writes it when diaper is among the selected types.
        val listSaved = if (types.isEmpty() && customTypeIds.isEmpty() && epochDay == null) {
            allSaved
        } else {
            buildHomeTimelineFromDecoded(
                filterLedgerDecoded(decoded, types, epochDay, zone, customTypeIds, diaperMode),
                startMillis, zone, copy,
            )
        }
        // The pack stores the filter values it was built with, plus the decoded list itself. This
        // lets uiState label the chips consistently and rebuild the dock and the live overlays
        // without reading storage again. buildDayClock sees the current time of this emission
        // only.
        TimelinePack(
            currentBaby?.id, zone, allSaved, listSaved, types, customTypeIds, diaperMode, epochDay, decoded,
            buildDayClock(decoded, System.currentTimeMillis()),
            rhythmRecent(decoded, startMillis, zone),
        )
    }.flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Initialisers and init blocks run in declaration order, and this block collects baby, so it
     * must stay below the baby property. Properties declared further down, such as customTypes,
     * are not yet initialised when it runs.
     */
    init {
        viewModelScope.launch {
            var previousBabyId: UUID? = null
            // This collector lives for the whole view model, so baby stays subscribed even when no
            // UI is watching. Pending undo is cleared when the id moves from one baby to another
            // baby or to null. The very first emission only records the id.
            baby.map { it?.id }.distinctUntilChanged().collect { babyId ->
                if (previousBabyId != null && previousBabyId != babyId) _undoDelete.value = null
                previousBabyId = babyId
            }
        }
        // 有计时器在跑时每秒推进 feedTick，驱动计时展示。
        viewModelScope.launch {
            // The four timer states are reduced to a single flag: is anything running.
            // distinctUntilChanged together with collectLatest cancels the tick loop as soon as
            // the flag turns false and starts a fresh loop when it turns true again.
            combine(FeedTimer.state, sleepTimer.state, walkTimer.state, CustomTimer.state) { feed, sleep, walk, custom ->
                feed.runningSide != null || sleep.running || walk.running || custom.running
            }.distinctUntilChanged().collectLatest { anyRunning ->
                while (anyRunning) {
                    // Example: starting the sleep timer emits true, so feedTick takes the current
                    // millis immediately and again every second after that, while the flag stays
                    // true.
                    feedTick.value = System.currentTimeMillis()
                    delay(1000)
                }
            }
        }
    }

    /** 当前家庭的自定义记录类型。 */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val customTypes: StateFlow<List<CustomRecordTypeEntity>> =
        BabyDataStore.currentBabyIdFlow(application)
            .flatMapLatest { babyId ->
                if (babyId.isNullOrBlank()) flowOf(emptyList()) else customRepo.observeActiveByBaby(UUID.fromString(babyId))
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** 当前用户与宝宝下启用的记录类型。 */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val enabledTypes: StateFlow<EnabledHold> = combine(
        BabyDataStore.currentUserIdFlow(application),
        baby.map { it?.id }.distinctUntilChanged(),
    ) { userId, babyId -> userId to babyId }
        .flatMapLatest { (userId, babyId) ->
            flow { emitEnabledHolds(this@HomeViewModel, application, userId to babyId?.toString()) }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), EnabledHold(null, emptyList()))

    /** 当前宝宝的家庭成员数，无宝宝时为 1。 */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val memberCount: StateFlow<Int> = baby.map { it?.id }.distinctUntilChanged()
        .flatMapLatest { babyId ->
            if (babyId == null) flowOf(1) else babyRepo.observeMemberCount(babyId)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 1)

    /** 首页状态：已保存时间线叠加进行中的会话、提示与成员数。 */
    val uiState: StateFlow<HomeUiState> = combine(
        combine(baby, timelinePack, enabledTypes, activeFilter, customTypes) { currentBaby, savedPack, enabled, filter, allCustomTypes ->
            val pack = savedPack?.takeIf { it.babyId == currentBaby?.id }
            // Custom types are filtered again by babyId because customTypes follows the stored
            // baby id directly. That stored id can differ from the baby that resolveBaby actually
            // produced, for example when it fell back to resolveCurrentBaby.
            val babyCustomTypes = allCustomTypes.filter { it.babyId == currentBaby?.id }
            // The ids are kept as strings so they can be compared with the custom-type pref keys
            // in the enabled list.
            val babyCustomTypeIds = babyCustomTypes.map { it.id.toString() }.toSet()
            // Custom-type keys are dropped from the dock when the type is not an active cardable
            // type of this baby. Non-custom keys pass through unchanged.
            val dockTypes = visibleEnabledTypes(currentBaby, enabled).filter {
                !(isCustomRecordTypePrefKey(it) && it !in babyCustomTypeIds)
            }
            // The dock stays empty until this baby's pack has loaded.
            val savedDock = pack?.let {
                buildDockSnapshots(it.decoded, dockTypes, copy = UiCopy.from(getApplication()), customTypes = babyCustomTypes)
            } ?: emptyList()
            // The inputs are grouped into HomeCore, HomeChrome, HomeTimers and a member count
            // because the typed combine overloads accept at most five flows.
            HomeCore(currentBaby, pack, enabled, filter, savedDock)
        },
        combine(_isRefreshing, _refreshToast, _refreshToastAction, _actionToast, _undoDelete) { refreshing, refreshToast, refreshToastAction, actionToast, undoDelete ->
            HomeChrome(refreshing, refreshToast, refreshToastAction, actionToast, undoDelete)
        },
        combine(
            FeedTimer.state, sleepTimer.state, walkTimer.state, CustomTimer.state, feedTick,
        ) { feed, sleep, walk, custom, _ ->
            HomeTimers(feed, sleep, walk, custom)
        },
        combine(
            localeEpoch,
            memberCount,
        ) { _, count -> count },
    ) { core, chrome, timers, members ->
        val feed = timers.feed
        val sleep = timers.sleep
        val walk = timers.walk
        val custom = timers.custom
        val currentBaby = core.baby
        val pack = core.pack
        // While no pack exists, the system default zone is used.
        val zone = pack?.zone ?: ZoneId.systemDefault()
        val enabled = visibleEnabledTypes(currentBaby, core.enabled)
        val filterKeys = visibleFilterKeys(TraceTypes.declared)
        val filter = core.filter.takeIf { it.babyId == currentBaby?.id }
        // The pack's filter values take priority, so the chips always describe the list that is
        // actually shown. The raw filter only fills in while the pack is still loading.
        val filterTypes = pack?.filterTypes ?: filter?.types ?: emptySet()
        val filterCustomTypeIds = pack?.filterCustomTypeIds ?: filter?.customTypeIds ?: emptySet()
        val diaperMode = pack?.diaperMode ?: filter?.diaperMode ?: DiaperFilterMode.ALL
        val epochDay = pack?.epochDay ?: filter?.epochDay
        // Loading form: the timeline is null and there are no sections, but the filter, toasts,
        // undo slot, enabled types and member count still come through.
        if (pack == null) {
            return@combine HomeUiState(
                currentBaby, zone, null, emptyList(), filterTypes, filterCustomTypeIds, diaperMode, epochDay,
                filterKeys, chrome.refreshing, chrome.refreshToast, chrome.refreshToastAction, chrome.actionToast,
                chrome.undoDelete, enabled,
                rhythm = RhythmSource(emptyList(), null, null, null),
                memberCount = members,
            )
        }
        // One timestamp is shared by every snapshot and merge in this frame, so all live durations
        // agree with each other.
        val now = System.currentTimeMillis()
        // A breast session is shown only when three things hold: the timer keeps its session, the
        // session's baby id string matches the current baby, and it has a positive start time. A
        // paused session still counts, reported as not running when no side is active.
        val breast = if (feed.shouldKeepSession() && feed.sessionBabyId == currentBaby?.id?.toString() &&
            feed.sessionStartedAtMs > 0L
        ) {
            // Left and right elapsed seconds are taken from the timer state as of now.
            val (leftSec, rightSec) = FeedTimer.snapshot(feed, now)
            LiveBreastSession(
                feed.sessionStartedAtMs, leftSec, rightSec, feed.runningSide != null,
                when (feed.lastSide) {
                    FeedSide.LEFT -> "left"
                    FeedSide.RIGHT -> "right"
                    null -> null
                },
                feed.sessionTraceId?.let { UUID.fromString(it) },
                feed.note,
            )
        } else null
        val sleepSession = if (sleep.shouldKeepSession() && sleep.sessionBabyId == currentBaby?.id?.toString() &&
            sleep.sessionStartedAtMs > 0L
        ) {
            LiveSleepSession(
                sleep.sessionStartedAtMs, sleepTimer.snapshot(sleep, now), sleep.running,
                sleep.sessionTraceId?.let { UUID.fromString(it) },
            )
        } else null
        val walkSession = if (walk.shouldKeepSession() && walk.sessionBabyId == currentBaby?.id?.toString() &&
            walk.sessionStartedAtMs > 0L
        ) {
            LiveWalkSession(
                walk.sessionStartedAtMs, walkTimer.snapshot(walk, now), walk.running,
                walk.sessionTraceId?.let { UUID.fromString(it) },
            )
        } else null
        // A custom session also needs a non-blank customTypeId, because list filtering matches on
        // that id.
        val customSession = if (custom.shouldKeepSession() && custom.sessionBabyId == currentBaby?.id?.toString() &&
            custom.sessionStartedAtMs > 0L && custom.customTypeId.isNotBlank()
        ) {
            LiveCustomSession(
                custom.customTypeId, custom.name, custom.icon, custom.color, custom.sessionStartedAtMs,
                CustomTimer.snapshot(custom, now), custom.running,
                custom.sessionTraceId?.let { UUID.fromString(it) },
            )
        } else null
        val copy = UiCopy.from(getApplication())
        // Live sessions are merged into the full saved timeline in a fixed order: breast, sleep,
        // walk, custom. Each merge receives the previous merge's result plus one session, which
        // may be null.
        val timeline = mergeLiveCustomSession(
            mergeLiveWalkSession(
                mergeLiveSleepSession(
                    mergeLiveBreastSession(pack.allSaved, breast, now, zone, copy),
                    sleepSession, now, zone, copy,
                ),
                walkSession, now, zone, copy,
            ),
            customSession, now, zone, copy,
        )
        // The day clock overlays only the breast session; the dock below receives all four
        // sessions.
        val clock = mergeLiveBreastClock(pack.clock, breast, now)
        val dock = mergeLiveDockSnapshots(core.savedDock, breast, sleepSession, walkSession, customSession)
        // A live session stays eligible for the list only if its start falls within the pack's
        // epochDay. That epochDay is null when no day is selected.
        val breastInDay = breast?.takeIf { liveSessionMatchesDayFilter(it.startMs, pack.epochDay, zone) }
        val sleepInDay = sleepSession?.takeIf { liveSessionMatchesDayFilter(it.startMs, pack.epochDay, zone) }
        val walkInDay = walkSession?.takeIf { liveSessionMatchesDayFilter(it.startMs, pack.epochDay, zone) }
        val customInDay = customSession?.takeIf { liveSessionMatchesDayFilter(it.startMs, pack.epochDay, zone) }
        val typeFiltered = pack.filterTypes.isNotEmpty() || pack.filterCustomTypeIds.isNotEmpty()
        // Fast path: with no type or day filter, the list is exactly the full merged timeline.
        val sections = if (!typeFiltered && pack.epochDay == null) {
            timeline.sections
        } else {
            // 进行中的会话只在其类型被筛选选中时并入列表
            val listBreast = if (typeFiltered && "breast" !in pack.filterTypes) null else breastInDay
            val listSleep = if (typeFiltered && "sleep" !in pack.filterTypes) null else sleepInDay
            val listWalk = if (typeFiltered && "walk" !in pack.filterTypes) null else walkInDay
            // Custom sessions are matched on their own type id against filterCustomTypeIds, not on
            // a "custom" key. For example, filterTypes {sleep} with no custom ids keeps only the
            // sleep session among the live ones.
            val listCustom = customInDay?.takeIf { !typeFiltered || it.customTypeId in pack.filterCustomTypeIds }
            // This uses the same merge order as the full timeline, but starts from the filtered
            // listSaved instead of allSaved.
            mergeLiveCustomSession(
                mergeLiveWalkSession(
                    mergeLiveSleepSession(
                        mergeLiveBreastSession(pack.listSaved, listBreast, now, zone, copy),
                        listSleep, now, zone, copy,
                    ),
                    listWalk, now, zone, copy,
                ),
                listCustom, now, zone, copy,
            ).sections
        }
        // The rhythm source takes sleep and walk only while they are running, but it passes the
        // breast session even when that session is paused.
        val runningSleep = sleepSession?.takeIf { it.running }
        val runningWalk = walkSession?.takeIf { it.running }
        val rhythm = RhythmSource(
            pack.recent,
            runningSleep?.startMs,
            runningWalk?.startMs,
            breast?.startMs,
            runningSleep?.durationSec,
            runningSleep?.sourceTraceId,
            runningWalk?.sourceTraceId,
            breast?.sourceTraceId,
        )
        // Full state: the merged timeline, the filtered sections, the live clock and dock, the
        // rhythm inputs and the member count.
        HomeUiState(
            currentBaby, zone, timeline, sections, filterTypes, filterCustomTypeIds, diaperMode, epochDay,
            filterKeys, chrome.refreshing, chrome.refreshToast, chrome.refreshToastAction, chrome.actionToast,
            chrome.undoDelete, enabled, clock, dock, rhythm, members,
        )
    }.flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), HomeUiState())

    /**
     * Forces the baby to be resolved again against the repository's current data; pullToRefresh
     * calls it after every sync attempt.
     */
    fun refreshBaby() { babyTick.value++ }

    /** 切换一级类型筛选；再点取消。babyId 跟当前宝宝。 */
    fun toggleFilterType(type: String) {
        // "custom" is the master key and is never a valid first-level filter; custom subtypes are
        // toggled through toggleFilterCustom.
        check(type != "custom") { "不要用 custom 总开关筛选" }
        check(type in visibleFilterKeys(TraceTypes.declared)) { "非法筛选类型: $type" }
        val f = activeFilter.value.takeIf { it.babyId == baby.value?.id }
        // The existing custom subtype ids are passed through unchanged, so toggling a first-level
        // type leaves them alone.
        writeTypeFilter(toggleMember(f?.types ?: emptySet(), type), f?.customTypeIds ?: emptySet())
    }

    /** 切换某个自定义子类型的筛选。 */
    fun toggleFilterCustom(id: String) {
        // Blank ids are rejected, because a blank id could never match any custom session.
        check(id.isNotBlank()) { "自定义筛选缺少类型" }
        val f = activeFilter.value.takeIf { it.babyId == baby.value?.id }
        writeTypeFilter(
            f?.types ?: emptySet(),
            toggleMember(f?.customTypeIds ?: emptySet(), id),
        )
    }

    /** 清除类型筛选（一级 + 自定义子类型）；尿布子筛选 / 日期另写。 */
    fun clearTypeFilter() = writeTypeFilter(emptySet(), emptySet())

    /** 一次写入多选类型；custom 不能作为一级类型传入。 */
    fun setTypeFilter(types: Set<String>, customTypeIds: Set<String>) {
        // These are the same rules timelinePack enforces, checked here first so an invalid set
        // throws at the call site instead.
        types.forEach { type ->
            check(type != "custom" && type in visibleFilterKeys(TraceTypes.declared)) { "非法筛选类型: $types" }
        }
        customTypeIds.forEach { id -> check(id.isNotBlank()) { "自定义筛选缺少类型" } }
        writeTypeFilter(types, customTypeIds)
    }

    /**
     * Every type-filter write is stamped with the id of the baby shown at the time of the call, so
     * the filter only applies while that baby stays current.
     */
    private fun writeTypeFilter(types: Set<String>, customTypeIds: Set<String>) {
        val curBabyId = baby.value?.id
        // A filter written for another baby leaves none of its day or diaper mode behind.
        val base = activeFilter.value.takeIf { it.babyId == curBabyId } ?: ActiveFilter(babyId = curBabyId)
        activeFilter.value = base.withTypeFilter(curBabyId, types, customTypeIds)
    }

    fun setDiaperFilter(mode: DiaperFilterMode) {
        // 只有当前宝宝的筛选里选了 diaper 时才写入尿布子筛选
        val curBabyId = baby.value?.id
        val curFilter = activeFilter.value
        // Nothing is written when the filter belongs to another baby or diaper is not a selected
        // type. For example, calling this with diaper unselected leaves diaperMode unchanged.
        if (curFilter.babyId != curBabyId || "diaper" !in curFilter.types) return
        activeFilter.value = curFilter.copy(diaperMode = mode)
    }

    /** 日期单选（epoch day / null=全部）。babyId 跟当前宝宝。 */
    fun setDayFilter(epochDay: Long?) {
        val cur = activeFilter.value
        val curBabyId = baby.value?.id
        // copy keeps the stored types, custom ids and diaper mode of the current baby's filter;
        // a filter written for another baby is replaced by a fresh one holding only the day.
        activeFilter.value = if (cur.babyId == curBabyId) cur.copy(epochDay = epochDay)
            else ActiveFilter(babyId = curBabyId, epochDay = epochDay)
    }

    /**
     * 下拉刷新：未登录或会话过期时只给引导提示；否则同步，并按真实结果给出提示。
     */
    fun pullToRefresh() {
        // A pull is ignored while a sync is already running.
        if (_isRefreshing.value) return
        viewModelScope.launch {
            // All messages in this refresh come from the app-language resources captured once
            // here, so they share one language.
            val refreshLanguage = forAppLanguage(getApplication())
            // The plan depends only on the current session status and the stored expiry notice.
            when (pullRefreshPlan(
                AuthRepository().sessionStatus.value,
                SessionExpiryNotice.isExpired(getApplication()),
            )) {
                PullRefreshPlan.LocalOnly -> {
                    // Each path waits 320 ms before showing its toast.
                    delay(320)
                    // Signed out: no sync happens, and the toast offers the membership action.
                    showRefreshToast(refreshLanguage.getString(R.string.home_refresh_signed_out), RefreshToastAction.Membership)
                    return@launch
                }
                PullRefreshPlan.SessionExpired -> {
                    delay(320)
                    // Session expired: no sync happens, and the toast offers the login action.
                    showRefreshToast(refreshLanguage.getString(R.string.sync_error_auth), RefreshToastAction.Login)
                    return@launch
                }
                PullRefreshPlan.Sync -> Unit
            }

            // The refreshing flag is raised only for a real sync attempt.
            _isRefreshing.value = true
            var offerMembership = false
            val msg = try {
                // A false result uses syncEngine.lastError as the message when it is set, and
                // falls back to the generic retry text otherwise.
                val ok = syncEngine.syncNow()
                // The baby is re-resolved after every completed sync, successful or not.
                refreshBaby()
                if (!ok) {
                    syncEngine.lastError.value
                        ?: refreshLanguage.getString(R.string.copy_sync_failed_try_again_later)
                } else {
                    val currentUserId = AuthRepository().currentUserIdOrNull()
                    // Without a signed-in user id, a successful sync is reported as plain success
                    // with no membership check.
                    val serverOutcome = if (currentUserId.isNullOrBlank()) {
                        PullRefreshSyncOutcome.Synced
                    } else {
                        val app = getApplication<Application>()
                        // Repository lookups run on the IO dispatcher.
                        val currentBaby = withContext(Dispatchers.IO) {
                            babyRepo.resolveCurrentBaby()
                        }
                        // Having no current baby counts as not owned.
                        val currentBabyIsOwner = if (currentBaby == null) false else withContext(Dispatchers.IO) {
                            babyRepo.isOwner(currentBaby.id)
                        }
                        val isPaidMember = MembershipStore.isMember(app, currentUserId)
                        val perkBabyIds = MembershipStore.perkBabyIds(app, currentUserId)
                        // Combines paid membership, the current baby id, ownership and the perk
                        // baby ids to decide whether to show the membership message instead of the
                        // usual success text.
                        pullRefreshSyncOutcome(
                            isPaidMember,
                            currentBaby?.id?.toString(),
                            currentBabyIsOwner,
                            perkBabyIds,
                        )
                    }
                    // Only this outcome attaches the membership action to the toast.
                    if (serverOutcome == PullRefreshSyncOutcome.LocalBabyNeedsMembership) {
                        offerMembership = true
                        refreshLanguage.getString(R.string.home_refresh_local_member)
                    } else {
                        refreshLanguage.getString(R.string.copy_synced_latest_data)
                    }
                }
            } catch (e: Exception) {
                // Any exception from the sync or the membership checks is logged and shown as the
                // generic failure text.
                AppLog.e("Home", "下拉同步失败", e)
                refreshLanguage.getString(R.string.sync_error_failed)
            } finally {
                // finally lowers the refreshing flag on every path, including the failure path.
                _isRefreshing.value = false
            }
            delay(320)
            showRefreshToast(msg, if (offerMembership) RefreshToastAction.Membership else RefreshToastAction.None)
        }
    }

    /**
     * Replaces the current refresh toast. The old timer is cancelled first so it cannot clear the
     * new message early.
     */
    private fun showRefreshToast(message: String, action: RefreshToastAction = RefreshToastAction.None) {
        toastJob?.cancel()
        _refreshToastAction.value = action
        _refreshToast.value = message
        toastJob = viewModelScope.launch {
            // Plain toasts last 2 s; toasts with an action button last 3.5 s.
            delay(if (action == RefreshToastAction.None) 2000L else 3500L)
            _refreshToast.value = null
            // The action is reset together with the text so a stale button never outlives its
            // message.
            _refreshToastAction.value = RefreshToastAction.None
        }
    }

    /**
     * Cancelling the timer means it cannot fire later and clear a toast shown after this one.
     */
    fun dismissRefreshToast() {
        toastJob?.cancel(); _refreshToast.value = null; _refreshToastAction.value = RefreshToastAction.None
    }

    /** 统一时间线动作：进行中虚卡放弃会话；疫苗撤销接种；其余本地删除 + 撤销。 */
    fun confirmTimelineAction(entry: TimelineEntry) {
        if (entry.inProgress) {
            // Only cards that allow a swipe may be abandoned; any other in-progress card throws.
            check(entry.allowsSwipeDelete()) { "进行中虚卡不能放弃" }
            // Abandoning a card resets that timer's session, with no trash entry and no undo.
            when (entry.typeKey) {
                "breast" -> resetSession(getApplication(), "breast")
                "walk"   -> resetSession(getApplication(), "walk")
                "sleep"  -> resetSession(getApplication(), "sleep")
                "custom" -> resetSession(getApplication(), "custom")
            }
            // This runs after the when block and rejects any in-progress type other than the four
            // handled there.
            check(entry.typeKey in setOf("breast", "walk", "sleep", "custom")) { "未知进行中类型: ${entry.typeKey}" }
            return
        }
        // Vaccine cards are revoked through their plan row instead of being trashed, so they get
        // no undo.
        if (entry.typeKey == "vaccine") {
            viewModelScope.launch {
                try {
                    // A vaccine trace without a plan row fails here and ends in the failure toast.
                    val plan = vaccineRepo.getByTraceId(entry.id) ?: error("疫苗接种记录没有对应计划行")
                    vaccineRepo.revoke(plan.id)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    AppLog.e("Home", "时间线操作失败", e)
                    showActionToast(getApplication<Application>().getString(R.string.copy_couldn_t_complete_that))
                }
            }
            return
        }
        // Every other entry is trashed with an undo offer.
        deleteTimelineEntry(entry)
    }

    /** 移入回收站并提供撤销。 */
    private fun deleteTimelineEntry(entry: TimelineEntry) {
        // Precondition: callers have already routed in-progress and vaccine entries elsewhere.
        check(!entry.inProgress && entry.typeKey != "vaccine") { "进行中和疫苗不走直接删除" }
        viewModelScope.launch {
            try {
                // The trace is read first so trash can be given its current updatedAt.
                val trace = traceRepo.getTrace(entry.id) ?: error("记录不存在或已被删除")
                traceRepo.trash(entry.id, trace.updatedAt)
                // Only bottle and diaper records have widgets to refresh.
                when (entry.typeKey) {
                    "bottle" -> WidgetRefresh.bottle(getApplication())
                    "diaper" -> WidgetRefresh.diaper(getApplication())
                }
                // The trashed row is read back so undo carries its post-trash updatedAt rather
                // than the pre-delete value.
                val trashed = traceRepo.getTrashed(entry.id)
                val lang = forAppLanguage(getApplication())
                showUndoToast(lang.getString(R.string.home_deleted_toast), UndoDelete(trashed.id, trashed.updatedAt))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The message comes from parentError, which is given the generic "couldn't
                // complete" text as its fallback.
                showActionToast(parentError("Home", "时间线操作失败", e, getApplication<Application>().getString(R.string.copy_couldn_t_complete_that)))
            }
        }
    }

    fun undoDelete() {
        // Taking the undo and clearing it at once makes a second tap a no-op.
        val undo = _undoDelete.value ?: return
        _undoDelete.value = null
        // The undo toast disappears immediately instead of waiting for its timer to expire.
        actionToastJob?.cancel()
        _actionToast.value = null
        viewModelScope.launch {
            try {
                // Restoring uses the updatedAt that was captured when the record was trashed.
                traceRepo.restore(undo.id, undo.updatedAt)
                // 恢复后刷新对应类型的小组件
                val trace = traceRepo.getTrace(undo.id)
                // If the restored trace cannot be read back, no widget is refreshed.
                when (trace?.type) {
                    "bottle" -> WidgetRefresh.bottle(getApplication())
                    "diaper" -> WidgetRefresh.diaper(getApplication())
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLog.e("Home", "撤销删除失败", e)
                // A failed undo is reported through a plain action toast, which also leaves the
                // undo slot empty.
                showActionToast(getApplication<Application>().getString(R.string.copy_couldn_t_undo))
            }
        }
    }

    /** 为在别处完成的删除提供撤销提示。 */
    fun offerUndoDelete(id: UUID, updatedAt: Long) {
        // Deletions completed on other screens get the same undo toast and the same four-second
        // window.
        showUndoToast(forAppLanguage(getApplication()).getString(R.string.home_deleted_toast), UndoDelete(id, updatedAt))
    }

    /**
     * A plain message replaces any pending undo, so the undo button never stays attached to an
     * unrelated message.
     */
    private fun showActionToast(message: String) {
        actionToastJob?.cancel()
        _undoDelete.value = null
        _actionToast.value = message
        actionToastJob = viewModelScope.launch {
            // Action toasts are shown for 2 s.
            delay(2000)
            _actionToast.value = null
        }
    }

    private fun showUndoToast(message: String, undo: UndoDelete) {
        actionToastJob?.cancel()
        _undoDelete.value = undo
        _actionToast.value = message
        actionToastJob = viewModelScope.launch {
            delay(4000) // 撤销窗口
            _actionToast.value = null
            // Undo is cleared only if the slot still holds the entry this toast offered.
            if (_undoDelete.value == undo) _undoDelete.value = null
        }
    }

    /** 传入 id 直取，取不到或 id 为 null 时解析当前宝宝；出错时结果标记为失败。 */
    internal suspend fun resolveBaby(id: String?): BabyResolve {
        // The result feeds the baby flow's runningFold. A stale result keeps the previously shown
        // baby, so a failed lookup does not blank the screen, while a successful null lookup does
        // clear it.
        return try {
            val r = if (id == null) babyRepo.resolveCurrentBaby()
                    else babyRepo.getBabyById(UUID.fromString(id)) ?: babyRepo.resolveCurrentBaby()
            BabyResolve(r, false)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Stale with no baby: the runningFold keeps the previous value in place of this one.
            BabyResolve(null, true)
        }
    }
}
