/*
 * Builds the home timeline screen. It collects the view model's UI state and the current baby's
 * active custom record types, then passes them to HomeContent with a HomeActions bundle of
 * callbacks. Effects take one-shot inputs from the caller (an undo-delete offer, a day to scroll
 * to, a freshly written record, an entrance epoch) and report back through the matching consumed
 * callback, so each acts only once. Local flags show the type filter sheet, the day calendar and a
 * destructive confirmation dialog. A lifecycle-aware clock that ticks each minute feeds the
 * summary card and the calendar's upper bound.
 */
package com.cyvador.bubbook.ui.home

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.custom.CustomRecordRepository
import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity
import com.cyvador.bubbook.ui.auth.rememberSignedIn
import com.cyvador.bubbook.ui.babies.parseBabyBirthdayDate
import com.cyvador.bubbook.ui.components.AppCalendarPickerSheet
import com.cyvador.bubbook.ui.components.AppConfirmDialog
import com.cyvador.bubbook.ui.soothe.SootheHomeBar
import com.cyvador.bubbook.ui.theme.LocalReducedMotion
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.delay

const val KEY_HOME_FRESH_TRACE = "home_fresh_trace"
const val KEY_HOME_FRESH_TYPE = "home_fresh_type"

/**
 * 首页 — 顶部卡片 + 按天分组的时间线。
 */
