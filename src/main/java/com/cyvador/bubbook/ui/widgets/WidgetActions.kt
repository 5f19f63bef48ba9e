/*
 * Helpers shared by the home-screen widgets: they find which baby a widget is bound to, compute
 * local-day time ranges and HH:mm labels, build the key used to deduplicate bottle observation,
 * and decode stored records without throwing. Binding data goes from a GlanceId to an appWidgetId,
 * then through sign-in state and the stored binding to a nickname lookup. That lookup runs once in
 * loadWidgetBindView or on every change in observeBind. The bottle and diaper decoders turn
 * unreadable records into null so callers can skip them.
 */
package com.cyvador.bubbook.ui.widgets

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import com.cyvador.bubbook.data.auth.AuthRepository
import com.cyvador.bubbook.data.auth.SessionState
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.datastore.BabyDataStore
import com.cyvador.bubbook.data.datastore.WidgetBindings
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.traces.BottleRecordData
import com.cyvador.bubbook.data.traces.DiaperRecordData
import com.cyvador.bubbook.data.traces.RecordDataCodec
import com.cyvador.bubbook.data.traces.TraceEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import com.cyvador.bubbook.data.datastore.MembershipStore
import com.cyvador.bubbook.data.membership.MembershipAccess
import com.cyvador.bubbook.data.traces.TraceRepository
import com.cyvador.bubbook.data.traces.RecordData
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import android.appwidget.AppWidgetManager
import android.content.Intent
import com.cyvador.bubbook.data.babies.BabyEntity
import java.util.Locale
import androidx.datastore.preferences.core.Preferences
import com.cyvador.bubbook.MainActivity
import com.cyvador.bubbook.data.inventory.HouseholdSupplyRepository
import com.cyvador.bubbook.data.inventory.MilkInventoryRepository
import com.cyvador.bubbook.ui.record.resolveBottlePreset
import androidx.glance.appwidget.state.updateAppWidgetState
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.datastore.forAppLanguage
import com.cyvador.bubbook.ui.i18n.UiCopy
import com.cyvador.bubbook.ui.i18n.bottleTypeLabel
import com.cyvador.bubbook.ui.i18n.diaperTypeLabelRes
import kotlinx.coroutines.NonCancellable
import com.cyvador.bubbook.data.auth.currentLocalUserId
import com.cyvador.bubbook.ui.feed.FeedTimer
import com.cyvador.bubbook.ui.record.FeedSide
import com.cyvador.bubbook.ui.record.TimerSessions
import com.cyvador.bubbook.ui.timer.LiveTimerLauncher
import com.cyvador.bubbook.data.traces.BreastRecordData
import com.cyvador.bubbook.data.traces.SleepRecordData
import com.cyvador.bubbook.data.traces.WalkRecordData
import com.cyvador.bubbook.ui.feed.FeedTimerState
import com.cyvador.bubbook.ui.record.SleepPositions
import com.cyvador.bubbook.ui.sleep.SleepTimerState
import com.cyvador.bubbook.ui.sleep.sleepTimer
import com.cyvador.bubbook.ui.walk.WalkTimerState
import com.cyvador.bubbook.ui.walk.walkTimer

private const val TAG = "WidgetActions"

private val widgetHmFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
/**
 * There is one instance per process and its key leaves out the widget id, so taps on two widgets
 * bound to the same baby contend for the same key.
 */
internal val widgetDirectLogGate = WidgetDirectLogGate()

/** Glance action 参数键：入队槽号 */
internal val widgetPendingId = ActionParameters.Key<String>("pending_id")

/** Glance action 参数键：直接记录的事件类型 */
internal val widgetLogType = ActionParameters.Key<String>("log_type")

/** 从 GlanceId 反查 widget 规格，交给 WidgetRefresh 解析。 */
internal suspend fun callbackWidget(context: Context, id: GlanceId): GlanceAppWidget? {
    // Glance identifies widgets by GlanceId, while bindings and WidgetRefresh use the platform's
    // integer appWidgetId.
    val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
    return WidgetRefresh.widgetFor(context, appWidgetId)
}

/**
 * Formats in the device's current default zone, so the same timestamp can show a different HH:mm
 * after the zone changes.
 */
internal fun formatWidgetHm(ms: Long): String =
    widgetHmFmt.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))

/** 本地时区 [今日 0 点, 明日 0 点) 的毫秒范围——半开区间。 */
internal fun todayRangeMs(nowMs: Long = System.currentTimeMillis()): Pair<Long, Long> {
    val zone = ZoneId.systemDefault()
    // The calendar date is taken in the local zone first, so a timestamp just after local midnight
    // counts toward the new day.
    val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
    val start = today.atStartOfDay(zone).toInstant().toEpochMilli()
    // The end is the next date's start of day rather than start plus 24 hours, so days lengthened
    // or shortened by a DST shift still get correct bounds.
    val end = today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
    return start to end
}

/** 瓶喂操作基点签名：上次瓶喂 trace id + 基础量。id 为 null 时记作 "none" */
internal fun bottleBaseSignature(lastTraceId: String?, baseMl: Int): String = "${lastTraceId ?: "none"}:$baseMl"

/**
 * 解析一次性绑定视图：[isSignedIn] 取一次性会话状态，不订阅 flow。
 */
internal suspend fun loadWidgetBindView(context: Context, id: GlanceId): WidgetBindView {
    return loadWidgetBindView(
        context = context,
        appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(id),
    )
}

/** 一次性视图加载入口：直接按 appWidgetId 加载。 */
internal suspend fun loadWidgetBindView(context: Context, appWidgetId: Int): WidgetBindView {
    val signedIn = WidgetSession.signedIn(context)
    val sysBound = WidgetBindings.get(context, appWidgetId)
    // The nickname is looked up only when the user is signed in and a binding exists. A stored
    // binding that is not a valid UUID makes UUID.fromString throw, and the exception reaches the
    // caller.
    val bound = if (signedIn && sysBound != null) {
        BabyRepository(context).getBabyById(UUID.fromString(sysBound))?.nickName
    } else {
        null
    }
    return WidgetBindView(signedIn = signedIn, binding = sysBound, babyName = bound)
}

/** 绑定展示观察（订阅登录态 + 绑定）：combine 会话流 + 绑定 → IO 线程查一次昵称。 */
internal fun observeBind(context: Context, appWidgetId: Int): Flow<WidgetBindView> {
    val repo = BabyRepository(context)
    // combine emits nothing until all three flows have emitted once, then re-emits whenever any of
    // them changes.
    val raw = combine(
        AuthRepository().sessionStatus,
        BabyDataStore.currentUserIdFlow(context),
        WidgetBindings.observe(context, appWidgetId),
    ) { status, cached, sysBound -> Triple(WidgetSession.signedIn(status, cached), sysBound, cached) }
    return raw
        .map { (signedIn, sysBound, _) ->
            val baby = if (signedIn && sysBound != null) {
                repo.getBabyById(UUID.fromString(sysBound))?.nickName
            } else {
                null
            }
            WidgetBindView(
                signedIn = signedIn,
                binding = sysBound,
                babyName = baby,
            )
        }
        .flowOn(Dispatchers.IO)
}

