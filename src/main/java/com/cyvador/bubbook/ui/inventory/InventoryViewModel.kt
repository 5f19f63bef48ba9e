/*
 * Backs the inventory screen for breast-milk lots, diapers, formula and other household supplies.
 * The `baby` flow turns the stored current-baby id into a baby record. The init collector reacts
 * to each new baby: it syncs the fridge days and the owner flag, sweeps expired lots and seeds
 * supplies. `lotsFlow`, `tracesFlow` and `suppliesFlow` switch to the new baby's data as it
 * changes. `uiState` merges them with the filters and tab into one `InventoryUiState`. User
 * actions run in `viewModelScope` and report failures through `error`, which reaches the screen as
 * `uiState.err`.
 */
package com.cyvador.bubbook.ui.inventory

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.datastore.BabyDataStore
import com.cyvador.bubbook.data.datastore.DiaperPackStore
import com.cyvador.bubbook.data.inventory.FormulaCanLogic
import com.cyvador.bubbook.data.inventory.FormulaStockGroup
import com.cyvador.bubbook.data.inventory.HouseholdSupplyRepository
import com.cyvador.bubbook.data.inventory.MilkExpiry
import com.cyvador.bubbook.data.inventory.MilkInventoryLogic
import com.cyvador.bubbook.data.inventory.MilkInventoryRepository
import com.cyvador.bubbook.data.inventory.availableBagCount
import com.cyvador.bubbook.data.inventory.diaperCoverDays
import com.cyvador.bubbook.data.inventory.diaperPiecesInWindow
import com.cyvador.bubbook.data.inventory.formatSupplyQty
import com.cyvador.bubbook.data.inventory.formulaHero
import com.cyvador.bubbook.data.inventory.groupMilkLots
import com.cyvador.bubbook.data.inventory.last7DayBounds
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.data.traces.TraceRepository
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 屯货页：母乳 / 尿不湿 / 奶粉库存的筛选、开罐、冷藏天数修改与软删除。
 */
class InventoryViewModel(application: Application) : AndroidViewModel(application) {

    private val babyRepo = BabyRepository(application)
    private val lotRepo = MilkInventoryRepository(application)
    private val supplyRepo = HouseholdSupplyRepository(application)
    private val traceRepo = TraceRepository(application)

    /**
     * Status key handed to `MilkInventoryLogic.filterByStatus` to pick which milk lots are grouped
     * into `shelfItems`.
     */
    private val filter = MutableStateFlow("available")
    /** 当前 tab；默认 MILK。 */
    private val tab = MutableStateFlow(InventoryTab.MILK)
    /**
     * Set by every failing action; only a successful `changeFridgeTtlDays` clears it.
     */
    private val error = MutableStateFlow<String?>(null)
    /**
     * Holds the creation time and is never reassigned in this class, so `uiState.now` and the
     * 7-day diaper window are measured from that instant.
     */
    private val nowTick = MutableStateFlow(System.currentTimeMillis())

    /** 冷藏天数：跟随当前宝宝；宝宝未解析前为 4。 */
    private val fridgeTtlDays = MutableStateFlow(4)
    /** 当前用户是否为宝宝的 owner。 */
    private val isOwner = MutableStateFlow(false)

    /** 尿不湿尺码与奶粉阶段的筛选 key，默认 __all__。 */
    private val diaperSizeFilter = MutableStateFlow("__all__")
    /**
     * Both keys are only copied into the state; the diaper and formula lists in `uiState` are not
     * narrowed by them here.
     */
    private val formulaStageFilter = MutableStateFlow("__all__")

    /** 开罐成功后的提示文案，2.5 秒后清空。 */
    private val _formulaOpenedToast = MutableStateFlow<String?>(null)
    val formulaOpenedToast: StateFlow<String?> = _formulaOpenedToast
    /**
     * Keeps the pending clear-toast coroutine so a newer toast can cancel it.
     */
    private var toastJob: Job? = null

