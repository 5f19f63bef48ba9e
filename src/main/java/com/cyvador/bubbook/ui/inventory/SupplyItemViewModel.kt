/*
 * Backs the add and edit form for one household supply item. Compose state fields hold the form,
 * and the derived gates formulaReady, diaperQtyReady and unitReady decide whether saving is
 * allowed; the change methods keep related fields consistent as the user switches modes. load must
 * run first: it resolves the current baby, applies locally remembered per-pack and per-can
 * defaults, and, given an item id, fills the form, switching to batch editing when the item is an
 * unopened formula can in a stock group. save, openOneCan and delete then launch repository writes
 * in viewModelScope, share the saving flag as a lock, and report failures through error.
 */
package com.cyvador.bubbook.ui.inventory

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.datastore.DiaperPackStore
import com.cyvador.bubbook.data.datastore.FormulaCanStore
import com.cyvador.bubbook.data.inventory.FormulaCanLogic
import com.cyvador.bubbook.data.inventory.HouseholdSupplyItemEntity
import com.cyvador.bubbook.data.inventory.HouseholdSupplyRepository
import com.cyvador.bubbook.data.inventory.SupplyDeduct
import com.cyvador.bubbook.data.inventory.SupplyUnits
import com.cyvador.bubbook.data.inventory.SupplyUsedIn
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.ui.openShelfDaysToSave
import com.cyvador.bubbook.ui.takeCodePoints
import java.time.LocalDate
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * 耗材编辑 VM：一个表单管理名称/用在哪/单位/剩余/每匙/规格/备注，进页先 [load]。
 */
class SupplyItemViewModel(application: Application) : AndroidViewModel(application) {

    private val babyRepo = BabyRepository(application)


    private val supplyRepo = HouseholdSupplyRepository(application)

    /**
     * Null means the form creates a new item; load sets it to the edited item, also during batch
     * editing, which is why later branches test editingBatch before this field.
     */
    var existing by mutableStateOf<HouseholdSupplyItemEntity?>(null)
    var name by mutableStateOf("")
    /**
     * Category key such as diaper, bottle_formula or manual; changeUsedIn validates it and resets
     * unit to match.
     */
    var usedIn by mutableStateOf("diaper")
    var unit by mutableStateOf("piece")
    /** 用在「其他」时用户选了「自定义单位」→ 单位走自由输入框。 */
    var customUnit by mutableStateOf(false)
    var size by mutableStateOf<String?>(null)
    /**
     * For formula this is grams, since every formula write uses unit gram; for a new formula item
     * in GRAM mode it is the whole amount.
     */
    var remainingQty by mutableStateOf(0.0)
    /**
     * Extra inbound quantity sent on update for non-diaper items; load resets it to 0, so each
     * edit starts with nothing pending.
     */
    var inboundQty by mutableStateOf(0.0)
    var gramsPerScoop by mutableStateOf(4.3)
    var mlPerScoop by mutableStateOf(30.0)
    var note by mutableStateOf("")
    var unopenedExpiry by mutableStateOf<String?>(null)
    var openedOn by mutableStateOf<String?>(null)
    var openShelfDays by mutableStateOf<Int?>(null)
    var error by mutableStateOf<String?>(null)
    var saving by mutableStateOf(false)
    var loaded by mutableStateOf(false)
    var babyName by mutableStateOf<String?>(null)
    var ownerUserId by mutableStateOf<String?>(null)

    // ---- 尿布按包 ----
    /** 新增时初始总量的输入形式：按包或按片。 */
    var initMode by mutableStateOf(DiaperQtyMode.PACK)
    var initPacks by mutableStateOf<Int?>(null)
    var initPerPack by mutableStateOf<Int?>(null)
    /** 已有条目开新包时的输入形式：按包（PACK）或按片（PIECE）。 */
    var restockMode by mutableStateOf(DiaperQtyMode.PACK)
    var restockPacks by mutableStateOf<Int?>(null)
    var restockPerPack by mutableStateOf<Int?>(null)
    var restockPieces by mutableStateOf<Int?>(null)
    /**
     * Pieces per pack remembered locally for the edited diaper item, or null when none was stored;
     * load then falls back to the last pack size for restockPerPack.
     */
    var knownPerPack by mutableStateOf<Int?>(null)