/** 瓶喂观察去重键：登录态 + 绑定 + 用户标识。 */
internal fun bottleWatchKey(status: SessionState, cachedUserId: String?, binding: String?): BottleWatchKey {
    val signedIn = WidgetSession.signedIn(status, cachedUserId)
    // A signed-out state gives a null userId. When signed in, an Authenticated session supplies
    // its own id and any other state falls back to the cached id. A missing or blank id throws
    // IllegalStateException.
    val userId = if (!signedIn) null else when (status) {
        is SessionState.Authenticated -> status.userId?.takeIf { it.isNotBlank() } ?: error("已认证会话缺少用户标识")
        else -> cachedUserId?.takeIf { it.isNotBlank() } ?: error("已登录但没有用户标识")
    }
    return BottleWatchKey(signedIn = signedIn, binding = binding, userId = userId)
}

/**
 * 安全解析瓶喂记录：解码或类型转换失败时记日志并返回 null。
 */
private fun decodeBottleSafe(trace: TraceEntity?): BottleRecordData? {
    // A null trace returns null without logging.
    trace ?: return null
    // runCatching covers both decoder exceptions and the ClassCastException raised when the record
    // decodes to a type other than bottle.
    return runCatching { RecordDataCodec.decode(trace.type, trace.recordData) as BottleRecordData }
        .onFailure { AppLog.w(TAG, "跳过无法解析的瓶喂记录 id=${trace.id}: ${it.message}") }
        .getOrNull()
}

/**
 * 安全解析尿布记录：解码或类型转换失败时记日志并返回 null。
 */
private fun decodeDiaperSafe(trace: TraceEntity?): DiaperRecordData? {
    trace ?: return null
    // A record that decodes as bottle data fails the cast here, so it is logged and skipped.
    return runCatching { RecordDataCodec.decode(trace.type, trace.recordData) as DiaperRecordData }
        .onFailure { AppLog.w(TAG, "跳过无法解析的尿布记录 id=${trace.id}: ${it.message}") }
        .getOrNull()
}

/*
 * Builds the data for a bottle-feeding widget panel, either as a one-time snapshot or as a live
 * flow. Both paths check the same gates in the same order. First come a signed-in session, a baby
 * bound to the widget and a non-blank user id, then membership eligibility, and only then the
 * latest bottle trace and today's bottle count. Failing a gate gives a partial BottlePanelData,
 * and nested transformLatest stages restart everything inside a stage when that stage's input
 * changes.
 */
/**
 * Carries the membership decision and baby name from the inner combine to the stage that decides
 * whether traces are read.
 */
private data class BottleMembershipState(
    val signedIn: Boolean,
    val binding: String?,
    val userId: String?,
    val babyName: String,
    val canUseWidget: Boolean
)

/** Reads the bottle panel state once for the widget behind [id]. */
internal suspend fun loadBottlePanel(context: Context, id: GlanceId): BottlePanelData =
    withContext(Dispatchers.IO) {
        /**
         * Bindings are stored per integer widget id, so the Glance id is translated first.
         */
        val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
        val signedIn = WidgetSession.signedIn(context)
        val binding = WidgetBindings.get(context, appWidgetId)
        /**
         * A blank stored user id counts the same as none.
         */
        val userId = BabyDataStore.getCurrentUserId(context)?.takeIf { !it.isNullOrBlank() }
        /**
         * Without all three, the panel holds only the sign-in flag and binding, and no baby or
         * trace lookup is made.
         */
        if (!signedIn || binding == null || userId == null) {
            return@withContext BottlePanelData(signedIn, binding)
        }
        /**
         * A bound baby that the repository cannot find also ends with the bare panel.
         */
        val babyUuid = UUID.fromString(binding)
        val baby = BabyRepository(context).getBabyById(babyUuid)
            ?: return@withContext BottlePanelData(signedIn, binding)
        // 1. 会员门控（两条通道适用同一判定）
        val isMember = MembershipStore.isMember(context, userId)
        val perkBabies = MembershipStore.perkBabyIds(context, userId)
        /**
         * The binding is lowercased before the perk lookup, so an upper-case bound id still
         * matches a lowercase perk entry.
         */
        val eligible = MembershipAccess.canUseWidgets(isMember, binding.lowercase() in perkBabies)
        if (!eligible) {
            // An ineligible widget still gets the baby name, but no traces are read.
            return@withContext BottlePanelData(
                signedIn = true, binding = binding, babyName = baby.nickName, canUseWidget = false
            )
        }
        // 2. 取数：.first() 拿两次，无二次 decode
        val traces = TraceRepository(context)
        val dayRange = todayRangeMs()
        val dayStart = dayRange.first
        val dayEnd = dayRange.second
        /**
         * first() takes each flow's current value and stops collecting, so this snapshot never
         * updates afterward.
         */
        val last = traces.observeLatestBottleEntity(babyUuid).first()
        val todayCount = traces.observeCountInRange(babyUuid, "bottle", dayStart, dayEnd).first()
        BottlePanelData(
            signedIn = true,
            binding = binding,
            babyName = baby.nickName,
            canUseWidget = true,
            lastTraceId = last?.id?.toString(),
            lastTimeMs = last?.time,
            last = decodeBottleSafe(last),
            todayCount = todayCount
        )
    }

