/*
 * Builds the home screen's day-grouped timeline from stored traces. Each TraceEntity is decoded
 * into RecordData and given a display timestamp. Non-diary records are grouped into DaySections by
 * local epoch day in the given zone, newest first, and the latest diary note for each day is
 * attached to its section. Each entry gets a title, a description, a spoken phrase and, for breast
 * and bottle feeds, the interval since the previous feed start. Live timer sessions (breast,
 * sleep, walk, custom) are merged in afterwards: the saved entry a session edits is removed, then
 * a synthetic in-progress entry is inserted into the section for its start day. Filter helpers
 * narrow the decoded list by type, custom type, diaper subtype and day, and they reject
 * unregistered keys or inconsistent combinations by throwing.
 */
package com.cyvador.bubbook.ui.home

import com.cyvador.bubbook.R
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
import com.cyvador.bubbook.data.traces.RecordDataCodec
import com.cyvador.bubbook.data.traces.SleepRecordData
import com.cyvador.bubbook.data.traces.TemperatureRecordData
import com.cyvador.bubbook.data.traces.TonicRecordData
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.data.traces.VaccineRecordData
import com.cyvador.bubbook.data.traces.WalkRecordData
import com.cyvador.bubbook.data.traces.isTimer
import com.cyvador.bubbook.data.traces.leftoverMl
import com.cyvador.bubbook.ui.i18n.UiCopy
import com.cyvador.bubbook.ui.i18n.bathTagLabel
import com.cyvador.bubbook.ui.i18n.bottleTypeLabel
import com.cyvador.bubbook.ui.i18n.diaperTypeLabelRes
import com.cyvador.bubbook.ui.i18n.firstPhrase
import com.cyvador.bubbook.ui.i18n.foodMealLine
import com.cyvador.bubbook.ui.i18n.jaundiceSitesLine
import com.cyvador.bubbook.ui.i18n.medicineNameLabel
import com.cyvador.bubbook.ui.i18n.peeColorLabel
import com.cyvador.bubbook.ui.i18n.poopColorLabel
import com.cyvador.bubbook.ui.i18n.poopTextureLabel
import com.cyvador.bubbook.ui.i18n.recordShortTitleRes
import com.cyvador.bubbook.ui.i18n.tonicNameLabel
import com.cyvador.bubbook.ui.record.TonicUnits
import com.cyvador.bubbook.ui.record.dayLabel
import com.cyvador.bubbook.ui.record.diaperAmountText
import com.cyvador.bubbook.ui.record.formatDecimal
import com.cyvador.bubbook.ui.record.formatHm
import com.cyvador.bubbook.ui.record.formatTonicAmount
import com.cyvador.bubbook.ui.record.formatTonicItemLine
import com.cyvador.bubbook.ui.record.positionText
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

/**
 * Fixed display order of the filter chips. visibleFilterKeys rejects any landed key not listed
 * here, so a new record type key must be added here or building the filter row throws.
 */
val FILTER_TYPE_ORDER = listOf(
    "breast", "bottle", "pump",
    "diaper", "growth", "sleep", "walk", "bath", "food", "medicine", "tonic", "temperature", "vaccine",
    "jaundice", "first", "diary", "custom",
)

/**
 * Returns the landed keys in FILTER_TYPE_ORDER order, so landed {"diary", "breast"} gives
 * ["breast", "diary"]. The check throws IllegalStateException when landed holds any key missing
 * from the order list. An empty set gives an empty list.
 */
fun visibleFilterKeys(landed: Set<String>): List<String> {
    val unknown = landed - FILTER_TYPE_ORDER.toSet()
    check(unknown.isEmpty()) { "筛选项未登记: $unknown" }
    return FILTER_TYPE_ORDER.filter { it in landed }
}

/**
 * Computes a day header's position in the flat list. The layout is assumed to be headerItemCount
 * leading rows, then each section as one header row followed by its body rows. Example:
 * headerItemCount 1, section A with a diary and 2 entries, then section B; B's header is at 1 + (3
 * + 1) = 5. Returns null when no section has that epochDay.
 */
fun dayHeaderIndex(sections: List<DaySection>, epochDay: Long, headerItemCount: Int = 1): Int? {
    var index = headerItemCount
    for (section in sections) {
        if (section.epochDay == epochDay) return index
        index += section.bodyItemCount() + 1
    }
    return null
}

/**
 * The diary note counts as one body row in addition to the entries. This must match what the list
 * renders, or the indexes from dayHeaderIndex drift.
 */
fun DaySection.bodyItemCount(): Int =
    (if (diary != null) 1 else 0) + entries.size

/**
 * Keeps only diary records and groups them by their own day string, parsed as an ISO local date,
 * not by trace time. Rows are sorted by trace time descending, with ties broken by descending id
 * string, before grouping. groupBy keeps that order, so rows.first() is the latest diary for each
 * day. A malformed day string makes LocalDate.parse throw.
 */
fun latestDiaryByDay(decoded: List<Pair<TraceEntity, RecordData>>): Map<LocalDate, DiaryNote> =
    decoded
        .asSequence()
        .mapNotNull { (trace, data) ->
            val diary = data as? DiaryRecordData ?: return@mapNotNull null
            trace to diary
        }
        .sortedWith(compareByDescending<Pair<TraceEntity, DiaryRecordData>> { it.first.time }.thenByDescending { it.first.id.toString() })
        .groupBy { LocalDate.parse(it.second.day) }
        .mapValues { (day, rows) ->
            val (trace, diary) = rows.first()
            // The note's time comes from the diary payload's own time field, while trace time is
            // used only for choosing the winner.
            DiaryNote(
                id = trace.id,
                day = day,
                mood = diary.mood,
                content = diary.content,
                timeMillis = diary.time,
                weather = diary.weather,
            )
        }