    // ---- 奶粉罐 ----
    /** 新增奶粉：按罐（CAN）或按克（GRAM）。 */
    var formulaMode by mutableStateOf(FormulaQtyMode.CAN)
    var formulaCans by mutableStateOf(1)
    /**
     * The default 800 is overwritten in load by the last remembered per-can grams, which itself
     * defaults to 800.
     */
    var formulaPerCan by mutableStateOf<Int?>(800)
    /** 开封开关。 */
    var formulaOpened by mutableStateOf(false)
    /** 批次编辑：非空=按批次展示/编辑。 */
    var batchItems by mutableStateOf<List<HouseholdSupplyItemEntity>>(emptyList())
    /** 批次每罐克数。 */
    var batchPerCan by mutableStateOf(0.0)
    /** 进入批次编辑时的备注（去首尾空白），保存时据此判断备注是否改过。 */
    private var initialBatchNote by mutableStateOf("")
    /** 批次编辑时新加的罐数，0 = 不加罐。 */
    var restockCans by mutableStateOf(0)
    /**
     * Per-can grams for cans added during batch editing; saveFormula requires it whenever
     * restockCans is above 0.
     */
    var restockPerCan by mutableStateOf<Int?>(null)

    /** 批次编辑态。 */
    val editingBatch: Boolean get() = batchItems.isNotEmpty()

    /** 保存门禁（奶粉）。 */
    val formulaReady: Boolean
        get() = when {
            // Branch order matters: batch editing is checked before the opened-date rule, so a
            // batch edit never needs openedOn, and existing items skip the new-stock amount
            // checks.
            usedIn != "bottle_formula" -> true
            // With cans to add, formulaCanGrams must yield a value from the count and per-can
            // grams; adding zero cans always passes.
            editingBatch -> restockCans == 0 || formulaCanGrams(restockCans, restockPerCan) != null
            // 开封态要先填齐开封日+可用天数。
            formulaOpened && (openedOn == null || openShelfDays == null) -> false
            existing != null -> true
            // New stock by cans needs a computable total; new stock by grams needs a positive
            // amount.
            formulaMode == FormulaQtyMode.CAN -> formulaCanGrams(formulaCans, formulaPerCan) != null
            else -> remainingQty > 0
        }

    /** 初始按包：包数×每包片数。 */
    val initPackPieces: Int? get() = packPieces(initPacks, initPerPack)
    /** 开新包加几片：按包/按片都归一成片数。 */
    val restockAddPieces: Int?
        get() = if (restockMode == DiaperQtyMode.PACK) packPieces(restockPacks, restockPerPack) else restockPieces

    /** 保存门禁：尿布按包时填了包数就须填每包片数；按片/非尿布无附加门禁。 */
    val diaperQtyReady: Boolean
        get() = if (usedIn != "diaper") true else if (existing == null)
            /**
             * Pack mode passes while no pack count is entered, but 3 packs with a blank per-pack
             * size blocks saving; piece mode always passes.
             */
            initMode == DiaperQtyMode.PIECE || initPacks == null || initPerPack != null
        else restockMode == DiaperQtyMode.PIECE || restockPacks == null || restockPerPack != null

    /** 保存门禁补充：自定义单位模式下不能留空。 */
    val unitReady: Boolean get() = !customUnit || unit.isNotBlank()

    /**
     * 切换初始量的输入形式（包↔片）。
     * 切到按片时，若片数未手输过，用按包换算的片数预填。
     */
    fun changeInitMode(next: DiaperQtyMode) {
        // Re-selecting the current mode does nothing, so the prefill below runs only on a real
        // switch.
        if (next == initMode) return
        // A quantity still equal to the last prefilled value counts as untouched. With 3 packs of
        // 50, the first switch writes 150; after changing to 4 packs, a later switch rewrites 200
        // only if 150 was left alone.
        if (next == DiaperQtyMode.PIECE && (remainingQty == 0.0 || remainingQty == initSyncedFromPack)) {
            // 只在「没手输过」时跟着包再算：手输过的片数不被覆盖
            initPackPieces?.let { remainingQty = it.toDouble(); initSyncedFromPack = it.toDouble() }
        }
        initMode = next
    }

    /** 上次按包换算预填的片数。 */
    private var initSyncedFromPack: Double? = null

    /** 奶粉形式切换：切到按克时把克数预填=每罐×罐数（能算出来时）。 */
    fun changeFormulaMode(next: FormulaQtyMode) {
        if (next == formulaMode) return
        // Only an empty gram amount is prefilled from formulaCanGrams, and only when it yields a
        // value; an amount already typed is kept.
        if (next == FormulaQtyMode.GRAM && remainingQty == 0.0) {
            formulaCanGrams(formulaCans, formulaPerCan)?.let { remainingQty = it.toDouble() }
        }
        formulaMode = next
    }