/** Keeps the bottle panel of widget [appWidgetId] in step with session, binding, membership and traces. */
internal fun observeBottlePanel(context: Context, appWidgetId: Int): Flow<BottlePanelData> {
    val appContext = context
    val babyRepository = BabyRepository(appContext)
    val traceRepository = TraceRepository(appContext)

    // combine waits until all three sources have emitted once, then rebuilds the watch key
    // whenever any of them changes.
    return combine(
        AuthRepository().sessionStatus,
        BabyDataStore.currentUserIdFlow(appContext),
        WidgetBindings.observe(appContext, appWidgetId)
    ) { sessionStatus, currentUserId, binding ->
        bottleWatchKey(sessionStatus, currentUserId, binding)
    }.transformLatest { watchKey ->
        if (!watchKey.signedIn || watchKey.binding == null || watchKey.userId == null) {
            // Returning ends work only for this key, and the outer flow keeps waiting for the next
            // one.
            emit(BottlePanelData(signedIn = watchKey.signedIn, binding = watchKey.binding))
            return@transformLatest
        }

        val babyUuid = UUID.fromString(watchKey.binding)

        // emitAll suspends while the inner flow runs, and a new watch key makes transformLatest
        // cancel it, dropping the old baby and user subscriptions. A baby that is not visible here
        // yields an empty name rather than an early stop.
        emitAll(
            combine(
                babyRepository.observeVisibleBaby(babyUuid, watchKey.userId),
                MembershipStore.isMemberFlow(appContext, watchKey.userId),
                MembershipStore.perkBabyIdsFlow(appContext, watchKey.userId)
            ) { baby, isMember, perkBabies ->
                BottleMembershipState(
                    signedIn = watchKey.signedIn,
                    binding = watchKey.binding,
                    userId = watchKey.userId,
                    babyName = baby?.nickName.orEmpty(),
                    canUseWidget = MembershipAccess.canUseWidgets(
                        isMember, watchKey.binding.lowercase() in perkBabies
                    )
                )
            }.transformLatest { state ->
                if (!state.canUseWidget) {
                    emit(
                        BottlePanelData(
                            signedIn = state.signedIn,
                            binding = state.binding,
                            babyName = state.babyName,
                            canUseWidget = false
                        )
                    )
                    // Returning ends only the block for this membership state.
                    return@transformLatest
                }

                // The day window is fixed when this block starts and is recomputed only when an
                // upstream change restarts it.
                val dayRange = todayRangeMs()
                val dayStart = dayRange.first
                val dayEnd = dayRange.second
                // A new latest bottle or a new count re-emits the whole panel and decodes the
                // latest entity again.
                emitAll(
                    combine(
                        traceRepository.observeLatestBottleEntity(babyUuid),
                        traceRepository.observeCountInRange(babyUuid, "bottle", dayStart, dayEnd)
                    ) { last, todayCount ->
                        BottlePanelData(
                            signedIn = state.signedIn,
                            binding = state.binding,
                            babyName = state.babyName,
                            canUseWidget = true,
                            lastTraceId = last?.id?.toString(),
                            lastTimeMs = last?.time,
                            last = decodeBottleSafe(last),
                            todayCount = todayCount
                        )
                    }
                )
            }
        )
    }.flowOn(Dispatchers.IO)
}

/*
 * Loads what a diaper widget panel shows, either once as a suspend snapshot or as a live Flow that
 * re-emits when its inputs change. Both paths check the same gates in the same order: signed in, a
 * binding holding a baby UUID string, a non-blank current user, the baby existing, then
 * entitlement through membership or a per-baby perk. Each failed gate returns a partial
 * DiaperPanelData. Only an entitled panel gets the latest diaper record, its decoded data and
 * today's diaper count. refreshWidget both refreshes a widget directly and queues a refresh.
 */
suspend fun loadDiaperPanel(context: Context, id: GlanceId): DiaperPanelData =
    withContext(Dispatchers.IO) {
        // The Glance id is turned into the platform widget id because bindings are looked up by
        // that id.
        val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
        val signedIn = WidgetSession.signedIn(context)
        val binding = WidgetBindings.get(context, appWidgetId)
        // A blank stored user id counts as no user, so it takes the same early return as a missing
        // one.
        val userId = BabyDataStore.getCurrentUserId(context)?.takeIf { it.isNotBlank() }
        if (!signedIn || binding == null || userId == null)
            return@withContext DiaperPanelData(signedIn, binding)

        // Past the gate the binding is read as a baby UUID; the same string, lowercased, is
        // matched against the perk baby ids below.
        val babyId = UUID.fromString(binding)
        val baby = BabyRepository(context).getBabyById(babyId)
            ?: return@withContext DiaperPanelData(true, binding)
        // Widgets are unlocked by membership or by a perk granted to this baby
        val entitled = MembershipAccess.canUseWidgets(
            isMember = MembershipStore.isMember(context, userId),
            babyOnMemberPlan = MembershipStore.perkBabyIds(context, userId).contains(binding.lowercase())
        )
        // An unentitled panel still carries the baby name, but none of the record fields or the
        // count.
        if (!entitled) return@withContext DiaperPanelData(true, binding, baby.nickName, false)

        val repository = TraceRepository(context)
        val (start, end) = todayRangeMs()
        // first() takes one value from each repository flow, so this function returns a snapshot
        // and does not follow later changes.
        val latest = repository.observeLatestDiaperEntity(babyId).first()
        val todayCount = repository.observeCountInRange(babyId, "diaper", start, end).first()
        DiaperPanelData(
            signedIn = true,
            binding = binding,
            babyName = baby.nickName,
            canUseWidget = true,
            lastTraceId = latest?.id?.toString(),
            lastTimeMs = latest?.time,
            last = decodeDiaperSafe(latest),
            todayCount = todayCount
        )
    }

@OptIn(ExperimentalCoroutinesApi::class)
fun observeDiaperPanel(
    context: Context,
    appWidgetId: Int
): Flow<DiaperPanelData> {
    val babyRepository = BabyRepository(context)
    val traceRepository = TraceRepository(context)
    // A change to session status, cached user id or binding produces a new key for the stage
    // below.
    return combine(
        AuthRepository().sessionStatus,
        BabyDataStore.currentUserIdFlow(context),
        WidgetBindings.observe(context, appWidgetId)
    ) { status, cachedUserId, binding -> bottleWatchKey(status, cachedUserId, binding) }
        .flatMapLatest { key ->
            val binding = key.binding
            val userId = key.userId
            // flatMapLatest cancels the previous inner flow whenever a new key arrives, so a
            // sign-out or rebinding stops observing the old baby.
            if (!key.signedIn || binding == null || userId == null) {
                flowOf(DiaperPanelData(key.signedIn, binding))
            } else {
                val babyId = UUID.fromString(binding)
                combine(
                    babyRepository.observeVisibleBaby(babyId, userId),
                    MembershipStore.isMemberFlow(context, userId),
                    MembershipStore.perkBabyIdsFlow(context, userId)
                ) { baby, isPatreon, perkBabyIds ->
                    if (baby == null) {
                        // A baby not visible to this user gives the same partial result as the
                        // snapshot path's missing-baby case.
                        DiaperPanelData(true, binding)
                    } else {
                        val entitled = MembershipAccess.canUseWidgets(
                            isPatreon,
                            perkBabyIds.contains(binding.lowercase())
                        )
                        // This row holds only the name and entitlement. The next flatMapLatest
                        // adds record fields only when entitled, and drops the trace observers
                        // when entitlement is lost.
                        DiaperPanelData(true, binding, baby.nickName, entitled)
                    }
                }.flatMapLatest { row ->
                    if (!row.canUseWidget) flowOf(row) else {
                        // Today's range is computed when this row is emitted, so both trace
                        // queries use the same start and end.
                        val (start, end) = todayRangeMs()
                        combine(
                            traceRepository.observeLatestDiaperEntity(babyId),
                            traceRepository.observeCountInRange(babyId, "diaper", start, end)
                        ) { latest, count ->
                            row.copy(
                                lastTraceId = latest?.id?.toString(),
                                lastTimeMs = latest?.time,
                                last = decodeDiaperSafe(latest),
                                todayCount = count
                            )
                        }
                    }
                }
            }
        }
        .flowOn(Dispatchers.IO)
}