/**
 * Traces the codec cannot decode (null result) are dropped, so they never reach the timeline, the
 * filters or the feed interval chain.
 */
fun decodeTraces(traces: List<TraceEntity>): List<Pair<TraceEntity, RecordData>> =
    traces.mapNotNull { trace -> RecordDataCodec.decodeExternal(trace)?.let { trace to it } }

/**
 * Mixed into the hashed name so that custom live ids live in their own name space.
 */
const val LIVE_CUSTOM_PREFIX = "LIVE_CUSTOM_"

/**
 * Derives a name-based (MD5, version 3) UUID, so the same customTypeId always yields the same id.
 * A live custom card therefore keeps a stable identity across rebuilds. A blank customTypeId fails
 * the check.
 */
fun liveCustomEntryId(customTypeId: String): UUID {
    check(customTypeId.isNotBlank()) { "自定义计时虚卡缺少类型" }
    return UUID.nameUUIDFromBytes("$LIVE_CUSTOM_PREFIX$customTypeId".toByteArray(Charsets.UTF_8))
}

/**
 * Matches the three fixed placeholder ids, or the derived custom id when customTypeId is given. A
 * live session that edits a saved record takes that trace's id instead, so it does not match here.
 */
fun isLiveSyntheticId(id: UUID, customTypeId: String? = null): Boolean =
    id == LIVE_BREAST_ENTRY_ID ||
        id == LIVE_SLEEP_ENTRY_ID ||
        id == LIVE_WALK_ENTRY_ID ||
        (customTypeId != null && id == liveCustomEntryId(customTypeId))

/**
 * An in-progress entry opens the live form only while it carries a synthetic id. A live entry that
 * reuses a saved trace's id returns false.
 */
fun TimelineEntry.opensLiveForm(): Boolean =
    inProgress && isLiveSyntheticId(id, customTypeId)

/**
 * Finished entries can always be swiped away. In-progress entries can be swiped only in running or
 * paused status, and any other liveStatus value throws.
 */
fun TimelineEntry.allowsSwipeDelete(): Boolean =
    if (!inProgress) true
    else when (liveStatus) {
        LIVE_STATUS_PAUSED, LIVE_STATUS_RUNNING -> true
        else -> error("未知进行中状态: $liveStatus")
    }

/**
 * Filters decoded records by type keys, custom type ids, diaper subtype mode and an optional epoch
 * day. Custom records are selected only through customTypeIds, never through a "custom" key in
 * types.
 */
fun filterLedgerDecoded(
    decoded: List<Pair<TraceEntity, RecordData>>,
    types: Set<String>,
    epochDay: Long?,
    zone: ZoneId,
    customTypeIds: Set<String> = emptySet(),
    diaperMode: DiaperFilterMode = DiaperFilterMode.ALL,
): List<Pair<TraceEntity, RecordData>> {
    // Precondition: the "custom" umbrella key must not appear in types.
    check("custom" !in types) { "不要用 custom 总开关筛选" }
    // Precondition: a POOP or PEE diaper mode requires "diaper" to be selected in types.
    check(diaperMode == DiaperFilterMode.ALL || "diaper" in types) { "尿布子筛选要先勾尿布" }
    // With no type, custom or day filter, the input list itself is returned unchanged.
    if (types.isEmpty() && customTypeIds.isEmpty() && epochDay == null) return decoded
    return decoded.filter { (trace, data) ->
        val typeOk = when {
            // Only a day filter is active, so every type passes and only dayOk decides.
            types.isEmpty() && customTypeIds.isEmpty() -> true
            // Custom traces are tested only against customTypeIds, whatever types holds. A custom
            // trace whose payload is not CustomRecordData throws.
            trace.type == "custom" -> {
                val custom = data as? CustomRecordData ?: error("自定义记录缺少类型")
                custom.customTypeId in customTypeIds
            }
            // In POOP or PEE mode, diaper traces are kept by subtype, relying on the earlier check
            // that "diaper" is selected. In ALL mode they fall through to plain type membership.
            trace.type == "diaper" && diaperMode != DiaperFilterMode.ALL -> {
                val diaper = data as? DiaperRecordData ?: error("尿布记录载荷不对: ${trace.id}")
                diaperModeKeeps(diaperMode, diaper.diaperType)
            }
            else -> trace.type in types
        }
        // Diary records match on their stored day string. Other records match on the local day of
        // displayTimeMillis, so a sleep that starts at 23:50 counts on its start day.
        val dayOk = epochDay == null || when (data) {
            is DiaryRecordData -> LocalDate.parse(data.day).toEpochDay() == epochDay
            else -> epochDayOf(displayTimeMillis(trace, data), zone) == epochDay
        }
        typeOk && dayOk
    }
}

/**
 * Only pee, poop and mixed are known, and any other value throws even in ALL mode. Mixed passes
 * both POOP and PEE; POOP drops pee, and PEE drops poop.
 */
fun diaperModeKeeps(mode: DiaperFilterMode, diaperType: String): Boolean = when (diaperType) {
    "pee", "poop", "mixed" -> when (mode) {
        DiaperFilterMode.ALL -> true
        DiaperFilterMode.POOP -> diaperType != "pee"
        DiaperFilterMode.PEE -> diaperType != "poop"
    }
    else -> error("未知尿布类型: $diaperType")
}

/**
 * Only the diaper chip changes its title with the sub-mode. ALL and every other key use the
 * generic short title for that key.
 */
