/*
 * Builds the home screen's last-feed clock and quick-record dock cards from decoded trace records.
 * buildDayClock picks the latest saved breast or bottle feed not after nowMillis, then
 * mergeLiveBreastClock lets an ongoing breast session replace it. buildDockSnapshots keeps the
 * newest record per type key and turns it into summary text, in the order given by
 * quickHomeTypes(enabledTypes). Live sessions are then written over the matching cards by
 * mergeLiveDockSnapshots. Unexpected input such as an unknown side, a missing custom type or an
 * empty growth record throws instead of being skipped.
 */
package com.cyvador.bubbook.ui.home

import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity
import com.cyvador.bubbook.data.datastore.isCustomRecordTypePrefKey
import com.cyvador.bubbook.data.datastore.quickHomeTypes
import com.cyvador.bubbook.data.traces.BathRecordData
import com.cyvador.bubbook.data.traces.BottleRecordData
import com.cyvador.bubbook.data.traces.BreastRecordData
import com.cyvador.bubbook.data.traces.CustomRecordData
import com.cyvador.bubbook.data.traces.DiaperRecordData
import com.cyvador.bubbook.data.traces.DiaryRecordData
import com.cyvador.bubbook.data.traces.FirstRecordData
import com.cyvador.bubbook.data.traces.FoodRecordData
import com.cyvador.bubbook.data.traces.GrowthRecordData
import com.cyvador.bubbook.data.traces.JaundiceRecordData
import com.cyvador.bubbook.data.traces.MedicineRecordData
import com.cyvador.bubbook.data.traces.PumpRecordData
import com.cyvador.bubbook.data.traces.RecordData
import com.cyvador.bubbook.data.traces.SleepRecordData
import com.cyvador.bubbook.data.traces.TemperatureRecordData
import com.cyvador.bubbook.data.traces.TonicRecordData
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.data.traces.VaccineRecordData
import com.cyvador.bubbook.data.traces.WalkRecordData
import com.cyvador.bubbook.data.traces.isTimer
import com.cyvador.bubbook.data.traces.mealFoods
import com.cyvador.bubbook.data.traces.tagsLine
import com.cyvador.bubbook.ui.i18n.UiCopy
import com.cyvador.bubbook.ui.i18n.diaperTypeLabelRes
import com.cyvador.bubbook.ui.i18n.firstPhrase
import com.cyvador.bubbook.ui.i18n.foodTypeLabel
import com.cyvador.bubbook.ui.i18n.jaundiceSitesLine
import com.cyvador.bubbook.ui.i18n.recordQuickSubRes
import com.cyvador.bubbook.ui.record.formatDecimal

fun buildDayClock(
    decoded: List<Pair<TraceEntity, RecordData>>,
    nowMillis: Long,
    liveBreast: LiveBreastSession? = null,
): DayClockModel = mergeLiveBreastClock(
    DayClockModel(lastFeed = resolveLastFeed(decoded, nowMillis)),
    liveBreast,
    nowMillis,
)

/**
 * 进行中的亲喂会话已开始且不早于已保存的最近一次喂奶时，以会话为准。
 */
fun mergeLiveBreastClock(
    clock: DayClockModel,
    liveBreast: LiveBreastSession?,
    nowMillis: Long,
): DayClockModel {
    // A session whose start lies after nowMillis is ignored, so a future start never shows on the
    // clock.
    if (liveBreast == null || liveBreast.startMs > nowMillis) return clock
    // Only a strictly earlier start is rejected, so ties go to the live session (saved 1000,
    // session 1000 → session). With no saved feed, MIN_VALUE lets any started session win.
    if (liveBreast.startMs < (clock.lastFeed?.startMillis ?: Long.MIN_VALUE)) return clock
    return clock.copy(
        lastFeed = LastFeed(
            startMillis = liveBreast.startMs,
            kind = ClockFeedKind.Breast,
            side = clockSideOf(liveBreast.lastSide),
        ),
    )
}

/**
 * 按首页快捷类型顺序，每类取最新一条记录生成 dock 摘要；进行中会话再覆写状态。
 */
