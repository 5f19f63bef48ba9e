/*
 * Stores each widget's Glance state in a Preferences store: a tick timestamp that forces redraws,
 * pending log entries, success confirmations, stock warnings, and the bottle snapshot and draft.
 * Keys for each log type come from LogKeys(type). Writers go through updateAppWidgetState, and
 * most of them stamp the tick so the widget recomposes. Readers rebuild typed states and return
 * null when a required key is missing. Writing a confirmation, a bottle draft or a stock warning
 * clears that type's pending entry, and writing a pending entry or a confirmation clears its
 * warning. Composable helpers derive a "now" that advances at minute boundaries or at expiry
 * deadlines.
 */
package com.cyvador.bubbook.ui.widgets

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.currentState
import androidx.glance.state.PreferencesGlanceStateDefinition
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

const val WIDGET_TICK_MS = 1_000L

/**
 * These are the only two sizes singleWidgetWide accepts; any other size passed to it throws.
 */
internal val singleWidgetSizes: Set<DpSize> = setOf(DpSize(110.dp, 110.dp), DpSize(250.dp, 110.dp))
private val WidgetTickKey = longPreferencesKey("widget_tick")

/**
 * Exposes the private key so other code reads and writes the same tick entry.
 */
val widgetTickKey: Preferences.Key<Long> get() = WidgetTickKey

val comboFeedOverrideKey: Preferences.Key<String> = stringPreferencesKey("combo_feed_override")

/** 读取当前 Glance 状态中的 tick；无值时为 0。 */
@Composable
fun glanceTick(): Long = currentState<Preferences>()[WidgetTickKey] ?: 0L

/** 返回当前时间毫秒：运行中每到下一个整分边界刷新一次；同时订阅 tick 以便随状态重组。 */
@Composable
fun glanceMinuteNow(running: Boolean, baseElapsedSec: Int, runningSinceMs: Long): Long {
    // The value is discarded, but reading it subscribes this composable to the state, so a
    // bumpWidgetTick write recomposes it.
    glanceTick()
    // Keyed on all three inputs, so a start, pause or new base replaces the flow and its delay
    // loop instead of keeping the old schedule.
    val minuteFlow = remember(running, baseElapsedSec, runningSinceMs) {
        widgetMinuteNowMs(running, baseElapsedSec, runningSinceMs)
    }
    // Until the flow emits, the current clock is the initial value.
    val now by minuteFlow.collectAsState(System.currentTimeMillis())
    return now
}

/** 先发出当前时间；运行中则每到下一个整分边界再发出一次。 */
fun widgetMinuteNowMs(running: Boolean, baseElapsedSec: Int, runningSinceMs: Long): Flow<Long> = flow {
    emit(System.currentTimeMillis())
    if (running) {
        while (true) {
            // The wait is recomputed from the live clock on every pass, so each delay starts from
            // the actual wake-up time.
            delay(msUntilNextWidgetMinute(baseElapsedSec, runningSinceMs, System.currentTimeMillis()))
            emit(System.currentTimeMillis())
        }
    }
}

/** 运行中保持刷新；停止后只补发一次；稳定空闲不刷新。 */
internal fun widgetClockStep(
    running: Boolean,
    wasRunning: Boolean,
    started: Boolean,
    publishedPause: Boolean,
): WidgetClockStep = when {
    running -> WidgetClockStep.KeepAlive
    // Stopped without having been running: Idle if never started or the pause was already
    // published, otherwise PublishOnce. Example: running=false, wasRunning=true, started=true
    // gives PublishOnce.
    !wasRunning && (!started || publishedPause) -> WidgetClockStep.Idle
    else -> WidgetClockStep.PublishOnce
}

internal fun WidgetClockCursor.advance(running: Boolean, started: Boolean): Pair<WidgetClockStep, WidgetClockCursor> {
    val step = widgetClockStep(running, wasRunning, started, publishedPause)
    // The new cursor gets running and (!running && started). After the PublishOnce for a stop, the
    // next call with the same inputs therefore reads wasRunning=false and publishedPause=true and
    // returns Idle.
    return step to WidgetClockCursor(running, !running && started)
}

/** 单项小组件只有两档宽度：110dp 为窄，250dp 为宽，其他宽度视为错误。 */
fun singleWidgetWide(width: Dp): Boolean = when (width) {
    // For example, 110.dp gives false and 250.dp gives true, while 180.dp throws
    // IllegalStateException.
    110.dp -> false
    250.dp -> true
    else -> error("未知单项小组件宽度：$width")
}