fun filterTitleRes(key: String, diaperMode: DiaperFilterMode): Int =
    when (key) {
        "diaper" -> when (diaperMode) {
            DiaperFilterMode.POOP -> R.string.home_filter_diaper_poop
            DiaperFilterMode.PEE -> R.string.home_filter_diaper_pee
            else -> recordShortTitleRes(key)
        }
        else -> recordShortTitleRes(key)
    }

/**
 * Turns the epoch day into a month/day string and then wraps it in the day-filter hint template.
 */
fun dayFilterHintText(epochDay: Long, copy: UiCopy): String {
    val date = LocalDate.ofEpochDay(epochDay)
    return copy(R.string.home_filter_day, copy(R.string.date_month_day, date.monthValue, date.dayOfMonth))
}

/**
 * Without a day filter every live session is shown. With one, a session shows only if its start
 * falls on that local day in zone.
 */
fun liveSessionMatchesDayFilter(startMs: Long, epochDay: Long?, zone: ZoneId): Boolean =
    epochDay == null || epochDayOf(startMs, zone) == epochDay

/**
 * The defaults read the wall clock and the system zone. Pass explicit values for repeatable
 * output.
 */
fun buildHomeTimeline(
    traces: List<TraceEntity>,
    nowMillis: Long = System.currentTimeMillis(),
    zone: ZoneId = ZoneId.systemDefault(),
    copy: UiCopy,
): HomeTimeline =
    buildHomeTimelineFromDecoded(decodeTraces(traces), nowMillis, zone, copy)

fun buildHomeTimelineFromDecoded(
    decoded: List<Pair<TraceEntity, RecordData>>,
    nowMillis: Long,
    zone: ZoneId,
    copy: UiCopy,): HomeTimeline {
    // Today's date in zone, used only to choose each section's label.
    val today = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()
    // Sorted newest first by display time. groupBy keeps this order, so entries inside each day
    // are newest first as well.
    val sorted = decoded.sortedByDescending { (trace, data) -> displayTimeMillis(trace, data) }

    // Collects every breast and bottle record with its resolved start time and sorts them in
    // ascending order across all days, not per day.
    val fedSorted = decoded
        .mapNotNull { (trace, data) ->
            val feedAt = feedingStartMillis(data) ?: return@mapNotNull null
            trace.id to feedAt
        }
        .sortedBy { it.second }
    
    // Maps each feed's id to the start time of the feed just before it; the earliest feed gets no
    // mapping. Example: feeds starting at 08:00 and 11:00 map the second to 08:00, which later
    // gives "3h". sortedBy is stable, so feeds with equal starts keep their decoded order.
    val prevFeedById = buildMap<UUID, Long> {
        for (k in 1 until fedSorted.size) {
            put(fedSorted[k].first, fedSorted[k - 1].second)
        }
    } 

    // Diaries are excluded from the entries. Each one instead becomes its section's diary note,
    // keyed by the diary's own day.
    val diaryByDay: Map<LocalDate, DiaryNote> = latestDiaryByDay(decoded)
    val diaryByEpoch = diaryByDay.mapKeys { (date) -> date.toEpochDay() }

    val ledgerByEpoch = sorted
        .filter { (_, data) -> data !is DiaryRecordData }
        .groupBy { (trace, data) -> epochDayOf(displayTimeMillis(trace, data), zone) }

    // Takes the union of days with entries and days with a diary. A day that has only a diary
    // still gets a section, with an empty entries list.
    val sections = (ledgerByEpoch.keys + diaryByEpoch.keys)
        .sortedDescending()
        .map { epochDay ->
            val date = LocalDate.ofEpochDay(epochDay)
            DaySection(
                epochDay = epochDay,
                label = dayLabel(date, today, copy),
                entries = (ledgerByEpoch[epochDay] ?: emptyList()).map { (trace, data) ->
                    entryOf(trace, data, prevFeedById[trace.id], copy)
                },
                diary = diaryByEpoch[epochDay],
            )
        }

    return HomeTimeline(sections)
}

/**
 * Placeholder ids for live sessions not yet tied to a saved trace. They differ only in the low
 * bits, and isLiveSyntheticId recognizes exactly these three.
 */
val LIVE_BREAST_ENTRY_ID: UUID = UUID(0, 1)
val LIVE_SLEEP_ENTRY_ID: UUID = UUID(0, 2)
val LIVE_WALK_ENTRY_ID: UUID = UUID(0, 3)
/**
 * The only liveStatus values that allowsSwipeDelete accepts for in-progress entries.
 */
const val LIVE_STATUS_RUNNING = "running"
const val LIVE_STATUS_PAUSED = "paused"

/**
 * Builds the in-progress breastfeeding card. When the session edits a saved record, the card
 * reuses sourceTraceId as its id. The side durations in desc are clamped to zero, but
 * breastPhraseDesc requires both second counts to be non-negative.
 */
fun liveBreastEntry(
    session: LiveBreastSession,
    prevFeedStartMs: Long?,
    copy: UiCopy,
): TimelineEntry =
    TimelineEntry(
        id = session.sourceTraceId ?: LIVE_BREAST_ENTRY_ID,
        typeKey = "breast",
        timeMillis = session.startMs,
        title = copy(R.string.record_title_breast),
        desc = copy(
            R.string.home_timeline_breast_live,
            formatBreastSideMinutes(session.leftSeconds, copy),
            formatBreastSideMinutes(session.rightSeconds, copy),
        ),
        note = session.note,
        intervalText = prevFeedStartMs?.let {
            // The interval is floored to whole minutes: a gap of 125,000 ms gives 2, shown as
            // "2m". A previous start later than the session start is clamped to 0, so the
            // non-negative check in the formatter cannot fail.
            formatFeedIntervalMinutes(((session.startMs - it) / 60_000L).coerceAtLeast(0))
        },
        inProgress = true,
        liveStatus = if (session.running) LIVE_STATUS_RUNNING else LIVE_STATUS_PAUSED,
        phrase = copy(R.string.home_phrase_breast_live),
        phraseDesc = breastPhraseDesc(session.leftSeconds, session.rightSeconds, copy),
        durationSec = (session.leftSeconds + session.rightSeconds).toLong(),
        endMillis = null,
    )