@Composable
fun HomeScreen(
    updateBanner: (@Composable () -> Unit)? = null,
    joinRequestBanner: (@Composable () -> Unit)? = null,
    onOpenRecord: (String) -> Unit,
    onOpenRecordWithTrace: (String, UUID) -> Unit,
    onOpenBabies: () -> Unit,
    onOpenBabyEdit: () -> Unit,
    onOpenJoinBaby: () -> Unit,
    onOpenSettings: () -> Unit = {},
    onOpenAuth: () -> Unit = {},
    onOpenMembership: () -> Unit = {},
    onOpenChecklist: () -> Unit = {},
    /** 需要滚动到的日（epochDay），负数表示无。 */
    scrollToDay: Long = -1L,
    onScrollConsumed: () -> Unit = {},
    /** 非空时提供一次撤销删除。 */
    undoDeleteId: String = "",
    undoDeleteAt: Long = 0L,
    onUndoDeleteConsumed: () -> Unit = {},
    /** 时间线入场动画的序号，大于 0 且未消费过时播放一次。 */
    screenEntranceToken: Int = 0,
    onScreenEntranceConsumed: () -> Unit = {},
    onFreshFlightConsumed: () -> Unit = {},
    /** 刚写入的记录 id / 类型，非空即短暂高亮。 */
    freshTraceId: String = "",
    freshTypeKey: String = "",
    viewModel: HomeViewModel = viewModel(),
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Keyed on both id and timestamp, so the same id offered again with a new time fires again.
    // Both values must be set, and UUID.fromString throws if the id is not a valid UUID string.
    LaunchedEffect(undoDeleteId, undoDeleteAt) {
        if (undoDeleteId.isNotEmpty() && undoDeleteAt != 0L) {
            viewModel.offerUndoDelete(UUID.fromString(undoDeleteId), undoDeleteAt)
            onUndoDeleteConsumed()
        }
    }
    val sections = state.sections
    val ctx = LocalContext.current
    val signedIn = rememberSignedIn()

    // null=尚未解析（宝宝刚切换/刚进来）；非 null=已收敛（含确为空）。
    val babyIdForTypes = state.baby?.id
    // The producer restarts whenever the baby id or context changes. Resetting to null first marks
    // the list as unresolved, so the cleanup effect below never prunes filters against the
    // previous baby's types. The collect call keeps updating the value until the keys change.
    val customFilterTypes by produceState<List<CustomRecordTypeEntity>?>(null, babyIdForTypes, ctx) {
        value = null
        val repository = CustomRecordRepository(ctx)
        if (babyIdForTypes == null) {
            value = emptyList()
        } else {
            repository.observeActiveByBaby(babyIdForTypes).collect { value = it }
        }
    }
    // 类型筛选清理失效 ID：自定义 type 归档/删除后，清掉 state.filterCustomTypeIds 里
    // 已不在 active 集合中的项。customFilterTypes 未解析（null）时不动。
    LaunchedEffect(customFilterTypes, state.filterCustomTypeIds) {
        // Example: the filter holds {a, b} and the active types are {a}, so kept is {a} and
        // setTypeFilter keeps the built-in filterTypes but drops b.
        val active = customFilterTypes ?: return@LaunchedEffect
        val filterCustomTypeIds = state.filterCustomTypeIds
        if (filterCustomTypeIds.isEmpty()) return@LaunchedEffect
        val activeIds = active.map { it.id.toString() }.toSet()
        val kept = filterCustomTypeIds.filter { it in activeIds }.toSet()
        // The inequality check stops a loop: setTypeFilter changes state.filterCustomTypeIds,
        // which restarts this effect, and once the set already matches nothing is written.
        if (kept != filterCustomTypeIds) {
            viewModel.setTypeFilter(state.filterTypes, kept)
        }
    }

    // 首页 resume 时重读一次宝宝资料。
    val lifecycleOwner = LocalLifecycleOwner.current
    // Adding the observer while the owner is already resumed still delivers ON_RESUME, so the baby
    // is also re-read on first entry. Removing the observer on dispose, or when the owner changes,
    // stops stale refreshes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.refreshBaby()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // 时间线入场动画：每个 entranceEpoch 只播放一次，减弱动画时不播放。
    val reducedMotion = LocalReducedMotion.current
    // Saveable, so a consumed epoch survives recreation and the animation does not replay after a
    // configuration change.
    var consumedEntrance by rememberSaveable { mutableIntStateOf(-1) }
    var entranceHolding by remember { mutableStateOf(false) }
    // Already true on the first composition, before the effect runs, so the first frame renders in
    // entrance mode. Example: epoch 3 with consumed -1 is pending; after the effect records 3,
    // holding keeps the animation active for 1300 ms.
    val entrancePending = !reducedMotion && screenEntranceToken > 0 && screenEntranceToken != consumedEntrance
    LaunchedEffect(screenEntranceToken, reducedMotion) {
        if (!entrancePending) return@LaunchedEffect
        entranceHolding = true
        consumedEntrance = screenEntranceToken
        delay(1300L)
        entranceHolding = false
    }
    // OR-ing both flags leaves no frame between pending turning false and holding turning true.
    val entranceActive = entrancePending || entranceHolding

    // 宝宝切换时通知（首次进入不算切换）。
    var lastBabySeen by rememberSaveable { mutableStateOf<String?>(null) }
    // A null baby returns early without clearing lastBabySeen, so a switch from A to no baby and
    // then to B still counts as a switch. Because the value is saveable, recreation is not
    // reported as one.
    LaunchedEffect(state.baby?.id) {
        val bid = state.baby?.id?.toString() ?: return@LaunchedEffect
        val prev = lastBabySeen
        lastBabySeen = bid
        if (prev != null && prev != bid) {
            onScreenEntranceConsumed()
        }
    }
    // 刚写入的记录：先接住再通知消费，高亮保留一段时间后清除。
    var heldTraceId by remember { mutableStateOf("") }
    var heldTypeKey by remember { mutableStateOf("") }
    // The id is copied into local state and then consumed at once, so the caller can clear its
    // value while the highlight stays on screen.
    LaunchedEffect(freshTraceId, freshTypeKey) {
        if (freshTraceId.isEmpty()) return@LaunchedEffect
        heldTraceId = freshTraceId
        heldTypeKey = freshTypeKey
        onFreshFlightConsumed()
    }
    // Restarting on each new held id means the highlight lasts 2100 ms from the latest fresh
    // record. The id check clears only the entry this run started with.
    LaunchedEffect(heldTraceId) {
        val id = heldTraceId
        if (id.isEmpty()) return@LaunchedEffect
        delay(2100L)
        if (heldTraceId == id) { heldTraceId = ""; heldTypeKey = "" }
    }
    val listState = rememberLazyListState()
    // 日视图浮层：类型筛选（底部抽屉）+ 按天跳转日历。
    var showFilter by remember { mutableStateOf(false) }
    var showDayPicker by remember { mutableStateOf(false) }
    // 进行中/疫苗条目的确认弹窗。
    var pendingTimelineEntry by remember { mutableStateOf<TimelineEntry?>(null) }

    // Refreshed about once a minute while STARTED. It decides "today" for the summary and the
    // calendar.
    val now = rememberSummaryClock(true)
    val zone = state.zone
    // 一次性首页提示：已看过的提示 key。
    var seenTips by remember { mutableStateOf(seenHomeTips(ctx)) }
    val filterActive = state.filterTypes.isNotEmpty() ||
            state.filterCustomTypeIds.isNotEmpty() || state.filterEpochDay != null
    val tip = if (state.baby != null) nextHomeTip(seenTips, state.sections.isNotEmpty(), filterActive) else null
    val hasBaby = state.baby != null
    // 列表顶部在日分组之前的条目数（有宝宝时多一个摘要卡）。
    val headerItemCount = if (hasBaby) 2 else 1
    // Waits until the timeline exists, and sections is a key, so the effect runs again once data
    // loads. The request is consumed even when no header matches the day, so a missing day is not
    // retried. With a baby, two header items come before the day groups.
    LaunchedEffect(scrollToDay, state.timeline, sections, reducedMotion, headerItemCount) {
        if (scrollToDay < 0L) return@LaunchedEffect
        if (state.timeline == null) return@LaunchedEffect
        val target = dayHeaderIndex(sections, scrollToDay, headerItemCount)
        if (target != null) {
            if (reducedMotion) listState.scrollToItem(target) else listState.animateScrollToItem(target)
        }
        onScrollConsumed()
    }

    if (showFilter) {
        TimelineFilterSheet(
            selectedTypes = state.filterTypes,
            selectedCustomTypeIds = state.filterCustomTypeIds,
            diaperMode = state.filterDiaperMode,
            landedKeys = state.filterKeys,
            customTypes = customFilterTypes ?: emptyList(),
            onDismiss = { showFilter = false },
            onToggleType = { key -> viewModel.toggleFilterType(key) },
            onToggleCustom = { id -> viewModel.toggleFilterCustom(id) },
            onDiaperModeChange = { mode -> viewModel.setDiaperFilter(mode) },
            onClear = { viewModel.clearTypeFilter() },
        )
    }
    if (showDayPicker) {
        // 日历上限 = 今日
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        // 日历下限 = 宝宝生日；无生日时退到首条数据，再无则为今日。
        val birthdayDate = state.baby?.birthday?.let { parseBabyBirthdayDate(it) }
        // The lower bound is clamped to today, so a birthday in the future or data dated later
        // than today can never put minDate after maxDate.
        val minDate = (birthdayDate ?: state.timeline?.sections?.minOfOrNull { LocalDate.ofEpochDay(it.epochDay) }
        ?: today).let { if (it.isAfter(today)) today else it }
        // LocalDate.toString gives an ISO date, which is the format LocalDate.parse expects in
        // onSelectDate.
        val todayKey = today.toString()
        val pickerTitle = stringResource(R.string.home_day_title)
        val pickerConfirm = stringResource(R.string.home_day_confirm)
        // 哪些天有记录 → 日历点状标
        val daysWithData = (state.timeline?.sections ?: emptyList())
            .mapTo(HashSet()) { LocalDate.ofEpochDay(it.epochDay) }
        // The calendar opens on today rather than on any active day filter; choosing a date
        // replaces the day filter with that day's epochDay.
        AppCalendarPickerSheet(
            initial = todayKey,
            minDate = minDate,
            maxDate = today,
            onDismiss = { showDayPicker = false },
            onConfirm = { ymd ->
                showDayPicker = false
                viewModel.setDayFilter(LocalDate.parse(ymd).toEpochDay())
            },
            true,
            title = pickerTitle,
            confirmText = pickerConfirm,
            marked = daysWithData,
        )
    }

    // Present only with a baby, which matches the extra header item counted in headerItemCount.
    val summaryCard: (@Composable () -> Unit)? = if (hasBaby) {
        { HomeScreenChecklistCard(now, zone, onOpenChecklist) }
    } else {
        null
    }
    // Dismissing persists the tip through markHomeTipSeen and adds its key locally, so nextHomeTip
    // picks the following tip on recomposition.
    val tipBar: (@Composable () -> Unit)? = tip?.let { current ->
        {
            HomeTipBar(current) {
                markHomeTipSeen(ctx, current)
                seenTips = seenTips + current.key
            }
        }
    }
    // Arguments are positional, so their order must match HomeActions' parameters: moving a lambda
    // silently binds it to a different action.
    val actions = HomeActions(
        onOpenBabies,
        onOpenBabyEdit,
        onOpenJoinBaby,
        onOpenSettings,
        { showFilter = true },
        { showDayPicker = true },
        { viewModel.clearTypeFilter() },
        { viewModel.setDayFilter(null) },
        onOpenRecord,
        onOpenRecordWithTrace,
        { entry ->
            // 普通记录直接处理；进行中或疫苗记录先弹确认。
            if (!entry.inProgress && entry.typeKey != "vaccine") {
                // Only finished, non-vaccine entries get here, and they skip the dialog.
                viewModel.confirmTimelineAction(entry)
            } else {
                pendingTimelineEntry = entry
            }
        },
        { viewModel.undoDelete() },
        { viewModel.pullToRefresh() },
        {
            // The refresh toast is dismissed before navigating, so it is gone on return.
            viewModel.dismissRefreshToast()
            onOpenAuth()
        },
        {
            viewModel.dismissRefreshToast()
            onOpenMembership()
        },
    )
    HomeContent(
        state,
        now,
        updateBanner,
        joinRequestBanner,
        listState,
        customFilterTypes ?: emptyList(),
        { SootheHomeBar { onOpenRecord("sleep") } },
        summaryCard,
        tipBar,
        entranceActive,
        heldTraceId,
        heldTypeKey,
        signedIn,
        actions,
    )

    // The entry is read once into a local, so the dialog's lambdas keep it after
    // pendingTimelineEntry is cleared.
    if (pendingTimelineEntry != null) {
        val entry = pendingTimelineEntry!!
        if (entry.inProgress || entry.typeKey == "vaccine") {
            val isVaccine = entry.typeKey == "vaccine"
            AppConfirmDialog(
                title = stringResource(if (isVaccine) R.string.vaccine_revoke else R.string.home_abandon_live_title),
                message = stringResource(if (isVaccine) R.string.home_confirm_revoke_body else R.string.home_abandon_live_body),
                confirmText = stringResource(if (isVaccine) R.string.vaccine_revoke_action else R.string.home_abandon_live_action),
                confirmIsDanger = true,
                onConfirm = { pendingTimelineEntry = null; viewModel.confirmTimelineAction(entry) },
                onDismiss = { pendingTimelineEntry = null },
            )
        } else {
            // Unreachable from the timeline action, which sets pendingTimelineEntry only for
            // in-progress or vaccine entries.
            throw IllegalStateException("普通记录删除不弹确认")
        }
    }
}

/** 摘要用的当前时间；页面处于 STARTED 时持续更新。 */
@Composable
private fun rememberSummaryClock(enabled: Boolean): Long {
    // Seeded with the current time so the first frame has a value before the effect runs.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(enabled, lifecycleOwner) {
        // Refreshed immediately on each restart, even when disabled, so the value is never older
        // than the last restart.
        now = System.currentTimeMillis()
        if (!enabled) return@LaunchedEffect
        // The loop is cancelled when the lifecycle drops below STARTED and starts again on return,
        // updating now at once, so a backgrounded screen does no work. Ticks are 60 s apart and
        // not aligned to minute boundaries.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                now = System.currentTimeMillis()
                delay(60_000L)
            }
        }
    }
    return now
}