fun buildDockSnapshots(
    decoded: List<Pair<TraceEntity, RecordData>>,
    enabledTypes: List<String>,
    liveBreast: LiveBreastSession? = null,
    liveSleep: LiveSleepSession? = null,
    copy: UiCopy,
    customTypes: List<CustomRecordTypeEntity> = emptyList(),
): List<DockSnapshot> {
    // The lookup below uses the quick-type key itself, so a custom type's pref key must equal its
    // id's string form.
    val customTypeById = customTypes.associateBy { it.id.toString() }
    val latest = LinkedHashMap<String, Pair<Long, RecordData>>()
    // Custom records are grouped by their own type id rather than the entity type, so each custom
    // type gets its own card.
    decoded.forEach { (e, d) ->
        val key = if (d is CustomRecordData) {
            // A custom record with a blank type id throws IllegalStateException instead of landing
            // under an empty key.
            check(d.customTypeId.isNotBlank()) { "自定义记录缺少类型" }
            d.customTypeId
        } else {
            e.type
        }
        val t = displayTimeMillis(e, d)
        val prev = latest[key]
        // Using >= means that, on equal times, the later element of decoded wins. For example, two
        // records at t=500 leave the second one.
        if (prev == null || t >= prev.first) latest[key] = t to d
    }
    val saved = quickHomeTypes(enabledTypes).map { type ->
        val customId = isCustomRecordTypePrefKey(type)
        val customType = if (customId) {
            // A quick-home custom key with no matching entity throws rather than silently dropping
            // the card.
            customTypeById[type] ?: error("首页快捷里的自定义类型不存在: $type")
        } else {
            null
        }
        val lastDone = latest[type]?.first
        val data = latest[type]?.second
        DockSnapshot(
            typeKey = type,
            subtitle = data?.let { dockSnapshotText(it, copy) } ?: if (customId) {
                copy(R.string.record_quick_custom)
            } else {
                copy(recordQuickSubRes(type))
            },
            running = false,
            title = customType?.name,
            iconKey = customType?.icon,
            colorHex = customType?.color,
            lastMillis = lastDone,
        )
    }
    // Only breast and sleep sessions are merged here. Walk and custom cards keep their saved
    // state.
    return mergeLiveDockSnapshots(saved, liveBreast, liveSleep, null)
}

/** 进行中会话覆写到对应 dock 卡片的状态文案（running / paused）。 */
fun mergeLiveDockSnapshots(
    saved: List<DockSnapshot>,
    liveBreast: LiveBreastSession?,
    liveSleep: LiveSleepSession?,
    liveWalk: LiveWalkSession? = null,
    liveCustom: LiveCustomSession? = null,
): List<DockSnapshot> = saved.map { snap ->
    when {
        // Status text is the literal "running" or "paused", and the running flag mirrors the
        // session.
        snap.typeKey == "breast" && liveBreast != null ->
            snap.copy(subtitle = if (liveBreast.running) "running" else "paused", running = liveBreast.running)
        // A paused sleep clears durationSec, so only a running sleep carries a live duration.
        snap.typeKey == "sleep" && liveSleep != null ->
            snap.copy(subtitle = if (liveSleep.running) "running" else "paused", running = liveSleep.running, liveElapsedSec = if (liveSleep.running) liveSleep.durationSec else null)
        snap.typeKey == "walk" && liveWalk != null ->
            snap.copy(subtitle = if (liveWalk.running) "running" else "paused", running = liveWalk.running)
        // Custom sessions match the card whose key equals the session's customTypeId.
        liveCustom != null && snap.typeKey == liveCustom.customTypeId ->
            snap.copy(subtitle = if (liveCustom.running) "running" else "paused", running = liveCustom.running)
        else -> snap
    }
}