/**
 * The displayed desc clamps a negative duration to 0, but durationSec passes the session value
 * through unchanged.
 */
fun liveSleepEntry(session: LiveSleepSession, copy: UiCopy): TimelineEntry =
    TimelineEntry(
        id = session.sourceTraceId ?: LIVE_SLEEP_ENTRY_ID,
        typeKey = "sleep",
        timeMillis = session.startMs,
        title = copy(R.string.record_title_sleep),
        desc = formatRecordDuration(session.durationSec.coerceAtLeast(0).toLong(), copy),
        note = null,
        intervalText = null,
        inProgress = true,
        liveStatus = if (session.running) LIVE_STATUS_RUNNING else LIVE_STATUS_PAUSED,
        phrase = copy(R.string.home_phrase_sleep_live),
        phraseDesc = "",
        durationSec = session.durationSec.toLong(),
        endMillis = null,
    )

/**
 * First removes the saved entry this session edits, so it does not appear twice. Then it finds the
 * previous feed and inserts the live card. With a null session, sourceTraceId is null as well, so
 * the timeline comes back unchanged.
 */
fun mergeLiveBreastSession(
    timeline: HomeTimeline,
    session: LiveBreastSession?,
    nowMillis: Long,
    zone: ZoneId,
    copy: UiCopy,
): HomeTimeline {
    val base = withoutEntry(timeline, session?.sourceTraceId)
    if (session == null) return base
    // Relies on sections and entries being ordered newest first. The first feeding entry that
    // starts before the session is therefore the nearest earlier feed.
    val prevFeedStartMs = base.sections.asSequence()
        .flatMap { it.entries.asSequence() }
        .filter { it.isFeeding() }
        .firstOrNull { it.timeMillis < session.startMs }
        ?.timeMillis
    val live = liveBreastEntry(session, prevFeedStartMs, copy)
    return HomeTimeline(insertLiveTimelineEntry(base.sections, live, nowMillis, zone, copy))
}

/**
 * Sleep uses the shared duration-session path; no feed interval is involved.
 */
fun mergeLiveSleepSession(
    timeline: HomeTimeline,
    session: LiveSleepSession?,
    nowMillis: Long,
    zone: ZoneId,
    copy: UiCopy,
): HomeTimeline =
    mergeLiveDurationSession(timeline, session, session?.sourceTraceId, nowMillis, zone, copy) {
        liveSleepEntry(it, copy)
    }

fun liveWalkEntry(session: LiveWalkSession, copy: UiCopy): TimelineEntry =
    TimelineEntry(
        id = session.sourceTraceId ?: LIVE_WALK_ENTRY_ID,
        typeKey = "walk",
        timeMillis = session.startMs,
        title = copy(R.string.record_title_walk),
        desc = formatRecordDuration(session.durationSec.coerceAtLeast(0).toLong(), copy),
        note = null,
        intervalText = null,
        inProgress = true,
        liveStatus = if (session.running) LIVE_STATUS_RUNNING else LIVE_STATUS_PAUSED,
        phrase = copy(R.string.home_phrase_walk_live),
        phraseDesc = "",
        durationSec = session.durationSec.toLong(),
        endMillis = null,
    )

/**
 * Walk uses the same shared path as sleep.
 */
fun mergeLiveWalkSession(
    timeline: HomeTimeline,
    session: LiveWalkSession?,
    nowMillis: Long,
    zone: ZoneId,
    copy: UiCopy,
): HomeTimeline =
    mergeLiveDurationSession(timeline, session, session?.sourceTraceId, nowMillis, zone, copy) {
        liveWalkEntry(it, copy)
    }

/**
 * The id falls back to the derived per-type UUID, so each custom type has at most one distinct
 * synthetic card. The title and phrase use the session's own name text.
 */
fun liveCustomEntry(session: LiveCustomSession, copy: UiCopy): TimelineEntry =
    TimelineEntry(
        id = session.sourceTraceId ?: liveCustomEntryId(session.customTypeId),
        typeKey = "custom",
        timeMillis = session.startMs,
        title = session.name,
        desc = formatRecordDuration(session.durationSec.coerceAtLeast(0).toLong(), copy),
        note = null,
        intervalText = null,
        inProgress = true,
        liveStatus = if (session.running) LIVE_STATUS_RUNNING else LIVE_STATUS_PAUSED,
        customTypeId = session.customTypeId,
        iconKey = session.icon,
        colorHex = session.color,
        phrase = session.name,
        phraseDesc = "",
        durationSec = session.durationSec.toLong(),
        endMillis = null,
    )

fun mergeLiveCustomSession(
    timeline: HomeTimeline,
    session: LiveCustomSession?,
    nowMillis: Long,
    zone: ZoneId,
    copy: UiCopy,
): HomeTimeline =
    mergeLiveDurationSession(timeline, session, session?.sourceTraceId, nowMillis, zone, copy) {
        liveCustomEntry(it, copy)
    }

/**
 * Shared merge for timer sessions without feed logic. It drops the edited saved entry, then
 * inserts whatever toEntry builds from the non-null session.
 */