    /** 开封开关：打开时开封日默认今天、可用天数默认 30；关闭时清空两者。 */
    fun changeFormulaOpened(opened: Boolean) {
        formulaOpened = opened
        if (opened) {
            // 只在没值时填默认：用户可能已选过开封日，关开关再开不该被默认值覆盖
            openedOn = openedOn ?: LocalDate.now().toString()
            openShelfDays = openShelfDays ?: 30
        } else {
            // Closing clears both fields, so a later save writes no opened state.
            openedOn = null
            openShelfDays = null
        }
    }

    /**
     * 把宝宝、默认值和（有 itemId 时）现有条目逐项读入表单。
     * presetUsedIn：新增时预设的用在；编辑态不用，靠条目自身字段。
     */
    fun load(itemId: String?, presetUsedIn: String?) {
        viewModelScope.launch {
            try {
                // Without a current baby nothing loads and the catch path sets error.
                val baby = babyRepo.resolveCurrentBaby() ?: throw IllegalStateException("请先选择宝宝")
                babyName = baby.nickName
                ownerUserId = baby.ownerUserId

                // The preset applies only to new items; when editing, usedIn comes from the stored
                // item below.
                if (!presetUsedIn.isNullOrBlank() && itemId.isNullOrBlank()) changeUsedIn(presetUsedIn)
                val app = getApplication<Application>()
                // 本机记下的上一包片数 / 上一罐克数，作新增时的预填
                val lastPerPack = DiaperPackStore.lastPiecesPerPack(app)
                // Fills the per-pack field only when it is empty.
                if (initPerPack == null) initPerPack = lastPerPack
                val lastPerCan = FormulaCanStore.lastGramsPerCan(app) ?: 800
                // Unlike initPerPack, this always overwrites, falling back to 800 grams.
                formulaPerCan = lastPerCan
                if (!itemId.isNullOrBlank()) {
                    // An itemId that is not a valid UUID makes fromString throw, which lands in
                    // the catch below.
                    var item = supplyRepo.getById(UUID.fromString(itemId))
                        ?: throw IllegalStateException("库存品类不存在")
                    // 开新包：从本机带出该条目的每包片数预填，没有则用上一包的
                    if (item.usedIn == "diaper") {
                        knownPerPack = DiaperPackStore.piecesPerPack(app, item.id)
                        restockPerPack = knownPerPack ?: lastPerPack
                    }
                    // 未开封的奶粉：找到它所在的批次，按批次展示/编辑
                    if (item.usedIn == "bottle_formula" && item.openedOn == null && item.remainingQty > 0) {
                        // Loads all of the owner's items and asks FormulaCanLogic for stock
                        // groups, then picks the group containing this item; with no such group
                        // the item is edited on its own.
                        val formula = supplyRepo.getByOwner(item.ownerUserId)
                        val group = FormulaCanLogic.stockGroups(formula)
                            .firstOrNull { g -> g.items.any { it.id == item.id } }
                        if (group != null) {
                            // Takes the group's copy of the item, so the form fields and
                            // batchItems come from the same data.
                            item = group.items.first { it.id == item.id }
                            batchItems = group.items
                            batchPerCan = group.perCanGrams
                            initialBatchNote = item.note.trim()
                            // 批次每罐克数在有效范围内才作预填，否则回落到上一罐克数
                            val cur = group.perCanGrams.roundToInt()
                            // For example, 799.6 g rounds to 800 and is used if it lies inside
                            // GRAMS_RANGE; otherwise the last remembered per-can grams are
                            // offered.
                            restockPerCan = if (cur in FormulaCanLogic.GRAMS_RANGE) cur else lastPerCan
                        }
                    }
                    formulaOpened = item.openedOn != null
                    existing = item
                    name = item.name
                    usedIn = item.usedIn
                    // 「其他」的单位不在预设里时，按自定义单位读回。
                    unit = SupplyUnits.canonical(item.usedIn, item.unit)
                    // Only manual items can hold a custom unit; a canonical unit outside the
                    // manual presets re-enters custom mode.
                    customUnit = item.usedIn == "manual" && !SupplyUnits.isManualPreset(unit)
                    size = item.size
                    remainingQty = item.remainingQty
                    inboundQty = 0.0
                    gramsPerScoop = item.gramsPerScoop ?: 4.3
                    mlPerScoop = item.mlPerScoop ?: 30.0
                    note = item.note
                    unopenedExpiry = item.unopenedExpiry
                    openedOn = item.openedOn
                    openShelfDays = item.openShelfDays
                }
                // loaded is set on both paths, so the screen stops waiting even when loading
                // fails.
                loaded = true
            } catch (e: Exception) {
                error = getApplication<Application>().parentError("Inventory", "加载耗材失败", e, R.string.common_loading_failed)
                loaded = true
            }
        }
    }

