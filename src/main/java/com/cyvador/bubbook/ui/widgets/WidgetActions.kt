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

private const val TAG = "WidgetActions"

private val widgetHmFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
internal val widgetDirectLogGate = WidgetDirectLogGate()

/** Glance action 参数键：入队槽号 */
internal val widgetPendingId = ActionParameters.Key<String>("pending_id")

/** Glance action 参数键：直接记录的事件类型 */
internal val widgetLogType = ActionParameters.Key<String>("log_type")

/** 从 GlanceId 反查 widget 规格，交给 WidgetRefresh 解析。 */
private suspend fun callbackWidget(context: Context, id: GlanceId): GlanceAppWidget {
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
    return WidgetBindView(isSignedIn = signedIn, sysBound = sysBound, baby = bound)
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
                isSignedIn = signedIn,
                sysBound = sysBound,
                baby = baby,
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