private fun <T : Any> mergeLiveDurationSession(
    timeline: HomeTimeline,
    session: T?,
    sourceTraceId: UUID?,
    nowMillis: Long,
    zone: ZoneId,
    copy: UiCopy,
    toEntry: (T) -> TimelineEntry,
): HomeTimeline {
    val base = withoutEntry(timeline, sourceTraceId)
    if (session == null) return base
    return HomeTimeline(insertLiveTimelineEntry(base.sections, toEntry(session), nowMillis, zone, copy))
}

/**
 * Removes the first entry with a matching id from each section. A section is dropped entirely when
 * that entry was its only row and it has no diary. A null id returns the timeline as is.
 */
private fun withoutEntry(timeline: HomeTimeline, id: UUID?): HomeTimeline {
    if (id == null) return timeline
    val trimmed = timeline.sections.mapNotNull { section ->
        val entryIndex = section.entries.indexOfFirst { it.id == id }
        when {
            entryIndex < 0 -> section
            section.entries.size == 1 && section.diary == null -> null
            else -> section.copy(entries = section.entries.toMutableList().apply { removeAt(entryIndex) })
        }
    }
    return HomeTimeline(trimmed)
}

/**
 * Puts the live entry into the section for its start day. An existing section gets the entry
 * appended and re-sorted newest first. Otherwise a new diary-less section is added and all
 * sections are re-sorted by epochDay, newest first. The new section's label is computed against
 * today at nowMillis.
 */
private fun insertLiveTimelineEntry(
    sections: List<DaySection>,
    live: TimelineEntry,
    nowMillis: Long,
    zone: ZoneId,
    copy: UiCopy,
): List<DaySection> {
    val today = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()
    val liveEpochDay = Instant.ofEpochMilli(live.timeMillis).atZone(zone).toLocalDate().toEpochDay()
    val existing = sections.any { it.epochDay == liveEpochDay }
    return if (existing) {
        sections.map { section ->
            if (section.epochDay != liveEpochDay) section
            else section.copy(entries = (section.entries + live).sortedByDescending { it.timeMillis })
        }
    } else {
        (sections + DaySection(
            epochDay = liveEpochDay,
            label = dayLabel(LocalDate.ofEpochDay(liveEpochDay), today, copy),
            entries = listOf(live),
        )).sortedByDescending { it.epochDay }
    }
}
/**
 * Used only to find the previous feed when a live breast session is merged.
 */
private fun TimelineEntry.isFeeding(): Boolean =
    typeKey == "breast" || typeKey == "bottle"

/**
 * Converts a millisecond instant to the epoch day of its local date in zone. The same instant can
 * fall on different days in different zones.
 */
private fun epochDayOf(millis: Long, zone: ZoneId): Long =
    Instant.ofEpochMilli(millis).atZone(zone).toLocalDate().toEpochDay()

/**
 * Builds one entry for a freshly saved trace. No previous-feed context is passed, so feedInterval
 * is always null here.
 */
fun savedTraceEntry(trace: TraceEntity, data: RecordData, copy: UiCopy): TimelineEntry =
    entryOf(trace, data, prevFeedStartMillis = null, copy)

private fun entryOf(
    trace: TraceEntity,
    data: RecordData,
    prevFeedStartMillis: Long?,
    copy: UiCopy,
): TimelineEntry {
    // feedStart is non-null only for breast and bottle records, and an interval appears only when
    // a previous feed start is also known.
    val feedStart = feedingStartMillis(data)
    val feedInterval = if (feedStart != null && prevFeedStartMillis != null) {
        // Example: a feed starting at 10:30 after a previous start at 07:45 gives 165 minutes,
        // shown as "2h45m".
        formatFeedIntervalMinutes(((feedStart - prevFeedStartMillis) / 60_000L).coerceAtLeast(0))
    } else {
        null
    }
    // timeMillis uses the same display time as grouping and filtering, not trace.time, so the card
    // sorts under the day it was filed in.
    val displayMillis = displayTimeMillis(trace, data)
    val desc = entryDesc(data, copy)
    // For many point types the spoken line reuses desc, so desc must be computed first.
    val spoken = spokenLine(data, desc, copy)
    // A blank note and a blank or whitespace-only recordedByLabel become null. The custom fields
    // are filled only for CustomRecordData.
    return TimelineEntry(
        id = trace.id,
        typeKey = trace.type,
        timeMillis = displayMillis,
        title = entryTitle(data, copy),
        desc = desc,
        note = trace.note?.takeIf { it.isNotBlank() },
        intervalText = feedInterval,
        customTypeId = (data as? CustomRecordData)?.customTypeId,
        iconKey = (data as? CustomRecordData)?.icon,
        colorHex = (data as? CustomRecordData)?.color,
        detail = (data as? CustomRecordData)?.let { customSecondary(it) },
        phrase = spoken.phrase,
        phraseDesc = spoken.desc,
        durationSec = spoken.durationSec,
        endMillis = spoken.endMillis,
        recordedByLabel = trace.recordedByLabel?.trim()?.takeIf { it.isNotEmpty() },
    )
}

/**
 * A when expression with no else branch must be exhaustive over RecordData, so adding a subtype
 * will not compile until it is handled here. As-needed medicine units switch to the phrase
 * template. Vaccine and custom titles use their stored names as they are.
 */