/** 在每个到期时间点触发重组，返回不早于当前时间的毫秒值。 */
@Composable
fun widgetTransientNow(vararg expiries: Long?): Long {
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Nulls and duplicates are dropped and the deadlines are sorted, so one loop can wait for them
    // in order.
    val deadlines = expiries.filterNotNull().distinct().sorted()
    // Relaunches whenever the deadline list changes. Deadlines already passed skip the delay and
    // update now at once.
    LaunchedEffect(deadlines) {
        deadlines.forEach { deadline ->
            val wait = deadline - System.currentTimeMillis()
            if (wait > 0) delay(wait)
            now.longValue = System.currentTimeMillis()
        }
    }
    // Recompositions between deadlines can leave the stored value stale, so the live clock sets
    // the floor.
    return maxOf(now.longValue, System.currentTimeMillis())
}

/**
 * Every field except ml is required. A partly written entry reads as null, meaning no pending
 * entry.
 */
internal fun readWidgetPending(prefs: Preferences, type: String): WidgetPendingState? {
    val keys = LogKeys(type)
    return WidgetPendingState(
        babyId = prefs[keys.pendingBaby] ?: return null,
        base = prefs[keys.pendingBase] ?: return null,
        type = prefs[keys.pendingType] ?: return null,
        ml = prefs[keys.pendingMl],
        untilMs = prefs[keys.pendingUntil] ?: return null,
        id = prefs[keys.pendingId] ?: return null,
    )
}

/**
 * Removes all six keys for the type, ml included, so nothing from an old entry leaks into the next
 * one.
 */
internal fun MutablePreferences.clearPending(type: String) {
    val keys = LogKeys(type)
    remove(keys.pendingId)
    remove(keys.pendingBaby)
    remove(keys.pendingBase)
    remove(keys.pendingType)
    remove(keys.pendingMl)
    remove(keys.pendingUntil)
}

internal suspend fun writeWidgetPending(context: Context, id: GlanceId, type: String, pending: WidgetPendingState) {
    val keys = LogKeys(type)
    updateAppWidgetState(context, id) { prefs ->
        prefs[keys.pendingId] = pending.id
        prefs[keys.pendingBaby] = pending.babyId
        prefs[keys.pendingBase] = pending.base
        prefs[keys.pendingType] = pending.type
        val ml = pending.ml
        if (ml != null) prefs[keys.pendingMl] = ml else prefs.remove(keys.pendingMl)
        prefs[keys.pendingUntil] = pending.untilMs
        // A new pending entry also drops this type's stock warning.
        prefs.remove(keys.warn)
    }
}

/**
 * Writing the current time changes the tick value, which glanceTick readers observe and recompose
 * on.
 */
suspend fun bumpWidgetTick(context: Context, glanceId: GlanceId) {
    updateAppWidgetState(context, glanceId) { prefs ->
        prefs[WidgetTickKey] = System.currentTimeMillis()
    }
}

@Composable
internal fun discardInvalidWidgetPending(
    context: Context,
    id: GlanceId,
    kind: String,
    state: WidgetPendingState?,
    babyId: String?,
    base: String,
    ready: Boolean,
) {
    LaunchedEffect(state, babyId, base, ready) {
        // Does nothing until the caller reports ready, so validity is not judged on incomplete
        // inputs.
        if (!ready || state == null) return@LaunchedEffect
        if (!state.isActive(System.currentTimeMillis(), babyId, base)) {
            // Inside the update the entry is re-read and matched by id, so a newer pending entry
            // written meanwhile is not wiped.
            updateAppWidgetState(context, id) { prefs ->
                if (readWidgetPending(prefs, kind)?.id == state.id) prefs.clearPending(kind)
            }
        }
    }
}

/**
 * Only the bottle and diaper types are checked. An entry expires when nowMs equals or passes
 * untilMs.
 */
internal suspend fun clearExpiredWidgetPending(context: Context, id: GlanceId, nowMs: Long) {
    updateAppWidgetState(context, id) { prefs ->
        listOf("bottle", "diaper").forEach { type ->
            if (readWidgetPending(prefs, type)?.let { nowMs >= it.untilMs } == true) prefs.clearPending(type)
        }
    }
}

// 瓶奶快照与草稿的状态键。
private val BottleSub = stringPreferencesKey("bottle_sub")
private val BottleAmount = stringPreferencesKey("bottle_amount")
private val BottleHint = stringPreferencesKey("bottle_hint")
private val BottleBlocked = stringPreferencesKey("bottle_blocked")
private val BottleDraftMlKey = intPreferencesKey("bottle_draft_ml")
private val BottleDraftSigKey = stringPreferencesKey("bottle_draft_sig")

/**
 * Only the snapshot keys are removed; the draft keys stay.
 */