suspend fun refreshWidget(context: Context, glanceId: GlanceId, widget: GlanceAppWidget) {
    // The direct refresh is called first, then enqueue is called with the same id and widget.
    WidgetRefresh.now(context, glanceId, widget)
    WidgetRefresh.enqueue(context, glanceId, widget)
}

/** Returns the baby id bound to this widget if signed in and the baby still exists, else null. */
suspend fun boundBabyIdOrNull(context: Context, glanceId: GlanceId): String? {
    // Sign-in is checked before anything else, so a signed-out user gets null even when a binding
    // and baby still exist.
    if (!WidgetSession.signedIn(context)) return null
    val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(glanceId)
    val babyId = WidgetBindings.get(context, appWidgetId) ?: return null
    // The looked-up baby is discarded; the call only confirms the baby still exists. A stored id
    // that is not a valid UUID makes UUID.fromString throw instead of returning null.
    BabyRepository(context).getBabyById(UUID.fromString(babyId)) ?: return null
    return babyId
}

/**
 * Returns the bound baby when the user may use widgets for it; otherwise opens the main screen
 * or the configure screen, refreshes the widget and returns null.
 */
private suspend fun resolveBoundWidgetBaby(
    context: Context,
    glanceId: GlanceId,
    widget: GlanceAppWidget
): BabyEntity? {
    val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(glanceId)
    if (!WidgetSession.signedIn(context)) {
        openMain(context)
        refreshWidget(context, glanceId, widget)
        return null
    }
    val babyId = WidgetBindings.get(context, appWidgetId)
    // When no id is bound, the lookup is skipped, so the missing binding and deleted baby cases
    // both lead to the configure screen.
    val baby = if (babyId == null) null else BabyRepository(context).getBabyById(UUID.fromString(babyId))
    if (babyId == null || baby == null) {
        openConfigure(context, glanceId)
        refreshWidget(context, glanceId, widget)
        return null
    }
    // The current user id is read on the IO dispatcher.
    val userId = withContext(Dispatchers.IO) { BabyDataStore.getCurrentUserId(context) }
    // With no current user the widget is treated as not allowed, which leads to the main screen
    // rather than configuration.
    val allowed = if (userId == null) {
        false
    } else {
        // Lowercasing the id with Locale.ROOT makes the perk lookup independent of letter case in
        // the stored id and of the device locale.
        MembershipAccess.canUseWidgets(
            MembershipStore.isMember(context, userId),
            MembershipStore.perkBabyIds(context, userId).contains(babyId.lowercase(Locale.ROOT))
        )
    }
    // A denied user is sent to the main screen, not the configure screen, because the binding
    // itself is valid.
    if (allowed) return baby
    openMain(context)
    refreshWidget(context, glanceId, widget)
    return null
}