/** 取不晚于 nowMillis 的最近一次喂奶（亲喂 / 瓶喂）。 */
private fun resolveLastFeed(
    decoded: List<Pair<TraceEntity, RecordData>>,
    nowMillis: Long,
): LastFeed? {
    var best: LastFeed? = null
    var bestStart = Long.MIN_VALUE
    decoded.forEach { (_, data) ->
        val start = feedingStartMillis(data) ?: return@forEach
        // Feeds after nowMillis are skipped. On equal starts the later element wins, as in the
        // dock grouping.
        if (start <= nowMillis && start >= bestStart) {
            // If lastFeedOf yields null, best and bestStart stay unchanged, so that record never
            // blocks an earlier valid feed.
            best = lastFeedOf(data, start) ?: return@forEach
            bestStart = start
        }
    }
    return best
}

/**
 * Only breast and bottle records become a feed. Bottle feeds carry no side.
 */
private fun lastFeedOf(data: RecordData, start: Long): LastFeed? = when (data) {
    is BreastRecordData -> LastFeed(start, ClockFeedKind.Breast, clockSideOf(data.lastSide))
    is BottleRecordData -> LastFeed(start, ClockFeedKind.Bottle, null)
    else -> null
}

/**
 * Both null and "unknown" show no side. Any other unlisted string throws.
 */
private fun clockSideOf(lastSide: String?): ClockFeedSide? = when (lastSide) {
    null -> null
    "left" -> ClockFeedSide.Left
    "right" -> ClockFeedSide.Right
    "unknown" -> null
    else -> error("未知 lastSide: $lastSide")
}

/** 按记录类型生成 dock 卡片的摘要文案。 */
private fun dockSnapshotText(data: RecordData, copy: UiCopy): String = when (data) {
    is BreastRecordData -> formatFeedIntervalMinutes((((data.leftDuration + data.rightDuration).coerceAtLeast(0)) / 60).toLong())
    is BottleRecordData -> "${data.amountMl}ml"
    is DiaperRecordData -> copy(diaperTypeLabelRes(data.diaperType))
    is SleepRecordData -> formatFeedIntervalMinutes((data.durationSec.coerceAtLeast(0) / 60).toLong())
    is GrowthRecordData -> listOfNotNull(
        data.weightKg?.let { "${formatDecimal(it, 2)}kg" },
        data.heightCm?.let { "${formatDecimal(it, 1)}cm" },
        data.headCm?.let { "${copy(R.string.record_field_head)} ${formatDecimal(it, 1)}cm" },
    ).firstOrNull() ?: error("成长记录没有身高体重头围")
    is PumpRecordData -> "${data.totalMl}ml"
    is FoodRecordData -> data.mealFoods().joinToString(" · ") { foodTypeLabel(it, copy) }
    is MedicineRecordData -> data.medicineName
    is TonicRecordData -> data.items.firstOrNull()?.name ?: error("补剂没有项目")
    is TemperatureRecordData -> "${formatDecimal(data.celsius, 1)} ℃"
    is VaccineRecordData -> data.vaccineName
    is WalkRecordData -> formatFeedIntervalMinutes((data.durationSec.coerceAtLeast(0) / 60).toLong())
    is BathRecordData -> data.tagsLine().ifEmpty { copy(R.string.home_washed) }
    is JaundiceRecordData -> jaundiceSitesLine(data, copy)
    is DiaryRecordData -> data.content
    is FirstRecordData -> firstPhrase(data.event, copy)
    is CustomRecordData -> customDockText(data, copy)
}

private fun customDockText(data: CustomRecordData, copy: UiCopy): String {
    if (data.isTimer()) {
        // A timer record must carry durationSec, otherwise checkNotNull throws.
        val duration = checkNotNull(data.durationSec) { "计时记录缺少时长" }
        // Seconds become whole minutes by integer division, with negatives clamped to 0. For
        // example, 125 s gives 2.
        return formatFeedIntervalMinutes((duration.coerceAtLeast(0) / 60).toLong())
    }
    val parts = mutableListOf<String>()
    // The amount is joined straight to the unit, so 150 and "ml" give "150ml". With no unit, the
    // bare number is shown.
    data.amount?.let { parts += "$it${data.unit.orEmpty()}" }
    data.tag?.takeIf { it.isNotBlank() }?.let { parts += it }
    // With no amount and no non-blank tag, the generic custom label is used.
    return parts.joinToString(" · ").ifEmpty { copy(R.string.record_quick_custom) }
}