private fun entryTitle(data: RecordData, copy: UiCopy): String = when (data) {
    is BreastRecordData -> copy(R.string.record_title_breast)
    is BottleRecordData -> copy(R.string.home_timeline_bottle_title, bottleTypeLabel(data.bottleType, copy))
    is DiaperRecordData -> copy(R.string.home_timeline_diaper_title, copy(diaperTypeLabelRes(data.diaperType)))
    is GrowthRecordData -> copy(R.string.record_title_growth)
    is SleepRecordData -> copy(R.string.record_title_sleep)
    is FoodRecordData -> copy(R.string.home_phrase_ate)
    is MedicineRecordData -> copy(
        if (TonicUnits.isAsNeeded(data.unit)) R.string.phrase_medicine_n else R.string.home_timeline_medicine_title,
        medicineNameLabel(data.medicineName, copy),
    )
    is TonicRecordData -> copy(R.string.record_title_tonic)
    is TemperatureRecordData -> copy(R.string.record_title_temperature)
    is VaccineRecordData -> data.vaccineName
    is PumpRecordData -> copy(R.string.record_title_pump)
    is WalkRecordData -> copy(R.string.record_title_walk)
    is BathRecordData -> copy(R.string.record_title_bath)
    is JaundiceRecordData -> copy(R.string.home_phrase_jaundice)
    is DiaryRecordData -> copy(R.string.record_title_diary)
    is FirstRecordData -> firstPhrase(data.event, copy)
    is CustomRecordData -> data.name
}

private fun entryDesc(data: RecordData, copy: UiCopy): String = when (data) {
    is BreastRecordData -> {
        // The total is clamped at zero; each side is clamped separately inside
        // formatBreastSideMinutes.
        val total = (data.leftDuration + data.rightDuration).coerceAtLeast(0)
        copy(
            R.string.home_timeline_breast_sides,
            formatBreastSideMinutes(data.leftDuration, copy),
            formatBreastSideMinutes(data.rightDuration, copy),
            formatRecordDuration(total.toLong(), copy),
        )
    }
    is BottleRecordData -> {
        // The duration runs from the resolved start to the end time, in whole seconds. When no
        // start was recorded it is 0 and shows as "0m". A positive leftover switches to the
        // leftover template.
        val dur = formatRecordDuration(((data.endTime - resolvedBottleStart(data)) / 1000L).coerceAtLeast(0), copy)
        val leftover = data.leftoverMl()
        if (leftover > 0) copy(R.string.home_timeline_bottle_leftover, data.amountMl, leftover, dur)
        else copy(R.string.home_timeline_bottle, data.amountMl, dur)
    }
    is DiaperRecordData -> {
        // The pee part appears only for pee or mixed diapers that have a color. The poop part
        // joins the color and texture labels directly, with no separator. The amount is always
        // appended last, and all parts are joined with " · ".
        val parts = mutableListOf<String>()
        if (data.diaperType == "pee" || data.diaperType == "mixed") {
            data.peeColor?.let { parts.add(copy(R.string.home_timeline_diaper_pee, peeColorLabel(it, copy))) }
        }
        if (data.diaperType == "poop" || data.diaperType == "mixed") {
            val poop = buildString {
                data.poopColor?.let { append(poopColorLabel(it, copy)) }
                data.poopTexture?.let { append(poopTextureLabel(it, copy)) }
            }
            if (poop.isNotEmpty()) parts.add(copy(R.string.home_timeline_diaper_poop, poop))
        }
        // The amount part is added whatever the diaper type, so desc is never empty for a diaper.
        parts.add(copy(R.string.home_timeline_diaper_amount, copy(diaperAmountText(data.amount))))
        parts.joinToString(" · ")
    }
    is GrowthRecordData -> listOfNotNull(
        data.heightCm?.let { copy(R.string.home_timeline_growth_height, formatDecimal(it, 1)) },
        data.weightKg?.let { copy(R.string.home_timeline_growth_weight, formatDecimal(it, 2)) },
        data.headCm?.let { copy(R.string.home_timeline_growth_head, formatDecimal(it, 1)) },
    ).joinToString(" · ")
    is SleepRecordData -> {
        // A position of "none" shows the duration alone; otherwise the localized position text
        // follows it.
        val dur = formatRecordDuration(data.durationSec.toLong(), copy)
        if (data.position == "none") dur
        else "$dur · ${copy(positionText(data.position))}"
    }
    is FoodRecordData -> foodMealLine(data, copy)
    is MedicineRecordData -> medicineDoseLabel(data, copy)
    is TonicRecordData -> data.items.joinToString(" · ") { item ->
        formatTonicItemLine(item.copy(name = tonicNameLabel(item.name, copy)), medicineUnitLabel(item.unit, copy))
    }
    is TemperatureRecordData -> "${formatDecimal(data.celsius, 1)} ℃"
    is VaccineRecordData -> copy(R.string.home_timeline_vaccine_dose, data.doseNumber, data.totalDoses)
    is PumpRecordData -> copy(R.string.home_timeline_pump, data.leftMl, data.rightMl, data.totalMl)
    is WalkRecordData -> formatRecordDuration(data.durationSec.toLong(), copy)
    is BathRecordData -> data.tags.joinToString(" · ") { bathTagLabel(it, copy) }
    is JaundiceRecordData -> jaundiceSitesLine(data, copy)
    is DiaryRecordData -> data.content
    is FirstRecordData -> ""
    is CustomRecordData -> customDesc(data, copy)
}

/** 内置单位取文案，其余单位原样显示 */
private fun medicineUnitLabel(unit: String, copy: UiCopy): String =
    if (unit.isEmpty()) "" else if (unit in TonicUnits.ALL) copy(TonicUnits.label(unit)) else unit

/**
 * As-needed units produce an empty string. Otherwise the amount text is followed directly by the
 * unit label, with no space. A null amount leaves only the unit label, which may itself be empty.
 */
