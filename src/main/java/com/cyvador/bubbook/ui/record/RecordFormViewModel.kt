/*
 * Backs a record-entry form. It fixes the account that opened the form and resolves the baby. It
 * loads, saves and trashes traces, and serves prefill data and care-name catalogs through the data
 * repositories. For the shared breast, walk and sleep timers, the form binds to the timer session
 * only while the opening account owns it, and it records the ownership version at that moment.
 * When the view model is cleared, it resets the timer of the bound type only if ownership, baby,
 * trace and timer state are all unchanged. bindType and a successful awaitTimerSession must both
 * happen before clearing for any reset to take place.
 */
package com.cyvador.bubbook.ui.record

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.cyvador.bubbook.data.auth.AuthRepository
import com.cyvador.bubbook.data.auth.LocalAccount
import com.cyvador.bubbook.data.auth.currentLocalUserId
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.care.CareCatalogRepository
import com.cyvador.bubbook.data.datastore.PumpLocationStore
import com.cyvador.bubbook.data.datastore.mergeHistoricalCareName
import com.cyvador.bubbook.data.inventory.MilkInventoryRepository
import com.cyvador.bubbook.data.inventory.MilkLotDeduct
import com.cyvador.bubbook.data.traces.BathRecordData
import com.cyvador.bubbook.data.traces.BottleRecordData
import com.cyvador.bubbook.data.traces.DiaperRecordData
import com.cyvador.bubbook.data.traces.FirstRecordData
import com.cyvador.bubbook.data.traces.FoodRecordData
import com.cyvador.bubbook.data.traces.GrowthRecordData
import com.cyvador.bubbook.data.traces.JaundiceRecordData
import com.cyvador.bubbook.data.traces.MedicineRecordData
import com.cyvador.bubbook.data.traces.PumpRecordData
import com.cyvador.bubbook.data.traces.RecordData
import com.cyvador.bubbook.data.traces.RecordDataCodec
import com.cyvador.bubbook.data.traces.TonicRecordData
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.data.traces.TraceRepository
import com.cyvador.bubbook.data.traces.firstIsPreset
import com.cyvador.bubbook.ui.feed.FeedTimer
import com.cyvador.bubbook.ui.feed.FeedTimerState
import com.cyvador.bubbook.ui.sleep.SleepTimerState
import com.cyvador.bubbook.ui.sleep.sleepTimer
import com.cyvador.bubbook.ui.walk.WalkTimerState
import com.cyvador.bubbook.ui.walk.walkTimer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import java.time.LocalDate
import java.util.UUID

class RecordFormViewModel(application: Application) : AndroidViewModel(application) {

    private val babyRepo = BabyRepository(application)
    private val traceRepo = TraceRepository(application)
    private val lotRepo = MilkInventoryRepository(application)
    private val careCatalog = CareCatalogRepository(application)
    private val auth = AuthRepository()
    /**
     * The opening account is taken from auth, or else from the current timer owner. If both are
     * null, resolveBaby fills it in later.
     */
    private var openedUserId: String? = auth.currentUserIdOrNull() ?: TimerSessions.currentOwnerUserId.value
    /**
     * When false, the first resolveBaby call resolves the identity once and then sets this flag.
     */
    private var openingIdentityResolved = openedUserId != null
    /**
     * Set in onCleared. Once true, binding fails, ownsTimerSession returns false, and resolveBaby
     * refuses to adopt an identity.
     */
    private var cleared = false

    private var boundType: String? = null
    private var boundBabyId: String? = null
    private var boundTraceId: String? = null

    /**
     * Fixed by the first successful bind. A later bind succeeds only while
     * TimerSessions.ownershipVersion still equals it, so the form cannot rebind across an
     * ownership change.
     */
    private var timerOwnershipVersion: Long? = null

    fun bindType(type: String) {
        // onCleared picks the timer to reset from this value. If it is null or an unknown type, no
        // timer is reset.
        boundType = type
    }