fun openConfigure(context: Context, glanceId: GlanceId) {
    val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(glanceId)
    context.startActivity(
        Intent(context, WidgetConfigureActivity::class.java).apply {
            // The new-task flag is required because the activity is started from a non-activity
            // context.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // The widget id tells the configure activity which widget's binding to set.
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
    )
}

/** Returns the bound baby id, or routes to sign-in or configuration and refreshes the widget. */
internal suspend fun recoverOrRefresh(
    context: Context,
    glanceId: GlanceId,
    widget: GlanceAppWidget
): String? {
    // Sign-in is checked here first because boundBabyIdOrNull returns null both when signed out
    // and when unbound, and those cases need different screens.
    if (!WidgetSession.signedIn(context)) {
        openMain(context); refreshWidget(context, glanceId, widget); return null
    }
    val id = boundBabyIdOrNull(context, glanceId)
    if (id != null) return id
    // Reaching here means the binding is missing or its baby no longer exists.
    openConfigure(context, glanceId)
    refreshWidget(context, glanceId, widget)
    return null
}

/*
 * Handles home-screen widget taps: opening the main screen, stepping a per-widget bottle volume
 * draft, and building a candidate record for a bottle or diaper log. Both bottle paths compute the
 * same snapshot signature from the latest bottle trace and its resolved preset. They pass it to
 * resolveWidgetBottleMl along with the draft's stored base signature, so stepping and logging read
 * the draft the same way. Repository reads run on Dispatchers.IO.
 */
// 打开主界面；带 type 时直接打开对应记录表单，此时必须指定宝宝。
fun openMain(
    context: Context,
    type: String? = null,
    babyId: String? = null,
) {
    val intent = Intent(context, MainActivity::class.java)
    // NEW_TASK is required when starting an activity from a non-activity context such as a widget;
    // SINGLE_TOP reuses the instance already on top instead of stacking another.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
    if (type != null) {
        intent.putExtra("open_record", type)
        // Throws IllegalStateException before startActivity, so a form request without a baby
        // never launches anything.
        checkNotNull(babyId) { "打开表单必须带 babyId" }
        intent.putExtra("widget_baby_id", babyId)
    }
    context.startActivity(intent)
}

internal suspend fun stepBottleWidget(
    context: Context,
    glanceId: GlanceId,
    delta: Int,
) {
    // Returns silently when the widget or its bound baby cannot be resolved, leaving the draft
    // untouched.
    val widget = callbackWidget(context, glanceId) ?: return
    val baby = resolveBoundWidgetBaby(context, glanceId, widget) ?: return
    val prefs = readWidgetPrefs(context, glanceId)

    // 确认窗口内点 +/- 不生效。
    val nowMs = System.currentTimeMillis()
    val state = readWidgetConfirm(prefs, "bottle")
    // Only a confirmation belonging to this same baby blocks the step; a pending confirmation for
    // another baby lets it through.
    if (state != null && state.babyId == baby.id.toString() && state.isActive(nowMs)) return

    val latestTrace =
        withContext(Dispatchers.IO) {
            TraceRepository(context).observeLatestBottleEntity(baby.id).first()
        }
    val latestBottle = decodeBottleSafe(latestTrace)
    val (_, presetMl) = resolveBottlePreset(latestBottle)
    // The signature changes whenever the latest trace id or the preset volume changes.
    val snapshotId = bottleBaseSignature(latestTrace?.id?.toString(), presetMl)
    val draft = readBottleDraft(prefs)
    val currentMl = resolveWidgetBottleMl(presetMl, draft.ml, draft.baseSignature, snapshotId)
    val nextMl = stepWidgetBottleMl(currentMl, delta)
    WidgetFeedback.tick(context)
    // The draft is written before the refresh so the redraw reads the new volume.
    writeBottleDraft(context, glanceId, nextMl, snapshotId)
    refreshWidget(context, glanceId, widget)
}

/**
 * With no diaper trace yet, the base is "none" rather than null, e.g. null gives "none".
 */
fun diaperWidgetBase(traceId: String?): String = traceId ?: "none"

private suspend fun widgetLogCandidate(
    context: Context,
    baby: BabyEntity,
    kind: String,
    requestedDiaper: String?,
    prefs: Preferences,
    nowMs: Long,
): WidgetLogCandidate =
    withContext(Dispatchers.IO) {
        val traceRepo = TraceRepository(context)
        val supplyRepo = HouseholdSupplyRepository(context)
        val owner = baby.ownerUserId
        // Supplies are loaded by the baby's owner user, not by baby, and shared by both branches.
        val supplies = supplyRepo.getByOwner(owner)
        when (kind) {
            "bottle" -> {
                val latest = traceRepo.observeLatestBottleEntity(baby.id).first()
                val latestData = decodeBottleSafe(latest)
                val (kindId, presetMl) = resolveBottlePreset(latestData)
                val snapshotId = bottleBaseSignature(latest?.id?.toString(), presetMl)
                val draft = readBottleDraft(prefs)
                val mlPerUnit =
                    resolveWidgetBottleMl(
                        baseMl = presetMl,
                        draftMl = draft.ml,
                        draftBaseSignature = draft.baseSignature,
                        currentBaseSignature = snapshotId,
                    )
                val milkRepo = MilkInventoryRepository(context)
                // Milk inventory is read per baby and only for bottle logs.
                val milkLayers = milkRepo.getByBaby(baby.id)
                val decision =
                    decideBottleWidgetStock(kindId, mlPerUnit, latestData, supplies, milkLayers, nowMs)
                WidgetLogCandidate(snapshotId, kindId, mlPerUnit, decision)
            }
            "diaper" -> {
                val latest = traceRepo.observeLatestDiaperEntity(baby.id).first()
                val latestData = decodeDiaperSafe(latest)
                val snapshotId = diaperWidgetBase(latest?.id?.toString())
                // A missing diaper type throws only after the trace read, and the exception leaves
                // the IO block to the caller.
                val dt = requestedDiaper ?: throw IllegalArgumentException("缺少尿布类型")
                val decision = decideDiaperWidgetStock(latestData, supplies)
                // Diaper candidates carry no volume but keep the decoded latest trace.
                WidgetLogCandidate(snapshotId, dt, null, decision, latestData)
            }
            else -> error("未知小组件记录类型：$kind")
        }
    }

/*
 * Handles a widget tap that logs a bottle feed or a diaper change. It resolves the bound baby,
 * takes a gate keyed by kind and baby, and then rereads the widget prefs inside a non-cancellable
 * block. From those prefs it builds a candidate record and lets widgetLogStage choose between
 * ignoring the tap, warning about stock, showing a pending confirmation or saving. Every visible
 * outcome writes widget state with an end time, redraws the widget and schedules a refresh at that
 * end time. The gate is always released in finally, and it gets a timestamp only when a save
 * completed.
 */
/**
 * 喂奶/纸尿裤记录（按 [kind] 区分）：
 *
 *  - 无待确认：写入待确认态（6 秒），重画小组件，**不写库**。
 *  - 库存已空：写入缺货提示（8 秒），不记录。
 *  - 点确定且 pending 仍是它自己：原子消费 pending → 写库 → 写成功条（4 秒）并刷新小组件。
 *
 * 同一宝宝同一品类的点击由 [widgetDirectLogGate] 串行化；写库成功时以保存时刻释放闸门。
 */
internal suspend fun handleWidgetLog(
    context: Context,
    id: GlanceId,
    kind: String,
    requestedDiaper: String? = null,
    confirmationId: String? = null,
) {
    // If either lookup returns null, the tap ends silently before the gate is taken, so there is
    // nothing to release.
    val widget = callbackWidget(context, id) ?: return
    val baby = resolveBoundWidgetBaby(context, id, widget) ?: return
    val now = System.currentTimeMillis()
    // The key looks like "bottle:42"; widgets showing the same baby share it.
    val logKey = "$kind:${baby.id}"
    val confirmedSnapshot = readWidgetPrefs(context, id)
    // A success banner that belongs to another baby is discarded, and with no banner the gate
    // receives 0L as the hold time.
    val confirm = readWidgetConfirm(confirmedSnapshot, kind)?.takeIf {
        it.babyId == baby.id.toString()
    }
    // The try/finally starts only after this returns true, so release runs only for a gate that
    // was actually acquired.
    if (!widgetDirectLogGate.tryAcquire(logKey, now, confirm?.untilMs ?: 0L)) return
    // This stays null unless the database write returns, which tells release whether a record was
    // saved.
    var savedAt: Long? = null

    try {
        // NonCancellable keeps a cancelled caller from leaving a tap half done, for example with
        // the pending entry consumed but nothing saved.
        withContext(NonCancellable) {
            // The prefs are read again now that the gate is held, so pending reflects the state at
            // acquisition rather than the earlier snapshot.
            val prefs = readWidgetPrefs(context, id)
            val pending = readWidgetPending(prefs, kind)
            val babyId = baby.id.toString()
            // A confirm tap is dropped when there is no pending entry, its id differs or it has
            // expired. With untilMs = 5000 and now = 5000 it counts as expired, because the test
            // is >=.
            if (confirmationId != null && (
                    pending == null ||
                        pending.id != confirmationId ||
                        now >= pending.untilMs
                    )
            ) {
                return@withContext
            }

            // 确认人看到的类型；入参仅用于无确认 id 的直接记录路径。
            val displayedType = if (confirmationId == null) requestedDiaper else pending?.type
            // The candidate's base, type, ml and stock drive both the stage choice and the record
            // that gets built.
            val candidate = widgetLogCandidate(context, baby, kind, displayedType, prefs, now)

            when (
                widgetLogStage(
                    pending = pending,
                    confirmationId = confirmationId,
                    nowMs = now,
                    babyId = babyId,
                    base = candidate.base,
                    type = candidate.type,
                    ml = candidate.ml,
                    stock = candidate.stock,
                )
            ) {
                WidgetLogStage.Ignore -> return@withContext

                WidgetLogStage.StockWarn -> {
                    // 库存已空 → 只提示、不记录。
                    val endsAt = now + WIDGET_STOCK_WARN_DURATION_MS
                    writeStockWarn(context, id, kind, endsAt)
                    WidgetFeedback.tick(context)
                    refreshWidget(context, id, widget)
                    // The scheduled refresh redraws the widget when the warning lapses, without
                    // needing another tap.
                    WidgetRefresh.scheduleExpiry(context, id, widget, endsAt)
                }

                WidgetLogStage.Pending -> {
                    val endsAt = now + WIDGET_PENDING_DURATION_MS
                    // The type stored here is what a later confirm tap reads back as
                    // displayedType.
                    writeWidgetPending(
                        context,
                        id,
                        kind,
                        WidgetPendingState(
                            babyId,
                            candidate.base,
                            candidate.type,
                            candidate.ml,
                            endsAt,
                        ),
                    )
                    WidgetFeedback.tick(context)
                    refreshWidget(context, id, widget)
                    WidgetRefresh.scheduleExpiry(context, id, widget, endsAt)
                }

                WidgetLogStage.Save -> {
                    // 点确定：先在小组件状态里原子消费 pending，再写库；消费失败（已到期 / 已被清掉）
                    // 就放弃、不记录。
                    var transferred = false
                    // A direct log with a null confirmationId always removes whatever pending
                    // entry exists; a confirm tap removes it only when the ids still match.
                    updateAppWidgetState(context, id) { state ->
                        val latestPending = readWidgetPending(state, kind)
                        if (confirmationId == null || latestPending?.id == confirmationId) {
                            state.clearPending(kind)
                            transferred = true
                        }
                    }
                    if (!transferred) return@withContext
                    val (record, data) = if (kind == "bottle") {
                        // checkNotNull throws for a bottle candidate with no ml, and finally still
                        // releases the gate.
                        buildWidgetBottleSave(baby.id, candidate.type, checkNotNull(candidate.ml), candidate.stock, now)
                    } else {
                        buildWidgetDiaperSave(baby.id, candidate.type, candidate.lastDiaper, candidate.stock, now)
                    }
                    // savedAt is taken after the IO write returns, so both the gate release and
                    // the banner expiry count from completion rather than from the tap time now.
                    val saved = withContext(Dispatchers.IO) { saveWidgetRecord(context, record, data) }
                    savedAt = System.currentTimeMillis()

                    // 写库落定 → 成功条（带撤销所需的记录 id 与 updatedAt）。
                    val confirmLocale = context.forAppLanguage()
                    // The labels and strings come from the app-language object returned by
                    // forAppLanguage, so the banner and toast follow that setting.
                    val typeLabel = if (kind == "bottle") {
                        bottleTypeLabel(candidate.type, UiCopy.from(confirmLocale))
                    } else {
                        confirmLocale.getString(diaperTypeLabelRes(candidate.type))
                    }
                    val detail = if (kind == "bottle") {
                        confirmLocale.getString(
                            R.string.widget_logged_bottle_detail,
                            candidate.ml,
                            typeLabel,
                            formatWidgetHm(now),
                        )
                    } else {
                        confirmLocale.getString(
                            R.string.widget_logged_diaper_detail,
                            typeLabel,
                            formatWidgetHm(now),
                        )
                    }
                    // This shadows the confirm read before the gate. With savedAt = 10000, untilMs
                    // is 14000, while the detail text still shows the tap time now.
                    val confirm = WidgetConfirmState(
                        traceId = saved.id.toString(),
                        updatedAt = saved.updatedAt,
                        headline = confirmLocale.getString(R.string.widget_logged_headline),
                        detail = detail,
                        untilMs = checkNotNull(savedAt) + WIDGET_CONFIRM_DURATION_MS,
                        babyId = babyId,
                    )

                    writeWidgetConfirm(
                        context = context,
                        glanceId = id,
                        type = kind,
                        confirm = confirm,
                        clearDraft = kind == "bottle",
                    )

                    refreshWidget(context, id, widget)
                    if (kind == "bottle") WidgetRefresh.bottle(context) else WidgetRefresh.diaper(context)
                    WidgetRefresh.scheduleExpiry(context, id, widget, confirm.untilMs)

                    // Gives "120 ml <label>" when ml is set and the label alone when ml is null.
                    val shortDetail = candidate.ml?.let { "$it ml $typeLabel" } ?: typeLabel
                    WidgetFeedback.confirm(
                        context,
                        confirmLocale.getString(R.string.widget_logged_toast, shortDetail),
                    )
                }
            }
        }
    } finally {
        // This runs after Ignore, rejected confirmations and exceptions as well, and on all of
        // those paths savedAt is still null.
        widgetDirectLogGate.release(logKey, savedAt)
    }
}

/*
 * Handles an undo tap on a home-screen widget: it checks the widget's pending confirmation, then
 * moves the logged trace to trash. A shared gate keyed by operation keeps repeated taps from
 * overlapping.
 */
/** Saves a widget-built record as a new trace. */
private suspend fun saveWidgetRecord(context: Context, trace: TraceEntity, data: RecordData): TraceEntity =
    TraceRepository(context).save(trace, data, true)

internal suspend fun undoWidgetLog(
    context: Context,
    glanceId: GlanceId,
    kind: String,
    traceId: String?,
) {
    val widget = callbackWidget(context, glanceId) ?: return
    val baby = resolveBoundWidgetBaby(context, glanceId, widget) ?: return
    val prefs = readWidgetPrefs(context, glanceId)
    val confirm = readWidgetConfirm(prefs, kind) ?: return
    val now = System.currentTimeMillis()
    // Stops silently unless the stored confirmation names this exact trace and the bound baby, and
    // is still active now.
    if (confirm.traceId != traceId || confirm.babyId != baby.id.toString() || !confirm.isActive(now)) return

    val operationKey = "undo:${confirm.traceId}"
    if (!widgetDirectLogGate.tryAcquire(operationKey, now)) return
    try {
        // Finish the undo even if the caller gets cancelled.
        val deleted = withContext(NonCancellable + Dispatchers.IO) {
            val repo = TraceRepository(context)
            val id = UUID.fromString(confirm.traceId)
            val trace = repo.getTrace(id) ?: return@withContext false
            // If updatedAt differs, the trace was changed after logging, so it is left alone
            // rather than trashed.
            if (trace.babyId != baby.id ||
                trace.type != kind ||
                trace.deleted ||
                trace.trashedAt != null ||
                trace.updatedAt != confirm.updatedAt
            ) return@withContext false
            repo.trash(id, confirm.updatedAt)
            true
        }
        // Clears the confirmation and refreshes the widgets even when nothing was trashed, so a
        // stale undo button goes away.
        clearWidgetConfirm(context, glanceId, kind)
        // Clears the cooldown for this kind and baby, such as "bottle:<id>", so a fresh log is not
        // blocked.
        widgetDirectLogGate.clearCooldown("$kind:${baby.id}")
        refreshWidget(context, glanceId, widget)
        if (kind == "bottle") {
            WidgetRefresh.bottle(context)
        } else {
            WidgetRefresh.diaper(context)
        }
        if (deleted) {
            WidgetFeedback.tick(context)
            WidgetFeedback.toast(context, context.forAppLanguage().getString(R.string.widget_undone))
        }
    } finally {
        // Released in finally, so a thrown error never leaves the undo key held.
        widgetDirectLogGate.release(operationKey)
    }
}

/*
 * Lets a home-screen widget toggle breast-feed timers, but only while the local user still owns
 * the shared timer session. Ownership is captured as a user id plus version on the main thread. It
 * is checked again inside the main-thread block that changes state, so a change during the
 * suspending steps in between makes the action do nothing. After a change, the session is
 * persisted and the widgets are refreshed.
 */
/**
 * True only when the signed-in local user is the expected owner and TimerSessions still accepts
 * that exact version, so a stale version fails even for the same user.
 */
fun ownsWidgetTimer(currentUserId: String?, expectedUserId: String, version: Long): Boolean =
    currentUserId == expectedUserId && TimerSessions.isCurrentOwner(expectedUserId, version)

// Resolves the timer owner for a widget action; when the local user doesn't own the
// timer, the app is opened and the widget refreshed instead.
internal suspend fun widgetTimerOwner(
    context: Context,
    glanceId: GlanceId,
    widget: GlanceAppWidget,
): WidgetTimerOwner? {
    val owner = withContext(Dispatchers.Main.immediate) {
        val userId = TimerSessions.currentOwnerUserId.value ?: return@withContext null
        val version = TimerSessions.ownershipVersion
        if (!ownsWidgetTimer(currentLocalUserId(context), userId, version)) {
            null
        } else {
            WidgetTimerOwner(userId, version)
        }
    }
    if (owner == null) {
        withContext(Dispatchers.Main.immediate) { openMain(context) }
        refreshWidget(context, glanceId, widget)
    }
    return owner
}

/**
 * A timer this widget already started can always be toggled; otherwise the action is blocked
 * whenever TimerSessions reports another started type for startingType.
 */
fun widgetCannotStart(startingType: String, thisStarted: Boolean): Boolean =
    !thisStarted && TimerSessions.otherStartedType(startingType) != null

suspend fun toggleBreast(context: Context, glanceId: GlanceId, side: FeedSide) {
    val widget = callbackWidget(context, glanceId) ?: return
    val owner = widgetTimerOwner(context, glanceId, widget) ?: return
    val targetBabyId = recoverOrRefresh(context, glanceId, widget) ?: return
    withContext(Dispatchers.Main.immediate) {
        // The captured owner is checked again because recoverOrRefresh suspends, and ownership may
        // change meanwhile.
        if (!ownsWidgetTimer(currentLocalUserId(context), owner.userId, owner.version)) {
            return@withContext
        }
        val startedBaby = FeedTimer.state.value.sessionBabyId
        // A session already running for a different baby is left untouched.
        if (startedBaby != null && startedBaby != targetBabyId) return@withContext
        if (widgetCannotStart("breast", FeedTimer.state.value.started)) {
            val live = TimerSessions.occupyingLive("breast")
                ?: error("没有进行中的活动")
            openMain(context, live.type, live.babyId)
            return@withContext
        }
        WidgetFeedback.tick(context)
        FeedTimer.discardIfNotKeepable()
        FeedTimer.toggleSide(side, babyId = targetBabyId)
        if (FeedTimer.state.value.shouldKeepSession()) {
            LiveTimerLauncher.ensure(context)
        } else {
            LiveTimerLauncher.stopIfIdle(context)
            LiveTimerLauncher.ensure(context)
        }
        // Saved inside the main-thread block, after toggling, so the stored session matches the
        // state just changed.
        TimerSessions.persistCurrent()
    }
    // Runs after the block, so the widget reflects the new timer state.
    refreshWidget(context, glanceId, widget)
    WidgetRefresh.breast(context)
}

/*
 * Turns live sleep, walk and breast-feeding timer states into a trace entity paired with typed
 * record data ready to save, and maps watch keys to bottle faces for display. Each save builder
 * validates the session's baby id and trace id against the supplied existing trace. It then picks
 * an end time and duration, and either copies the existing trace or creates one with a random id.
 * Any inconsistency throws IllegalStateException via check, so callers must look up the existing
 * trace by the session's trace id before calling. bottleFaces is independent of the builders and
 * switches to a new combined flow whenever a key arrives.
 */
/**
 * Builds the trace and record data for saving a sleep session from the widget.
 * Updates [existing] when the session already has a trace, otherwise creates a new one.
 */
fun buildWidgetSleepSave(
    state: SleepTimerState,
    now: Long,
    existing: TraceEntity?,
): Pair<TraceEntity, SleepRecordData> {
    // The session must carry a baby id that parses as a UUID; a null fails the checkNotNull, and a
    // malformed string makes fromString throw IllegalArgumentException.
    val babyId = UUID.fromString(
        checkNotNull(state.sessionBabyId) { "\u7761\u7720\u7f3a\u5c11\u5b9d\u5b9d\u5f52\u5c5e" },
    )
    val traceId = state.sessionTraceId?.let { UUID.fromString(it) }
    // Passes only when both sides are null or the ids match. A session with a trace id whose
    // lookup returned null fails here, as does an existing trace passed for a session without a
    // trace id.
    check(existing?.id == traceId) {
        "\u7761\u7720\u539f\u8bb0\u5f55\u4e0d\u5b58\u5728\u6216\u5df2\u4e0d\u53ef\u89c1"
    }
    // An existing trace must be undeleted, belong to the same baby and have type "sleep". The
    // later decode and cast rely on this.
    check(existing == null || (!existing.deleted && existing.babyId == babyId && existing.type == "sleep")) {
        "\u7761\u7720\u539f\u8bb0\u5f55\u4e0e\u5f53\u524d\u4f1a\u8bdd\u4e0d\u7b26"
    }
    // A manually entered end time only applies once the timer is stopped.
    val manualEndAtMs = if (!state.running && state.manualEndAtMs > 0L) state.manualEndAtMs else 0L
    // With a manual end time, the stored elapsedSec is trusted. Otherwise duration comes from the
    // timer snapshot at now. Example: stopped, manualEndAtMs 9000, started 3000 gives endAtMs 9000
    // and state.elapsedSec.
    val endAtMs = if (manualEndAtMs > 0L) manualEndAtMs else now
    val elapsedSec = if (manualEndAtMs > 0L) {
        check(manualEndAtMs > state.sessionStartedAtMs) {
            "\u624b\u586b\u7ed3\u675f\u65f6\u95f4\u4e0d\u665a\u4e8e\u5f00\u59cb\u65f6\u95f4"
        }
        state.elapsedSec
    } else {
        sleepTimer.snapshot(state, now)
    }
    // Rejects sessions with no start time or a zero or negative duration, whichever path produced
    // the duration.
    check(state.sessionStartedAtMs > 0L && elapsedSec > 0) {
        "\u7761\u7720\u7f3a\u5c11\u6709\u6548\u7684\u5165\u7761\u65f6\u95f4\u6216\u65f6\u957f"
    }
    // The `as` cast throws ClassCastException if the decoded record is not SleepRecordData.
    val previous = existing?.let { RecordDataCodec.decode(it.type, it.recordData) as SleepRecordData }
    // Copying keeps the id, baby and type and replaces only the timestamp and note. A null state
    // note keeps the old note on an update and gives an empty note on a new trace.
    val entity = existing?.copy(time = endAtMs, note = state.note ?: existing.note)
        ?: TraceEntity(UUID.randomUUID(), babyId, "sleep", endAtMs, "", state.note ?: "", "")
    // Position falls back from the live state to the previous record, then to "supine". It must
    // then appear in SleepPositions.ALL.
    val position = state.position ?: previous?.position ?: "supine"
    check(position in SleepPositions.ALL) { "\u672a\u77e5\u7761\u59ff\u53d6\u503c: $position" }
    return entity to SleepRecordData(state.sessionStartedAtMs, endAtMs, elapsedSec, position)
}

/**
 * Builds the trace and record data for saving a live walk session.
 * Updates [existing] when the session already has a trace, otherwise creates a new one.
 */
fun buildLiveWalkSave(
    state: WalkTimerState,
    now: Long,
    existing: TraceEntity?,
): Pair<TraceEntity, WalkRecordData> {
    val babyId = UUID.fromString(
        checkNotNull(state.sessionBabyId) { "\u6563\u6b65\u7f3a\u5c11\u5b9d\u5b9d\u5f52\u5c5e" },
    )
    val traceId = state.sessionTraceId?.let { UUID.fromString(it) }
    // Same id and ownership rules as the sleep builder, with type "walk".
    check(existing?.id == traceId) {
        "\u6563\u6b65\u539f\u8bb0\u5f55\u4e0d\u5b58\u5728\u6216\u5df2\u4e0d\u53ef\u89c1"
    }
    check(existing == null || (!existing.deleted && existing.babyId == babyId && existing.type == "walk")) {
        "\u6563\u6b65\u539f\u8bb0\u5f55\u4e0e\u5f53\u524d\u4f1a\u8bdd\u4e0d\u7b26"
    }
    // A manually entered end time only applies once the timer is stopped.
    val manualEndAtMs = if (!state.running && state.manualEndAtMs > 0L) state.manualEndAtMs else 0L
    val endAtMs = if (manualEndAtMs > 0L) manualEndAtMs else now
    val elapsedSec = if (manualEndAtMs > 0L) {
        check(manualEndAtMs > state.sessionStartedAtMs) {
            "\u624b\u586b\u7ed3\u675f\u65f6\u95f4\u4e0d\u665a\u4e8e\u5f00\u59cb\u65f6\u95f4"
        }
        state.elapsedSec
    } else {
        walkTimer.snapshot(state, now)
    }
    check(state.sessionStartedAtMs > 0L && elapsedSec > 0) {
        "\u6563\u6b65\u7f3a\u5c11\u6709\u6548\u7684\u51fa\u95e8\u65f6\u95f4\u6216\u65f6\u957f"
    }
    // Unlike sleep and breast, no previous record is decoded; the walk record is rebuilt entirely
    // from the state.
    val entity = existing?.copy(time = endAtMs, note = state.note ?: existing.note)
        ?: TraceEntity(UUID.randomUUID(), babyId, "walk", endAtMs, "", state.note ?: "", "")
    return entity to WalkRecordData(state.sessionStartedAtMs, endAtMs, elapsedSec)
}

/**
 * Builds the trace and record data for saving a live breast-feeding session.
 * Updates [existing] when the session already has a trace, otherwise creates a new one.
 */
fun buildLiveBreastSave(
    state: FeedTimerState,
    now: Long,
    existing: TraceEntity?,
): Pair<TraceEntity, BreastRecordData> {
    val babyId = UUID.fromString(
        checkNotNull(state.sessionBabyId) { "\u6bcd\u4e73\u7f3a\u5c11\u5b9d\u5b9d\u5f52\u5c5e" },
    )
    val traceId = state.sessionTraceId?.let { UUID.fromString(it) }
    check(existing?.id == traceId) {
        "\u6bcd\u4e73\u539f\u8bb0\u5f55\u4e0d\u5b58\u5728\u6216\u5df2\u4e0d\u53ef\u89c1"
    }
    check(existing == null || (!existing.deleted && existing.babyId == babyId && existing.type == "breast")) {
        "\u6bcd\u4e73\u539f\u8bb0\u5f55\u4e0e\u5f53\u524d\u4f1a\u8bdd\u4e0d\u7b26"
    }
    // The snapshot gives left and right seconds as of now. There is no manual end time, so both
    // the trace timestamp and the record end use now.
    val (leftSec, rightSec) = FeedTimer.snapshot(state, now)
    // At least one side must have seconds and the session must have a start time.
    check(leftSec + rightSec > 0 && state.sessionStartedAtMs > 0L) {
        "\u6bcd\u4e73\u7f3a\u5c11\u6709\u6548\u7684\u5f00\u59cb\u65f6\u95f4\u6216\u65f6\u957f"
    }
    val previous = existing?.let { RecordDataCodec.decode(it.type, it.recordData) as BreastRecordData }
    // An existing record keeps its last side; otherwise it is derived from the live state.
    val lastSide = previous?.lastSide ?: liveBreastLastSide(state.lastSide, leftSec, rightSec)
    // The note follows the same rule as sleep: keep the existing note when the state note is null.
    val entity = existing?.copy(time = now, note = state.note ?: existing.note)
        ?: TraceEntity(UUID.randomUUID(), babyId, "breast", now, "", state.note ?: "", "")
    return entity to BreastRecordData(leftSec, rightSec, lastSide, state.sessionStartedAtMs, now)
}

/** Resolves the last fed side; without one, only a single side may have seconds. */
private fun liveBreastLastSide(lastSide: FeedSide?, left: Int, right: Int): String =
    when (lastSide) {
        FeedSide.LEFT -> "left"
        FeedSide.RIGHT -> "right"
        // Without a recorded side, the side is inferred from which one has seconds. Example: left
        // 30, right 0 gives "left"; both positive fails the first check; both zero fails the
        // second.
        null -> {
            check(!(left > 0 && right > 0)) {
                "\u4e24\u4fa7\u90fd\u6709\u79d2\u6570\u65f6 lastSide \u4e0d\u80fd\u4e3a\u7a7a"
            }
            if (left > 0) {
                "left"
            } else {
                check(right > 0) { "\u6bcd\u4e73\u7f3a\u5c11\u6709\u6548\u65f6\u957f" }
                "right"
            }
        }
    }

/**
 * Maps each watch key to a bottle face. When signed in with a bound baby and a user,
 * the face combines the baby's name and bottle data; otherwise it carries neither.
 * A new key cancels the flow built for the previous one.
 */
internal fun bottleFaces(
    keys: Flow<BottleWatchKey>,
    nameOf: (userId: String, babyId: String) -> Flow<String?>,
    bottleOf: (babyId: String) -> Flow<BottleRecordData?>,
): Flow<BottleFace> = keys.transformLatest { k ->
    emitAll(
        if (!k.signedIn || k.binding == null || k.userId == null) {
            // Missing sign-in, binding or user yields one face with no nick or bottle. babyId
            // still echoes the binding, which may be null.
            flowOf(BottleFace(signedIn = k.signedIn, binding = k.binding, babyName = null, last = null))
        } else {
            // combine emits only after both the name flow and the bottle flow have emitted. It
            // then emits again whenever either one changes.
            combine(
                nameOf(k.userId, k.binding),
                bottleOf(k.binding),
            ) { nick, bottle ->
                BottleFace(signedIn = true, binding = k.binding, babyName = nick, last = bottle)
            }
        },
    )
}