suspend fun clearBottleSnap(context: Context, glanceId: GlanceId) {
    updateAppWidgetState(context, glanceId) { prefs ->
        prefs.remove(BottleSub)
        prefs.remove(BottleAmount)
        prefs.remove(BottleHint)
        prefs.remove(BottleBlocked)
    }
}

/** live 未被阻止且有快照时使用快照，并保留 live 的登录状态与宝宝标识；否则返回 live。 */
internal fun pickBottleModel(live: BottleModel, snap: BottleModel?): BottleModel = when {
    // A blocked live model always wins; the snapshot is used only when live is unblocked.
    live.blocked != null -> live
    snap == null -> live
    else -> snap.copy(signedIn = live.signedIn, babyId = live.babyId)
}

/**
 * Either field may be null when no draft has been saved.
 */
internal fun readBottleDraft(prefs: Preferences): WidgetBottleDraft =
    WidgetBottleDraft(
        ml = prefs[BottleDraftMlKey],
        baseSignature = prefs[BottleDraftSigKey],
    )

/**
 * Saving a draft drops the bottle warning and pending entry and stamps the tick so the widget
 * redraws.
 */
internal suspend fun writeBottleDraft(context: Context, glanceId: GlanceId, ml: Int, baseSignature: String) {
    updateAppWidgetState(context, glanceId) { prefs ->
        prefs[BottleDraftMlKey] = ml
        prefs[BottleDraftSigKey] = baseSignature
        prefs.remove(LogKeys("bottle").warn)
        prefs.clearPending("bottle")
        prefs[WidgetTickKey] = System.currentTimeMillis()
    }
}

/** 读取成功确认状态；必需字段缺失时返回 null。 */
internal fun readWidgetConfirm(prefs: Preferences, type: String): WidgetConfirmState? {
    // Detail falls back to an empty string and babyId may be null; all other fields are required.
    val keys = LogKeys(type)
    return WidgetConfirmState(
        traceId = prefs[keys.traceId] ?: return null,
        updatedAt = prefs[keys.updatedAt] ?: return null,
        headline = prefs[keys.headline] ?: return null,
        detail = prefs[keys.detail] ?: "",
        untilMs = prefs[keys.until] ?: return null,
        babyId = prefs[keys.confirmBaby],
    )
}

/** 通过 PreferencesGlanceStateDefinition 读取小组件状态。 */
suspend fun readWidgetPrefs(context: Context, glanceId: GlanceId): Preferences =
    getAppWidgetState(context, PreferencesGlanceStateDefinition, glanceId)

internal suspend fun writeWidgetConfirm(
    context: Context,
    glanceId: GlanceId,
    type: String,
    confirm: WidgetConfirmState,
    /** true 时一并清除瓶奶草稿 */
    clearDraft: Boolean = false,
) {
    val keys = LogKeys(type)
    updateAppWidgetState(context, glanceId) { prefs ->
        prefs[keys.traceId] = confirm.traceId
        prefs[keys.updatedAt] = confirm.updatedAt
        prefs[keys.headline] = confirm.headline
        prefs[keys.detail] = confirm.detail
        prefs[keys.until] = confirm.untilMs
        // If babyId is null this throws inside the update, so the confirmation is never stored.
        prefs[keys.confirmBaby] = checkNotNull(confirm.babyId) { "成功提示缺少宝宝标识" }
        prefs.remove(keys.warn)
        prefs.clearPending(type)
        if (clearDraft) {
            prefs.remove(BottleDraftMlKey)
            prefs.remove(BottleDraftSigKey)
        }
        prefs[WidgetTickKey] = System.currentTimeMillis()
    }
}

/**
 * Only the confirmation keys are removed; the warning, pending and draft keys for the type are
 * left as they are.
 */
suspend fun clearWidgetConfirm(context: Context, glanceId: GlanceId, type: String) {
    val keys = LogKeys(type)
    updateAppWidgetState(context, glanceId) { prefs ->
        prefs.remove(keys.traceId)
        prefs.remove(keys.updatedAt)
        prefs.remove(keys.headline)
        prefs.remove(keys.detail)
        prefs.remove(keys.until)
        prefs.remove(keys.confirmBaby)
        prefs[WidgetTickKey] = System.currentTimeMillis()
    }
}

internal fun readStockWarnUntil(prefs: Preferences, type: String): Long {
    // Returns 0 when no warning has been written for the type.
    return prefs[LogKeys(type).warn] ?: 0L
}

suspend fun writeStockWarn(context: Context, glanceId: GlanceId, type: String, untilMs: Long) {
    val keys = LogKeys(type)
    updateAppWidgetState(context, glanceId) { prefs ->
        prefs[keys.warn] = untilMs
        // A stock warning replaces any pending entry of the same type.
        prefs.clearPending(type)
        prefs[WidgetTickKey] = System.currentTimeMillis()
    }
}
