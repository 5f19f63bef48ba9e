/*
 * Decides which inventory entries a deduction picker lists, which one it preselects, and which
 * size or stage filter chips it offers. The visible* functions keep only entries whose displayed
 * remaining amount is above zero, and their ordered output feeds the pickDefault* functions. Those
 * prefer the last used id and otherwise fall back to the first entry. Chip keys come from the
 * *ChipKeyOf functions, and the matches* functions compare an item's value with a chosen chip,
 * where the ALL key matches everything.
 */
package com.cyvador.bubbook.data.inventory

import com.cyvador.bubbook.R

/**
 * These are sentinel chip keys. ALL matches every item and UNSET stands for a missing or blank
 * value; the diaper and formula pairs share the same strings.
 */
const val DIAPER_SIZE_ALL = "__all__"
const val DIAPER_SIZE_UNSET = "__unset__"
const val FORMULA_STAGE_ALL = "__all__"
const val FORMULA_STAGE_UNSET = "__unset__"

/** 扣减 picker 只列展示余量大于 0 的条目；未开封的配方奶排在后面 */
fun visibleDeductItems(
    items: List<HouseholdSupplyItemEntity>,
    loadedId: String?,
    loadedQty: Double,
): List<HouseholdSupplyItemEntity> =
    items.filter {
        // After filtering, sortedBy on a Boolean key puts false before true and is stable.
        // Unopened bottle_formula items therefore move to the end and keep their relative order.
        displaySupplyRemaining(
            it,
            loadedId,
            loadedQty,
        ) > 0.0
    }
        .sortedBy { it.usedIn == "bottle_formula" && it.openedOn == null }

/** 扣奶可选批次：展示余量大于 0 的批次 */
fun visibleDeductLots(
    lots: List<MilkInventoryLotEntity>,
    loadedId: String?,
    loadedMl: Int,
): List<MilkInventoryLotEntity> =
    lots.filter {
        // Only lots whose displayed remaining millilitres are above zero are kept, and their input
        // order is unchanged.
        MilkInventoryLogic.displayRemainingMl(
            it,
            loadedId,
            loadedMl,
        ) > 0
    }

/** 可选 id 列表中：优先 lastId，否则第一项；无可选为 null */
fun pickDefaultDeductId(
    visibleIdsInOrder: List<String>,
    lastId: String?,
): String? =
    when {
        visibleIdsInOrder.isEmpty() -> null
        // lastId wins only while it is still visible. For ids [a, b] with lastId b the result is
        // b, and with lastId c it is a.
        lastId != null && lastId in visibleIdsInOrder -> lastId
        else -> visibleIdsInOrder.first()
    }

/** 配方奶：只在已开封的条目中挑选（无已开封则用全部），其中优先 lastId，否则第一项；无可选为 null */
fun pickDefaultFormulaId(
    visible: List<HouseholdSupplyItemEntity>,
    lastId: String?,
): String? {
    // If nothing is opened, all visible items are candidates. For items [unopened x, opened y] the
    // candidates are only [y], so y is chosen even when lastId is x.
    val opened =
        visible.filter {
            it.openedOn != null
        }.ifEmpty {
            visible
        }.map {
            it.id.toString()
        }
    return pickDefaultDeductId(opened, lastId)
}

/** 纸尿裤：优先 lastId（若仍 visible）→ 同尺码 → 第一项 */
fun pickDefaultDiaperId(
    visible: List<HouseholdSupplyItemEntity>,
    lastId: String?,
    lastSize: String?,
): String? {
    if (visible.isEmpty()) return null
    // lastId is kept only if it is still visible. Otherwise the first item whose size key equals
    // the key of lastSize is chosen, and a null or blank lastSize becomes UNSET, which matches
    // items without a size.
    if (lastId != null && visible.any { it.id.toString() == lastId }) return lastId
    val lastSizeKey = diaperSizeChipKeyOf(lastSize)
    return visible.firstOrNull { matchesDiaperSizeChip(it.size, lastSizeKey) }
        ?.id
        ?.toString()
        ?: visible.first().id.toString()
}

/** picker 尺码筛选：有尺码 chip 均列入 */
fun diaperSizeChipKeys(sizes: List<String>): List<String> {
    // The chip order is ALL, then known keys in SupplySizes.ALL order, then any other keys sorted,
    // then UNSET last if some size was missing. Duplicate sizes collapse into one chip.
    val distinct = sizes.map { diaperSizeChipKeyOf(it) }.toSet()
    return buildList {
        add(DIAPER_SIZE_ALL)
        addAll(SupplySizes.ALL.filter { it in distinct })
        addAll(distinct.subtract(SupplySizes.ALL).subtract(setOf(DIAPER_SIZE_UNSET)).sorted())
        if (DIAPER_SIZE_UNSET in distinct) add(DIAPER_SIZE_UNSET)
    }
}

/** 尺码筛选 chip 展示文案以 R.string 为准 */
fun diaperSizeChipLabelRes(key: String): Int? =
    when (key) {
        // Only the two sentinel keys map to a string resource; for a real size key this returns
        // null.
        DIAPER_SIZE_ALL -> R.string.action_all
        DIAPER_SIZE_UNSET -> R.string.supply_size_unset
        else -> null
    }

/**
 * A null or blank size maps to UNSET; any other value goes through SupplySizes.require.
 */
fun diaperSizeChipKeyOf(size: String?): String =
    size?.takeIf { it.isNotBlank() }?.let { SupplySizes.require(it) }
        ?: DIAPER_SIZE_UNSET

fun matchesDiaperSizeChip(
    size: String?,
    chipKey: String,
): Boolean =
    chipKey == DIAPER_SIZE_ALL || diaperSizeChipKeyOf(size) == chipKey

/**
 * This builds chips in the same order as diaperSizeChipKeys, using FormulaStages.ALL as the known
 * order.
 */
fun formulaStageChipKeys(stages: List<String>): List<String> {
    val distinct = stages.map { formulaStageChipKeyOf(it) }.toSet()
    return buildList {
        add(FORMULA_STAGE_ALL)
        addAll(FormulaStages.ALL.filter { it in distinct })
        addAll(distinct.subtract(FormulaStages.ALL).subtract(setOf(FORMULA_STAGE_UNSET)).sorted())
        if (FORMULA_STAGE_UNSET in distinct) add(FORMULA_STAGE_UNSET)
    }
}

fun matchesFormulaStageChip(
    size: String?,
    chipKey: String,
): Boolean =
    chipKey == FORMULA_STAGE_ALL ||
        formulaStageChipKeyOf(size) == chipKey

/**
 * When FormulaStages.filterKey returns null, the stage counts as UNSET.
 */
private fun formulaStageChipKeyOf(size: String?): String =
    FormulaStages.filterKey(size) ?: FORMULA_STAGE_UNSET

/** 无可扣库存且不是在编辑已扣减的记录时，隐藏「使用」段 */
fun showDeductSection(
    hasVisibleStock: Boolean,
    editingAlreadyDeducted: Boolean,
): Boolean = hasVisibleStock || editingAlreadyDeducted