    fun changeName(next: String) {
        name = next
    }

    /** 换「用在」：校验后把单位钉到新类第一个可选单位，非尿布清空规格。 */
    fun changeUsedIn(next: String) {
        // SupplyUsedIn.require validates the key; the unit then resets to the first choice for the
        // category, and custom mode ends.
        usedIn = SupplyUsedIn.require(next)
        unit = SupplyUnits.choicesFor(next).first()
        customUnit = false
        if (next != "diaper") size = null
    }

    /** 换单位（chip 直选）：同时离开自定义模式。 */
    fun changeUnit(next: String) {
        // Rejects a unit outside the current category's choices by throwing, rather than ignoring
        // it.
        if (next !in SupplyUnits.choicesFor(usedIn)) throw IllegalStateException("该用在不支持此单位")
        customUnit = false
        unit = next
    }

    /** 选「自定义单位」进模式：仅其他可用；已在模式中 no-op，不清空。 */
    fun pickCustomUnit() {
        if (usedIn != "manual") throw IllegalStateException("只有其他品类能自定义单位")
        if (customUnit) return
        customUnit = true
        // A blank unit makes unitReady false until something is typed.
        unit = ""
    }

    /** 输入框改动：按码点裁到 6。 */
    fun changeCustomUnit(raw: String) {
        if (!customUnit) throw IllegalStateException("没选自定义单位")
        // Limits the free-text unit to 6 code points.
        unit = raw.takeCodePoints(6)
    }

    fun save(onDone: () -> Unit) {
        // saving acts as a lock against a second submit; it is reset only on failure, so after
        // success the form stays locked while onDone runs.
        if (saving) return
        saving = true
        error = null
        viewModelScope.launch {
            try {
                val owner = ownerUserId ?: throw IllegalStateException("请先选择宝宝")
                // Formula has its own three-way save and returns before the generic path.
                if (usedIn == "bottle_formula") {
                    saveFormula(owner)
                    onDone()
                    return@launch
                }
                // 写入单位：其他走 forWrite 规整，其余品类只有唯一单位。
                val writeUnit = if (usedIn == "manual") SupplyUnits.forWrite(usedIn, unit)
                    else SupplyUnits.choicesFor(usedIn).single()
                val diaper = usedIn == "diaper"
                val existingItem = existing // 稳定快照：编辑态判定 + smart cast
                // 尿布已有条目开新包：加几片
                val addPieces = if (diaper && existingItem != null) restockAddPieces ?: 0 else 0
                // 尿布新增且按包：初始量=包数×每包片数
                val packInit = diaper && existingItem == null && initMode == DiaperQtyMode.PACK
                // New diaper items entered by pack store packs times per-pack pieces, or 0 when
                // that product cannot be computed; all other new items store remainingQty as
                // typed.
                val baseQty = if (packInit) {
                    initPackPieces?.toDouble() ?: 0.0
                } else remainingQty
                // 加新包后的总量
                val newBaseQty = if (addPieces > 0) SupplyDeduct.addDiaperInboundPieces(remainingQty, addPieces) else remainingQty
                if (existingItem == null) {
                    val created = supplyRepo.addItem(
                        owner, name, usedIn, writeUnit, baseQty,
                        null, null, note, size,
                    )
                    // 新增按包时记下每包片数，供下次开新包预填
                    if (packInit && initPackPieces != null)
                        // Keyed by the created item's id, so a later restock of this item can
                        // prefill its pack size.
                        DiaperPackStore.setPiecesPerPack(getApplication(), created.id, initPerPack)
                } else {
                    // The loaded updatedAt and remainingQty are passed alongside the new values,
                    // so the repository can compare the stored item with what the form was built
                    // from.
                    supplyRepo.updateItem(existingItem.id, existingItem.updatedAt,
                        existingItem.remainingQty, name, usedIn, writeUnit,
                        newBaseQty,
                        gramsPerScoop = null, mlPerScoop = null, note = note, size = size,
                        // 尿布的新包已算进总量，这里记 0
                        if (diaper) 0.0 else inboundQty)
                    // 尿布按包开了新包才记每包片数；按片/非尿布不改记录
                    if (diaper && restockMode == DiaperQtyMode.PACK && addPieces > 0)
                        DiaperPackStore.setPiecesPerPack(getApplication(), existingItem.id, restockPerPack)
                }
                onDone()
            } catch (e: Exception) {
                error = getApplication<Application>().parentError("Inventory", "保存耗材失败", e, R.string.common_save_failed)
                saving = false
            }
        }
    }