    /**
     * Waits until the shared timer belongs to the opening account (or that account is no longer
     * current), then tries to claim the timer session for this form.
     */
    suspend fun awaitTimerSession(babyId: String?, traceId: String?): Boolean {
        // Fails fast before suspending if the form is already closed or the account has switched.
        if (cleared || !openingAccountIsCurrent()) return false
        // Suspends until the timer owner is the opening account. It also resumes if that account
        // stops being current, in which case bindTimerSession returns false.
        TimerSessions.currentOwnerUserId.first {
            it == openedUserId || !openingAccountIsCurrent()
        }
        return bindTimerSession(babyId, traceId)
    }

    private fun bindTimerSession(babyId: String?, traceId: String?): Boolean {
        val userId = openedUserId ?: return false
        if (cleared || !openingAccountIsCurrent() ||
            TimerSessions.currentOwnerUserId.value != userId
        ) return false
        val version = TimerSessions.ownershipVersion
        // Example: the first bind sees version 3 and stores 3. If a later bind sees version 4, the
        // comparison 3 != 4 makes it return false.
        val bound = timerOwnershipVersion ?: version.also { timerOwnershipVersion = it }
        if (bound != version) return false
        // These are set only after every check passes, so boundBabyId stays null unless a bind
        // succeeded. onCleared relies on that.
        boundBabyId = babyId
        boundTraceId = traceId
        return true
    }

    /** Whether this form owns the account whose timer slots it may later reset or clear. */
    fun ownsTimerSession(): Boolean {
        val userId = openedUserId ?: return false
        // Ownership needs all four conditions at once: the form is open, the opening account is
        // current, that account owns the timers, and the bound version still matches.
        return !cleared && openingAccountIsCurrent() &&
            TimerSessions.currentOwnerUserId.value == userId &&
            timerOwnershipVersion == TimerSessions.ownershipVersion
    }

    private fun openingAccountIsCurrent(): Boolean {
        val userId = openedUserId ?: return false
        // The account counts as current only when the local user resolved from the live session
        // status and the local owner id equals the opening user.
        return currentLocalUserId(
            auth.sessionStatus.value,
            userId,
            LocalAccount.ownerId(getApplication()),
        ) == userId
    }

    override fun onCleared() {
        super.onCleared()
        // Ownership is read before cleared is set, because ownsTimerSession always returns false
        // once cleared is true.
        val sameAccount = ownsTimerSession()
        // Reject any in-flight/current load before touching user-scoped timer slots.
        cleared = true
        // Nothing is reset if ownership changed or no bind succeeded.
        if (!sameAccount || boundBabyId == null) return
        // Each branch reads one state snapshot. It skips sessions the state wants kept and
        // sessions that belong to another baby or trace. It then hands the same snapshot to
        // resetIfUnchanged, so a state that changed in between is not wiped.
        val reset = when (boundType) {
            "breast" -> FeedTimer.state.value.let { state ->
                !state.shouldKeepSession() &&
                    state.sessionBabyId == boundBabyId &&
                    state.sessionTraceId == boundTraceId &&
                    FeedTimer.resetIfUnchanged(state)
            }
            "walk" -> walkTimer.state.value.let { state ->
                !state.shouldKeepSession() &&
                    state.sessionBabyId == boundBabyId &&
                    state.sessionTraceId == boundTraceId &&
                    walkTimer.resetIfUnchanged(state)
            }
            "sleep" -> sleepTimer.state.value.let { state ->
                !state.shouldKeepSession() &&
                    state.sessionBabyId == boundBabyId &&
                    state.sessionTraceId == boundTraceId &&
                    sleepTimer.resetIfUnchanged(state)
            }
            else -> return
        }
        // The reset notification is sent only when a timer was actually reset.
        if (reset) boundType?.let { notifyTimerReset(getApplication(), it) }
    }

    /**
     * All three overloads clear the saved session under the opening account. They return false
     * when that account was never resolved.
     */
    fun clearSavedTimer(expected: FeedTimerState): Boolean {
        val userId = openedUserId ?: return false
        return TimerSessions.clearSavedSession(userId, expected)
    }