    /**
     * `distinctUntilChanged` stops repeated emissions of the same id from re-querying. An
     * unparsable id makes `UUID.fromString` throw, and an unknown id falls back to
     * `resolveCurrentBaby`. Any exception yields null, which downstream treats as "no baby". The
     * init collector subscribes for the life of the scope, so `WhileSubscribed` keeps this
     * upstream running.
     */
    private val baby = BabyDataStore.currentBabyIdFlow(application)
        .distinctUntilChanged()
        .map { id ->
            try {
                if (id == null) {
                    babyRepo.resolveCurrentBaby()
                } else {
                    babyRepo.getBabyById(UUID.fromString(id))
                        ?: babyRepo.resolveCurrentBaby()
                }
            } catch (_: Exception) { null }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    init {
        // 跟随当前宝宝同步冷藏天数与 owner 身份，清理过期库存并初始化物资。
        viewModelScope.launch {
            // A null baby resets TTL to 4 and owner to false. Otherwise the steps run in order,
            // and the first exception skips the remaining ones and sets `error`.
            baby.collect { bb ->
                if (bb == null) {
                    fridgeTtlDays.value = 4
                    isOwner.value = false
                    return@collect
                }
                try {
                    fridgeTtlDays.value = MilkExpiry.requireFridgeTtlDays(bb.fridgeTtlDays)
                    isOwner.value = babyRepo.isOwner(bb.id)
                    lotRepo.sweepExpired(bb.id)
                    supplyRepo.ensureSeeded(bb.ownerUserId)
                } catch (e: Exception) {
                    error.value = getApplication<Application>().parentError("Inventory", "加载库存失败", e, R.string.copy_couldn_t_load_inventory)
                }
            }
        }
    }

    /**
     * `flatMapLatest` drops the previous baby's lot observation as soon as a new baby arrives.
     */
    private val lotsFlow = baby.flatMapLatest { b ->
        if (b == null) flowOf(emptyList()) else lotRepo.observeByBaby(b.id)
    }

    /** 当前宝宝的记录，用于统计近 7 日尿不湿用量。 */
    private val tracesFlow = baby.flatMapLatest { b ->
        if (b == null) flowOf(emptyList()) else traceRepo.observeTraces(b.id)
    }

    /**
     * Pairs the owner's full supply list with a map from diaper item id to its `DiaperPackStore`
     * entry. Diaper items without a stored pack get no entry.
     */
    private val suppliesFlow = combine(
        baby.flatMapLatest { b ->
            if (b == null) flowOf(emptyList()) else supplyRepo.observeByOwner(b.ownerUserId)
        },
        DiaperPackStore.observeAll(getApplication()),
    ) { all, packs ->
        val remaining = all
            .filter { it.usedIn == "diaper" }
            .mapNotNull { item -> packs[item.id]?.let { item.id to it } }
            .toMap()
        Pair(all, remaining)
    }

    /**
     * `combine` is nested because it takes at most five flows. Inside, `supply.first.first` is all
     * supplies, `supply.first.second` the diaper map, `supply.second` the traces and
     * `supply.third` the tab.
     */
    val uiState: StateFlow<InventoryUiState> = combine(
        combine(baby, filter, error, nowTick, lotsFlow) { bb, f, e, n, list ->
            InventoryBase(bb, f, e, n, list)
        },
        combine(suppliesFlow, tracesFlow, tab) { pair, traces, t ->
            Triple(pair, traces, t)
        },
        fridgeTtlDays,
        isOwner,
        combine(diaperSizeFilter, formulaStageFilter) { s, f -> Pair(s, f) },
    ) { base, supply, ttlDays, owner, filters ->
        val diapers = supply.first.first.filter { it.usedIn == "diaper" }
        val ctx = getApplication<Application>()
        val formulas = supply.first.first.filter { it.usedIn == "bottle_formula" }
        val other = supply.first.first.filter { it.usedIn == "manual" }
        val totalDiaperPieces = diapers.sumOf { it.remainingQty }
        // 近 7 日的起止时间。
        val nowMs = base.now
        val zone = ZoneId.systemDefault()
        // The window bounds come from `base.now`, so with `nowTick` fixed the window does not roll
        // forward while this view model lives.
        val (rangeStart, rangeEnd) = last7DayBounds(nowMs, zone)
        // 按近 7 日用量估算现有尿不湿可用天数。
        val usePieces = diaperPiecesInWindow(supply.second, rangeStart, rangeEnd)
        // Cover days derive from the total pieces on hand against the pieces used in the 7-day
        // window.
        val diaperCover = diaperCoverDays(totalDiaperPieces, usePieces)
        val heroFallback = ctx.getString(R.string.inventory_formula)
        val hero = formulaHero(formulas, heroFallback)
        // 优先显示第一罐已开封奶粉的名称。
        val formulaHeroName = FormulaCanLogic.openedCans(formulas).firstOrNull()?.name ?: hero.name
        val formulaHeroGrams = hero.grams
        InventoryUiState(
            baby = base.current,
            noBaby = base.current == null,
            bagCount = availableBagCount(base.lots),
            diaperQty = totalDiaperPieces,
            diaperDays = diaperCover,
            formulaName = formulaHeroName,
            formulaHeroGrams = formulaHeroGrams,
            tab = supply.third,
            filter = base.selected,
            milkGroups = groupMilkLots(
                MilkInventoryLogic.filterByStatus(base.lots, base.selected)
            ),
            diapers = diapers,
            formulas = formulas,
            others = other,
            now = base.now,
            error = base.err,
            fridgeTtlDays = ttlDays,
            isOwner = owner,
            diaperSizeFilter = filters.first,
            diaperPacks = supply.first.second,
            formulaStageFilter = filters.second,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), InventoryUiState())

    fun setFilter(status: String) {
        filter.value = status
    }

    fun setTab(value: InventoryTab) {
        tab.value = value
    }

    fun setDiaperSizeFilter(key: String) {
        diaperSizeFilter.value = key
    }

    fun setFormulaStageFilter(key: String) {
        formulaStageFilter.value = key
    }

    /** 开封该批次的第一罐，并短暂显示提示。 */
    fun openFormulaCan(group: FormulaStockGroup) {
        // `first()` runs before the launch, so a group with no items throws
        // `NoSuchElementException` to the caller instead of reaching `error`.
        val item = group.items.first()
        viewModelScope.launch {
            try {
                supplyRepo.openFormulaCan(item.id)
                val ctx = getApplication<Application>()
                // Cancelling first stops an earlier timer from clearing this new toast before its
                // own 2.5 seconds have passed.
                toastJob?.cancel()
                // The quantity shown is the `remainingQty` from the group snapshot taken before
                // opening.
                _formulaOpenedToast.value = ctx.getString(
                    R.string.supply_formula_opened_toast,
                    group.name,
                    formatSupplyQty(item.remainingQty),
                )
                toastJob = viewModelScope.launch {
                    delay(2_500)
                    _formulaOpenedToast.value = null
                }
            } catch (e: Exception) {
                // The toast is not set when opening fails.
                error.value = getApplication<Application>().parentError("Inventory", "开封奶粉失败", e, R.string.common_save_failed)
            }
        }
    }

    fun softDeleteFormulaBatch(group: FormulaStockGroup) {
        viewModelScope.launch {
            try {
                val ids = group.items.map { it.id }
                // Pairs each id with the `updatedAt` seen in the group snapshot, and the
                // repository receives it alongside the ids.
                val expected = group.items.associate { it.id to it.updatedAt }
                supplyRepo.softDeleteItems(ids, expected)
            } catch (e: Exception) {
                error.value = getApplication<Application>().parentError("Inventory", "删除库存失败", e, R.string.common_delete_failed)
            }
        }
    }

    /**
     * 修改当前宝宝的冷藏天数；宝宝未解析或天数未变时不做任何事。
     */
    fun changeFridgeTtlDays(days: Int) {
        // `baby.value` is null until resolution finishes, so calls made before then are ignored.
        val bb = baby.value ?: return
        if (days == fridgeTtlDays.value) return
        viewModelScope.launch {
            try {
                babyRepo.updateFridgeTtlDays(bb.id, days)
                // The local value changes only after the repository write succeeds. On failure the
                // screen keeps the old number.
                fridgeTtlDays.value = days
                // A successful change also dismisses any earlier error, whatever action caused it.
                error.value = null
            } catch (e: Exception) {
                error.value = getApplication<Application>().parentError("Inventory", "修改冷藏天数失败", e, R.string.copy_couldn_t_change_fridge_days)
            }
        }
    }

    fun softDeleteSupply(itemId: UUID) {
        viewModelScope.launch {
            try {
                // Unlike `softDeleteFormulaBatch`, no expected `updatedAt` is passed for this
                // single item.
                supplyRepo.softDelete(itemId)
            } catch (e: Exception) {
                error.value = getApplication<Application>().parentError("Inventory", "删除库存失败", e, R.string.common_delete_failed)
            }
        }
    }
}