private fun medicineDoseLabel(data: MedicineRecordData, copy: UiCopy): String {
    if (TonicUnits.isAsNeeded(data.unit)) return ""
    val unitLabel = medicineUnitLabel(data.unit, copy)
    val amount = data.amount
    if (amount != null) {
        val part = formatTonicAmount(amount)
        return if (unitLabel.isEmpty()) part else "$part$unitLabel"
    }
    return unitLabel
}

/**
 * Only breast and bottle records have a feeding start. The explicit null branches keep the when
 * exhaustive, so a new subtype must choose here.
 */
fun feedingStartMillis(data: RecordData): Long? = when (data) {
    is BreastRecordData -> resolvedBreastStart(data)
    is BottleRecordData -> resolvedBottleStart(data)
    is DiaperRecordData -> null
    is GrowthRecordData -> null
    is SleepRecordData -> null
    is FoodRecordData -> null
    is MedicineRecordData -> null
    is TonicRecordData -> null
    is TemperatureRecordData -> null
    is VaccineRecordData -> null
    is PumpRecordData -> null
    is WalkRecordData -> null
    is BathRecordData -> null
    is JaundiceRecordData -> null
    is FirstRecordData -> null
    is DiaryRecordData -> null
    is CustomRecordData -> null
}

/** 账本与筛选用的戳位 */
fun displayTimeMillis(trace: TraceEntity, data: RecordData): Long = when (data) {
    is SleepRecordData -> if (data.startTime > 0) data.startTime else data.endTime
    is WalkRecordData -> if (data.startTime > 0) data.startTime else data.endTime
    is CustomRecordData -> if (data.isTimer()) {
        // Sleep and walk use their start time when it is positive and fall back to the end time
        // otherwise. Timer custom records use startTime, and one without it throws, aborting the
        // whole build or filter call.
        data.startTime ?: error("计时记录缺少开始")
    } else {
        // Non-timer custom records use their own time field; all remaining types use the feeding
        // start or else trace.time.
        data.time
    }
    else -> feedingStartMillis(data) ?: trace.time
}

/**
 * Timer records show their duration and throw if it is missing. Other records show the amount with
 * its unit appended directly, then the tag, joined with " · "; with neither present the result is
 * "".
 */
private fun customDesc(data: CustomRecordData, copy: UiCopy): String {
    if (data.isTimer()) {
        return formatRecordDuration((data.durationSec ?: error("计时记录缺少时长")).toLong(), copy)
    }
    val parts = buildList {
        data.amount?.let { add("$it${data.unit.orEmpty()}") }
        data.tag?.let { add(it) }
    }
    return parts.joinToString(" · ")
}

/**
 * Only timer records get a secondary line: the start and end times, each formatted by formatHm.
 * Both times are required, and a missing one throws.
 */
private fun customSecondary(data: CustomRecordData): String? {
    if (!data.isTimer()) return null
    val start = data.startTime ?: error("计时记录缺少开始")
    val end = data.endTime ?: error("计时记录缺少结束")
    return "${formatHm(start)} – ${formatHm(end)}"
}

/**
 * Uses startTime when it is positive. Otherwise the start is computed back from the end: an end of
 * 10:00:00 with 600 + 300 side seconds gives 09:45:00. With no durations either, it falls back to
 * the end time.
 */
private fun resolvedBreastStart(data: BreastRecordData): Long =
    when {
        data.startTime > 0L -> data.startTime
        data.leftDuration + data.rightDuration > 0 -> data.endTime - (data.leftDuration + data.rightDuration) * 1000L
        else -> data.endTime
    }

/**
 * Without a positive start, the start equals the end, which gives a zero duration.
 */
private fun resolvedBottleStart(data: BottleRecordData): Long =
    if (data.startTime > 0L) data.startTime else data.endTime

/**
 * 1 to 59 seconds shows the under-a-minute text. Zero and 60 or more are floored to whole minutes,
 * so 0 gives "0m" and 119 gives "1m". A negative value fails the check in
 * formatFeedIntervalMinutes.
 */
private fun formatRecordDuration(seconds: Long, copy: UiCopy): String =
    if (seconds in 1..59) copy(R.string.duration_under_minute)
    else formatFeedIntervalMinutes(seconds / 60)

/** 单侧哺乳时长短式，负数按 0 计 */
fun formatBreastSideMinutes(totalSeconds: Int, copy: UiCopy): String =
    formatRecordDuration(totalSeconds.coerceAtLeast(0).toLong(), copy)

/**
 * The spoken form of formatRecordDuration. Zero seconds gives the minute template with 0, and a
 * negative input throws.
 */
fun formatSpokenDuration(seconds: Long, copy: UiCopy): String {
    check(seconds >= 0) { "时长不能为负: $seconds" }
    return if (seconds in 1..59) copy(R.string.duration_under_minute)
    else formatSpokenMinutes(seconds / 60, copy)
}

/**
 * Builds the spoken phrase, its description, and the duration and end time when present. Timed
 * records carry both duration and end; point events carry neither. Desc is reused for most point
 * types.
 */