    fun clearSavedTimer(expected: SleepTimerState): Boolean {
        val userId = openedUserId ?: return false
        return TimerSessions.clearSavedSession(userId, expected)
    }

    fun clearSavedTimer(expected: WalkTimerState): Boolean {
        val userId = openedUserId ?: return false
        return TimerSessions.clearSavedSession(userId, expected)
    }

    /** 按 id 解析宝宝：babyId 为空 → 当前宝宝；否则按 id 取宝宝。 */
    suspend fun resolveBaby(babyId: String? = null): BabyEntity {
        // Identity is resolved lazily, once. The check comes after the suspending lookup, so a
        // form closed during resolution throws IllegalStateException instead of adopting a user.
        if (!openingIdentityResolved) {
            val userId = currentLocalUserId(getApplication())
            check(!cleared) { "记录表单已关闭" }
            openedUserId = userId
            openingIdentityResolved = true
        }
        return if (babyId == null) {
            babyRepo.resolveCurrentBaby()
                ?: error("当前没有宝宝档案，请先在首页创建")
        } else {
            // A malformed id string makes UUID.fromString throw IllegalArgumentException before
            // any lookup.
            val id = UUID.fromString(babyId)
            babyRepo.getBabyById(id)
                ?: error("宝宝不可用")
        }
    }

    suspend fun loadTrace(traceId: UUID): TraceEntity? = traceRepo.getTrace(traceId)

    suspend fun myRelation(babyId: UUID): String? = babyRepo.myRelation(babyId)

    suspend fun save(
        trace: TraceEntity,
        data: RecordData,
        isNew: Boolean,
        baseUpdatedAt: Long,
        pumpLocation: String = "fridge",
    ): TraceEntity? = traceRepo.save(trace, data, isNew, baseUpdatedAt, pumpLocation)

    /** 上一次记母乳时选择的冷藏/冷冻位置。 */
    suspend fun lastPumpLocation(): String? =
        PumpLocationStore.load(getApplication())

    /** 写入下一次默认的存放位置。 */
    suspend fun rememberPumpLocation(location: String) {
        PumpLocationStore.save(getApplication(), location)
    }

    /** 按 lotId 取奶库批次的当前位置；找不到返回 null。 */
    suspend fun loadPumpLotLocation(lotId: String): String? =
        lotRepo.getById(MilkLotDeduct.parseLotId(lotId))?.location

    /** 把该 trace 移入回收站，并传入 baseUpdatedAt 供并发校验。 */
    suspend fun delete(traceId: UUID, baseUpdatedAt: Long) {
        traceRepo.trash(traceId, baseUpdatedAt)
    }

    /** 把该 trace 移入回收站，并返回 id + 新 updatedAt，供撤销使用。 */
    suspend fun trashForUndo(traceId: UUID, baseUpdatedAt: Long): Pair<UUID, Long> {
        // After trashing, the trashed row is read back. The returned updatedAt is then the value
        // written by the trash step, which an undo can pass as its base.
        traceRepo.trash(traceId, baseUpdatedAt)
        val fresh = traceRepo.getTrashed(traceId)
        return fresh.id to fresh.updatedAt
    }

    /** 按种类加载常用名及其单位。 */
    suspend fun loadCatalog(kind: String, babyId: UUID): Pair<List<String>, Map<String, String>> {
        // Example: "tonic" seeds TONIC_PRESETS with every name mapped to "drop" and default unit
        // "drop". "bath" and "food" start with no seed, no units and an empty default unit. Any
        // other kind throws IllegalStateException.
        val (seed, units, defUnit) = when (kind) {
            "medicine" -> Triple<List<String>, Map<String, String>, String>(
                MEDICINE_PRESETS, MEDICINE_PRESET_UNITS, "ml",
            )
            "bath", "food" -> Triple<List<String>, Map<String, String>, String>(
                emptyList(), emptyMap(), "",
            )
            "tonic" -> Triple<List<String>, Map<String, String>, String>(
                TONIC_PRESETS, TONIC_PRESETS.associateWith { "drop" }, "drop",
            )
            else -> error("未知常用名种类: $kind")
        }
        // The chosen seed, unit map and default unit are passed on together for this baby and
        // kind.
        return careCatalog.load(babyId, kind, seed, units, defUnit)
    }