    /** 奶粉保存三态：批次编辑 / 已有条目 / 新增。 */
    private suspend fun saveFormula(owner: String) {
        // Branch order below matters because existing is also set during batch editing, so
        // editingBatch must be tested first.
        val ex = existing
        // 开封态必须有开封日，不静默丢开封信息
        val openedDate = if (formulaOpened) openedOn
            ?: throw IllegalStateException("请选择开封日期") else null
        // openShelfDaysToSave derives the stored shelf days from the opened date and the entered
        // days.
        val shelfDays = if (formulaOpened) openShelfDaysToSave(openedDate, openShelfDays) else null
        when {
            // 批次编辑：可加新罐；0 罐=只改其他字段
            editingBatch -> {
                val restockGrams = if (restockCans > 0)
                    restockPerCan ?: throw IllegalStateException("请填写每罐克数") else null
                // Every batch item is updated with its own expected updatedAt; noteChanged
                // compares trimmed text, so whitespace-only edits do not count as a change.
                supplyRepo.updateFormulaBatch(
                    itemIds = batchItems.map { it.id },
                    baseUpdatedAts = batchItems.associate { it.id to it.updatedAt },
                    name = name,
                    size = size,
                    gramsPerScoop = gramsPerScoop,
                    mlPerScoop = mlPerScoop,
                    unopenedExpiry = unopenedExpiry,
                    note = note,
                    restockCans = restockCans,
                    restockPerCanGrams = restockGrams,
                    updateNote = note.trim() != initialBatchNote,
                )
                // 加过罐才记本机的上一罐克数
                if (restockGrams != null) FormulaCanStore.setLastGramsPerCan(getApplication(), restockGrams)
            }
            // 已有条目：按克改单条
            ex != null -> supplyRepo.updateItem(
                itemId = ex.id, baseUpdatedAt = ex.updatedAt,
                baseRemainingQty = ex.remainingQty,
                name = name, usedIn = "bottle_formula", unit = "gram",
                remainingQty = remainingQty,
                gramsPerScoop = gramsPerScoop, mlPerScoop = mlPerScoop,
                note = note, size = size,
                unopenedExpiry = unopenedExpiry,
                openedOn = openedDate, openShelfDays = shelfDays,
            )
            // 新增：按罐加或按克加
            formulaMode == FormulaQtyMode.CAN -> {
                // Checked again here, so a missing per-can value fails the save with a message
                // instead of writing.
                val perCan = formulaPerCan ?: throw IllegalStateException("请填写每罐克数")
                supplyRepo.addFormulaCans(owner, formulaCans, perCan, name, size,
                    gramsPerScoop, mlPerScoop, unopenedExpiry, note,
                    openedOn = openedDate, openShelfDays = shelfDays)
                FormulaCanStore.setLastGramsPerCan(getApplication(), perCan)
            }
            else -> supplyRepo.addItem(owner, name, "bottle_formula", "gram", remainingQty,
                gramsPerScoop, mlPerScoop, note, size, unopenedExpiry,
                openedOn = openedDate, openShelfDays = shelfDays)
        }
    }

    /** 开封批次里的第一罐。 */
    fun openOneCan(onDone: () -> Unit) {
        // An empty batch throws before the saving lock is taken.
        val item = batchItems.firstOrNull() ?: throw IllegalStateException("没有可开封的囤货")
        if (saving) return
        saving = true
        error = null
        viewModelScope.launch {
            try {
                // Only the first item of the batch is opened.
                supplyRepo.openFormulaCan(item.id)
                onDone()
            } catch (e: Exception) {
                error = getApplication<Application>().parentError("Inventory", "开封奶粉失败", e, R.string.common_save_failed)
                saving = false
            }
        }
    }

    fun delete(onDone: () -> Unit) {
        // Unlike save, there is no saving check here; the flag is set to lock the form and is
        // reset only on failure.
        val item = existing ?: throw IllegalStateException("没有可删除的品类")
        saving = true
        viewModelScope.launch {
            try {
                // 批次编辑时软删整批，否则软删单条
                if (editingBatch) {
                    // Batch deletion passes each item's updatedAt, while a single delete passes
                    // only the id.
                    supplyRepo.softDeleteItems(batchItems.map { it.id }, batchItems.associate { it.id to it.updatedAt })
                } else {
                    supplyRepo.softDelete(item.id)
                }
                onDone()
            } catch (e: Exception) {
                error = getApplication<Application>().parentError("Inventory", "删除耗材失败", e, R.string.common_delete_failed)
                saving = false
            }
        }
    }
}