private fun spokenLine(data: RecordData, desc: String, copy: UiCopy): SpokenLine = when (data) {
    is BreastRecordData -> SpokenLine(
        phrase = copy(R.string.home_phrase_breast),
        desc = breastPhraseDesc(data.leftDuration, data.rightDuration, copy),
        durationSec = (data.leftDuration + data.rightDuration).toLong(),
        endMillis = data.endTime,
    )
    is BottleRecordData -> bottleSpoken(data, copy)
    is PumpRecordData -> pointSpoken(copy(R.string.home_phrase_pump), copy(R.string.home_phrase_pump_desc, data.leftMl, data.rightMl, data.totalMl))
    is DiaperRecordData -> pointSpoken(copy(R.string.home_phrase_diaper), "${copy(diaperTypeLabelRes(data.diaperType))} · $desc")
    is SleepRecordData -> {
        // A negative sleep duration fails here, which is earlier than any formatting step.
        check(data.durationSec >= 0) { "睡眠时长不能为负" }
        val label = copy(R.string.home_phrase_sleep)
        val pos = if (data.position != "none") copy(positionText(data.position)) else ""
        SpokenLine(label, pos, data.durationSec.toLong(), data.endTime)
    }
    is WalkRecordData -> {
        // Walk is treated like sleep but has no position text.
        check(data.durationSec >= 0) { "散步时长不能为负" }
        SpokenLine(copy(R.string.home_phrase_walk), "", data.durationSec.toLong(), data.endTime)
    }
    is GrowthRecordData -> pointSpoken(copy(R.string.home_phrase_growth), desc)
    is FoodRecordData -> pointSpoken(copy(R.string.home_phrase_ate), desc)
    is MedicineRecordData -> pointSpoken(copy(R.string.phrase_medicine_n, medicineNameLabel(data.medicineName, copy)), desc)
    is TonicRecordData -> pointSpoken(copy(R.string.home_phrase_tonic), desc)
    is TemperatureRecordData -> pointSpoken(copy(R.string.home_phrase_temperature), desc)
    is VaccineRecordData -> pointSpoken(copy(R.string.home_phrase_vaccine, data.vaccineName), desc)
    is BathRecordData -> pointSpoken(copy(R.string.home_phrase_bath), desc)
    is JaundiceRecordData -> pointSpoken(copy(R.string.home_phrase_jaundice), desc)
    is DiaryRecordData -> pointSpoken(copy(R.string.record_title_diary), desc)
    is FirstRecordData -> pointSpoken(firstPhrase(data.event, copy), desc)
    is CustomRecordData -> if (data.isTimer()) {
        // Timer custom records must carry both a duration and an end time, or this throws.
        val dur = data.durationSec ?: error("计时记录缺少时长")
        val end = data.endTime ?: error("计时记录缺少结束")
        SpokenLine(data.name, "", dur.toLong(), end)
    } else {
        pointSpoken(data.name, desc)
    }
}

/**
 * Point events have no duration and no end time.
 */
private fun pointSpoken(phrase: String, desc: String) =
    SpokenLine(phrase = phrase, desc = desc, durationSec = null, endMillis = null)

/**
 * Picks the template according to which sides are positive. When both are zero the description is
 * empty. Negative input fails the check.
 */
private fun breastPhraseDesc(leftSec: Int, rightSec: Int, copy: UiCopy): String {
    check(leftSec >= 0 && rightSec >= 0) { "母乳时长不能为负" }
    val leftPart = formatSpokenDuration(leftSec.toLong(), copy)
    val rightPart = formatSpokenDuration(rightSec.toLong(), copy)
    return when {
        leftSec > 0 && rightSec > 0 -> copy(R.string.home_phrase_breast_sides, leftPart, rightPart)
        leftSec > 0 -> copy(R.string.home_phrase_breast_left, leftPart)
        rightSec > 0 -> copy(R.string.home_phrase_breast_right, rightPart)
        else -> ""
    }
}

/**
 * Durations under one second count as point events, with null duration and end; a record without a
 * start therefore gets null. An end time earlier than the start fails the check.
 */
private fun bottleSpoken(data: BottleRecordData, copy: UiCopy): SpokenLine {
    val start = resolvedBottleStart(data)
    val durMs = data.endTime - start
    check(durMs >= 0) { "奶瓶结束早于开始" }
    val durationSec = if (durMs < 1000L) null else durMs / 1000L
    // Two specific bottleType values get the dedicated phrase without a type label; all other
    // types embed bottleTypeLabel.
    val summary = if (data.bottleType == "母乳" || data.bottleType == "母乳袋") {
        copy(R.string.home_phrase_bottle_breast)
    } else {
        copy(R.string.home_phrase_bottle, bottleTypeLabel(data.bottleType, copy))
    }
    val leftover = data.leftoverMl()
    val desc = if (leftover > 0) copy(R.string.home_phrase_bottle_left, data.amountMl, leftover)
    else copy(R.string.home_phrase_bottle_ml, data.amountMl)
    return SpokenLine(summary, desc, durationSec, if (durationSec != null) data.endTime else null)
}

/** 播报用：N 小时 M 分钟 */
fun formatSpokenMinutes(totalMinutes: Long, copy: UiCopy): String {
    // Example: 125 gives h 2 and m 5 with the hours-and-minutes template, 120 gives the hours
    // template, and 45 or 0 gives the minutes template.
    check(totalMinutes >= 0) { "分钟数不能为负: $totalMinutes" }
    val h = totalMinutes / 60
    val m = totalMinutes % 60
    return when {
        h == 0L -> copy(R.string.duration_spoken_m, m)
        m == 0L -> copy(R.string.duration_spoken_h, h)
        else -> copy(R.string.duration_spoken_hm, h, m)
    }
}

/** 符号短式：4h20m */
fun formatFeedIntervalMinutes(totalMinutes: Long): String {
    // Example: 125 gives "2h5m", 60 gives "1h", and 0 gives "0m". Negative input throws.
    check(totalMinutes >= 0) { "分钟数不能为负: $totalMinutes" }
    val h = totalMinutes / 60
    val m = totalMinutes % 60
    return when {
        h == 0L -> "${m}m"
        m == 0L -> "${h}h"
        else -> "${h}h${m}m"
    }
}

/**
 * The clock text follows timeMillis, which is the display time, not the trace's stored time.
 */
fun TimelineEntry.timeText(): String = formatHm(timeMillis)