    suspend fun saveCatalog(
        kind: String,
        babyId: UUID,
        names: List<String>,
        units: Map<String, String>,
    ) {
        careCatalog.save(babyId, kind, names, units)
    }

    /** 需要时把历史名称并入常用名列表并保存，返回最新列表。 */
    suspend fun ensureHistoricalCareName(
        kind: String,
        babyId: UUID,
        name: String,
        presets: List<String>,
    ): List<String> {
        // The current list and units come from loadCatalog, so an unknown kind throws here too.
        val (current, units) = loadCatalog(kind, babyId)
        // When the merge returns null, the current list is returned and nothing is saved.
        val merged = mergeHistoricalCareName(presets, current, name)
            ?: return current
        // The merged names are saved with the unit map that was just loaded, so existing units are
        // kept.
        saveCatalog(kind, babyId, merged, units)
        return merged
    }

    // —— 预填 ——
    suspend fun latestBreastLastSide(babyId: UUID): String? =
        traceRepo.latestBreast(babyId)?.lastSide

    /** 按 [BOTTLE_PRESETS] 各类取最近一次瓶喂记录。 */
    suspend fun latestBottlesByCategory(babyId: UUID): Map<String?, BottleRecordData> =
        traceRepo.latestBottlesByCategory(babyId, BOTTLE_PRESETS)

    /**
     * This and the following latest* prefill lookups delegate straight to TraceRepository for the
     * given baby. They do no account or timer checks here.
     */
    suspend fun latestPump(babyId: UUID): PumpRecordData? =
        traceRepo.latestPump(babyId)

    suspend fun latestJaundice(babyId: UUID): JaundiceRecordData? =
        traceRepo.latestJaundice(babyId)

    suspend fun latestDiaper(babyId: UUID): DiaperRecordData? =
        traceRepo.latestDiaper(babyId)

    suspend fun latestMedicine(babyId: UUID): MedicineRecordData? =
        traceRepo.latestMedicine(babyId)

    suspend fun latestFood(babyId: UUID): FoodRecordData? =
        traceRepo.latestFood(babyId)

    /** 已记录过的首次预设 event。 */
    suspend fun usedFirstEvents(babyId: UUID): Set<String> =
        traceRepo.observeByType(babyId, "first")
            .first()
            .map { trace ->
                (RecordDataCodec.decode(trace.type, trace.recordData) as FirstRecordData)
                    .event.trim()
            }
            .filter { firstIsPreset(it) }
            .toSet()

    /** 按本地日期查找日记记录。 */
    suspend fun findDiary(babyId: UUID, day: LocalDate): TraceEntity? =
        traceRepo.findDiary(babyId, day.toString())

    /** 日记记录的实时流。 */
    fun observeDiaries(babyId: UUID): Flow<List<TraceEntity>> =
        traceRepo.observeByType(babyId, "diary")

    /**
     * Like the other prefill lookups, this uses the baby id exactly as the caller resolved it,
     * usually through resolveBaby.
     */
    suspend fun latestBath(babyId: UUID): BathRecordData? =
        traceRepo.latestBath(babyId)

    suspend fun latestTonic(babyId: UUID): TonicRecordData? =
        traceRepo.latestTonic(babyId)

    /** 最近一条生长记录（跳过 excludeId）及其测量日期。 */
    suspend fun latestGrowth(babyId: UUID, excludeId: UUID): Pair<GrowthRecordData, LocalDate>? =
        traceRepo.latestGrowth(babyId, excludeId)?.let { (_, data) ->
            data to growthMeasuredDateOf(data)
        }
}
