/*
 * Reads the bundled growth standards JSON from app assets and parses it.
 */
/*
 * Builds the statistics screen state for the currently selected baby by chaining four shared
 * flows: baby resolution, trace decoding, chart content, and the final UI state. Each stage is
 * kept alive while it has subscribers and for five seconds after the last one leaves. A new baby
 * id or a `refreshBaby` call re-resolves the baby. Its traces are then decoded off the main thread
 * and turned into growth charts and a calendar lower bound. Those results are combined with the
 * user's window and day-start setting into summaries. The setters only write `windowFlow` or
 * `babyTick`, and the combined flows react on their own.
 */
package com.cyvador.bubbook.ui.stats

import android.app.Application
import java.io.IOException
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.datastore.BabyDataStore
import com.cyvador.bubbook.data.datastore.StatsDayStart
import com.cyvador.bubbook.data.datastore.StatsDayStore
import com.cyvador.bubbook.data.datastore.localeEpoch
import com.cyvador.bubbook.data.traces.GrowthRecordData
import com.cyvador.bubbook.data.traces.TraceRepository
import com.cyvador.bubbook.ui.babies.parseBabyBirthdayDate
import com.cyvador.bubbook.ui.home.DecodedTraceCache
import com.cyvador.bubbook.ui.i18n.UiCopy
import com.cyvador.bubbook.ui.localCalendarDays
import com.cyvador.bubbook.ui.share.ShareStandardSummaries
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.stateIn

/**
 * 从 asset 读 NHC 标准表 JSON 并解析；读取失败时抛出 [IllegalStateException]。
 */
private fun loadGrowthStandards(application: Application): GrowthStandardsFile {
    val jsonText =
        try {
            application.assets.open("growth_standards/nhc_wst423_2022.json").bufferedReader().use {
                it.readText()
            }
        } catch (e: IOException) {
            // Any read failure becomes one IllegalStateException type for callers.
            throw IllegalStateException("缺少生长标准资源")
        }
    return parseGrowthStandards(jsonText)
}

/**
 * Holds no mutable state apart from `babyTick` and `windowFlow`. Everything else is derived from
 * those two and from the stores and repositories.
 */
class StatsViewModel(application: Application) : AndroidViewModel(application) {

    private val babyRepo = BabyRepository(application)
    private val traceRepo = TraceRepository(application)

    /**
     * Loaded lazily on first access, which happens inside the `content` combine on
     * `Dispatchers.Default` rather than at construction.
     */
    private val standards: GrowthStandardsFile by lazy {
        loadGrowthStandards(application)
    }

    /**
     * Only its changes matter; incrementing it re-runs `resolveBaby` even when the stored
     * current-baby id is unchanged.
     */
    private val babyTick = MutableStateFlow(0)
    private val windowFlow = MutableStateFlow(StatsWindow())

    /**
     * `runningFold` starts from null and keeps the previously resolved baby when a lookup fails,
     * so a transient error does not blank the screen. A successful lookup that returns null does
     * replace the previous baby.
     */
    private val baby: StateFlow<BabyEntity?> = combine(
        BabyDataStore.currentBabyIdFlow(application).distinctUntilChanged(),
        babyTick
    ) { id, _ -> id }
        .map { id -> resolveBaby(id) }
        .runningFold(null as BabyEntity?) { acc, resolve ->
            if (resolve.failed) acc else resolve.baby
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /** 订阅只绑定当前宝宝 trace；解码放在后台线程。 */
    private val decodedTraces: StateFlow<StatsTraceSnapshot?> =
        baby
            .map { it?.id }
            .distinctUntilChanged()
            .flatMapLatest { babyId ->
                if (babyId == null) {
                    // With no baby the snapshot is null, which makes `content` null and `uiState`
                    // fall back to its placeholder branch.
                    flowOf(null)
                } else {
                    // A fresh cache is created per baby id because `flatMapLatest` restarts here
                    // on every id change. The cache is then reused across every trace emission for
                    // that baby.
                    val cache = DecodedTraceCache()
                    traceRepo.observeTraces(babyId).map { traces ->
                        StatsTraceSnapshot(
                            babyId = babyId,
                            decoded = cache.decode(traces),
                        )
                    }
                }
            }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * `baby` and `decodedTraces` update at different times, so after a switch the snapshot may
     * still belong to the old baby. The id check below yields null until they agree.
     */
    private val content: StateFlow<StatsContent?> = combine(
        baby,
        decodedTraces,
        localCalendarDays(),
        localeEpoch,
    ) { currentBaby, snapshot, today, _ ->
        if (currentBaby == null || snapshot == null || snapshot.babyId != currentBaby.id) {
            null
        } else {
            // Only growth-record payloads feed the charts; every other decoded trace type is
            // dropped here.
            val growthRecords = snapshot.decoded.mapNotNull { (_, data) -> data as? GrowthRecordData }
            val copy = UiCopy.from(application)
            // All three metrics share the same records, baby, standards, zone and copy, and differ
            // only in the `GrowthMetric` passed.
            val charts = GrowthChartArgs(
                height = buildGrowthChartFromRecords(
                    growthRecords,
                    currentBaby,
                    standards,
                    GrowthMetric.Height,
                    today.zone,
                    copy,
                ),
                weight = buildGrowthChartFromRecords(
                    growthRecords,
                    currentBaby,
                    standards,
                    GrowthMetric.Weight,
                    today.zone,
                    copy,
                ),
                head = buildGrowthChartFromRecords(
                    growthRecords,
                    currentBaby,
                    standards,
                    GrowthMetric.Head,
                    today.zone,
                    copy,
                ),
            )
            // The dual chart is derived from the three single charts already built, so it must be
            // computed after them.
            val dual = buildDualGrowthChart(charts, standards, currentBaby, copy)
            StatsContent(
                baby = currentBaby,
                decoded = snapshot.decoded,
                day = today,
                minDate = statsCalendarMinDateFromDecoded(
                    parseBabyBirthdayDate(currentBaby.birthday),
                    snapshot.decoded,
                    nowMillis = today.startMillis,
                    zone = today.zone,
                ),
                growth = charts.copy(dual = dual),
            )
        }
    }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Reference equality is not used here: `content.baby != currentBaby` compares by `equals`. The
     * placeholder branch is taken when content was computed for a different or since-updated baby.
     */
    val uiState: StateFlow<StatsUiState> =
        combine(
            baby,
            windowFlow,
            content,
            localeEpoch,
            StatsDayStore.start(application),
        ) { currentBaby, window, content, _, dayStart ->
            if (content == null || content.baby != currentBaby) {
                StatsUiState(
                    baby = currentBaby,
                    window = window,
                    dayStart = dayStart,
                )
            } else {
                // Sampled once so the window summary and all three share summaries use the same
                // instant.
                val nowMillis = System.currentTimeMillis()
                val copy = UiCopy.from(application)
                val birthday = parseBabyBirthdayDate(content.baby.birthday)
                // 当前窗口的汇总；分享用的三个标准区间与当前窗口相同时直接复用，否则各算一遍。
                val summary = buildFor(content, nowMillis, window, copy, dayStart, birthday, window.range)
                // Each share summary reuses `summary` when it matches the active range. For
                // example, with the window on LAST_7 only TODAY and LAST_30 are computed again.
                val summaries = ShareStandardSummaries(
                    today = if (window.range == StatsRange.TODAY) summary else
                        buildFor(content, nowMillis, window, copy, dayStart, birthday, StatsRange.TODAY),
                    week = if (window.range == StatsRange.LAST_7) summary else
                        buildFor(content, nowMillis, window, copy, dayStart, birthday, StatsRange.LAST_7),
                    month = if (window.range == StatsRange.LAST_30) summary else
                        buildFor(content, nowMillis, window, copy, dayStart, birthday, StatsRange.LAST_30),
                )
                StatsUiState(
                    baby = currentBaby,
                    window = window,
                    summary = summary,
                    shareSummaries = summaries,
                    growthChartArgs = content.growth,
                    minDate = content.minDate,
                    dayStart = dayStart,
                )
            }
        }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), StatsUiState())

    /**
     * The selected day and custom bounds are passed only when `forRange` is the window's own
     * range. Other ranges get nulls and use their default span.
     */
    private fun buildFor(
        content: StatsContent,
        nowMillis: Long,
        window: StatsWindow,
        copy: UiCopy,
        dayStart: StatsDayStart,
        birthday: LocalDate?,
        forRange: StatsRange,
    ): StatsSummary =
        buildStatsSummaryFromDecoded(
            content.decoded,
            forRange,
            nowMillis,
            content.day.zone,
            selectedDay = if (forRange == window.range) window.selectedDay else null,
            copy,
            customStart = if (forRange == window.range) window.customStart else null,
            customEnd = if (forRange == window.range) window.customEnd else null,
            dayStart = dayStart,
            born = birthday,
        )

    /**
     * Increments the tick consumed by the `baby` combine.
     */
    fun refreshBaby() {
        babyTick.value++
    }

    fun setRange(range: StatsRange) {
        // DAY and CUSTOM need dates, so they must come through `selectSpan`. Passing them here
        // throws IllegalStateException.
        check(range != StatsRange.DAY && range != StatsRange.CUSTOM) { "选日和区间请走 selectSpan" }
        windowFlow.value = StatsWindow(range)
    }

    /**
     * Replaces the window as given, with none of the checks `selectSpan` applies.
     */
    fun showWindow(window: StatsWindow) {
        windowFlow.value = window
    }

    /**
     * A single-day span, so it takes the same checks and mapping as `selectSpan`.
     */
    fun selectDay(date: LocalDate) = selectSpan(date, date)

    fun selectSpan(start: LocalDate, end: LocalDate) {
        // Equal start and end are allowed; only start after end throws.
        check(!start.isAfter(end)) { "结束日不能早于开始日: $start..$end" }
        val today = LocalDate.now()
        // Compared against the system default zone's date, not the zone carried in `content.day`.
        check(!end.isAfter(today)) { "不能选未来日期: $end" }
        windowFlow.value =
            when {
                // Choosing today alone maps to TODAY rather than DAY. For example, a span from
                // today to today becomes StatsWindow(TODAY), while yesterday to yesterday becomes
                // DAY with that date.
                start == end && end == today -> StatsWindow(StatsRange.TODAY)
                start == end -> StatsWindow(StatsRange.DAY, start)
                else -> StatsWindow(StatsRange.CUSTOM, customStart = start, customEnd = end)
            }
    }

    /**
     * A null or unknown id falls back to the repository's current-baby resolution. Any exception,
     * including a malformed UUID string, yields `failed = true`.
     */
    private suspend fun resolveBaby(currentBabyId: String?): StatsBabyResolve = try {
        val resolved = if (currentBabyId == null) {
            babyRepo.resolveCurrentBaby()
        } else {
            babyRepo.getBabyById(UUID.fromString(currentBabyId))
                ?: babyRepo.resolveCurrentBaby()
        }
        StatsBabyResolve(baby = resolved, failed = false)
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation from `flatMapLatest` or `stateIn` is not mistaken for
        // a failed lookup.
        throw e
    } catch (e: Exception) {
        // The null baby here is ignored by the `runningFold` in `baby`, which keeps the last good
        // value.
        StatsBabyResolve(baby = null, failed = true)
    }
}
