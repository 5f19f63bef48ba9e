/*
 * Validates household supply items and computes their quantity changes: stock edits, diaper
 * inbound, deductions of diapers or formula grams, and reversals. Quantities are Double, and each
 * result is checked to be finite. Failures are raised as IllegalStateException through check or
 * error. deduct and reverse return copies with dirty set and updatedAt from nextLocalChangeTime,
 * leaving persistence to callers. The formula helpers turn millilitres into scoops, prepared
 * millilitres or grams using per-scoop ratios, which requireValid guarantees are present for
 * bottle_formula.
 */
package com.cyvador.bubbook.data.inventory

import com.cyvador.bubbook.data.nextLocalChangeTime
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.round

object SupplyDeduct {
    /**
     * UUID.fromString's IllegalArgumentException is turned into IllegalStateException through
     * error, so callers see the same exception type as from the other checks.
     */
    fun parseItemId(raw: String): UUID =
        try {
            UUID.fromString(raw)
        } catch (e: IllegalArgumentException) {
            error("库存品类标识无效")
        }

    fun requireValid(item: HouseholdSupplyItemEntity) {
        SupplyUsedIn.require(item.usedIn)
        check(item.remainingQty.isFinite() && item.remainingQty >= 0) { "剩余数量必须是有效的非负数" }
        // Each usedIn value has its own rules. Only bottle_formula may carry scoop ratios, and
        // only manual items must have no size.
        when (item.usedIn) {
            "diaper" -> {
                check(item.unit in setOf("piece", "pack", "can")) { "尿布单位必须是片" }
                check(item.gramsPerScoop == null && item.mlPerScoop == null) { "非奶粉品类不能填写冲调比" }
                item.size?.let(SupplySizes::require)
                FormulaExpiry.requireFields(item)
            }
            "bottle_formula" -> {
                check(item.unit == "gram") { "配方奶粉单位必须是克" }
                val grams = item.gramsPerScoop
                val milliliters = item.mlPerScoop
                check(
                    grams != null && grams.isFinite() && grams > 0 &&
                        milliliters != null && milliliters.isFinite() && milliliters > 0,
                ) { "配方奶粉必须填写大于 0 的冲调比" }
                item.size?.let(FormulaStages::require)
                FormulaExpiry.requireFields(item)
            }
            "manual" -> {
                // The unit must already equal what SupplyUnits.forWrite returns for it, so an
                // unnormalised unit is rejected rather than rewritten.
                check(item.unit == SupplyUnits.forWrite(item.usedIn, item.unit)) { "单位未去除首尾空白" }
                check(item.gramsPerScoop == null && item.mlPerScoop == null) { "非奶粉品类不能填写冲调比" }
                check(item.size == null) { "其他品类不能填写尺码或段位" }
                FormulaExpiry.requireFields(item)
            }
            else -> error("非法库存用在: ${item.usedIn}")
        }
    }

    /**
     * The edit is rejected unless the stored updatedAt and remainingQty still equal the values the
     * caller started from. The result is the new remaining plus the inbound amount: 5 plus 3 gives
     * 8.
     */
    fun remainingAfterEdit(
        current: HouseholdSupplyItemEntity,
        baseUpdatedAt: Long,
        baseRemainingQty: Double,
        remainingQty: Double,
        inboundQty: Double,
    ): Double {
        check(current.updatedAt == baseUpdatedAt && current.remainingQty == baseRemainingQty) {
            "库存已更新，请重新打开品类后再保存"
        }
        check(remainingQty.isFinite() && remainingQty >= 0) { "当前数量必须是有效的非负数" }
        check(inboundQty.isFinite() && inboundQty >= 0) { "本次入库必须是有效的非负数" }
        // Two finite doubles can sum to infinity, so the total is checked again.
        return (remainingQty + inboundQty).also {
            check(it.isFinite()) { "保存后数量超出有效范围" }
        }
    }

    fun addDiaperInboundPieces(
        currentQty: Double,
        pieces: Int,
    ): Double {
        check(pieces > 0) { "本次入库件数必须是正整数" }
        check(currentQty.isFinite() && currentQty >= 0) { "当前数量必须是有效的非负数" }
        return currentQty + pieces
    }

    /**
     * The scoop count is rounded up: 95 ml at 30 ml per scoop is ceil(3.17), which gives 4.
     */
    fun formulaScoops(amountMl: Int, mlPerScoop: Double): Int {
        check(amountMl > 0) { "扣减毫升必须大于 0" }
        check(mlPerScoop.isFinite() && mlPerScoop > 0) { "冲调比必须是有效的正数" }
        val scoops = ceil(amountMl / mlPerScoop)
        check(scoops.isFinite() && scoops <= Int.MAX_VALUE) { "勺数超出有效范围" }
        return scoops.toInt()
    }

    fun preparedMlFromWholeScoop(amountMl: Int, mlPerScoop: Double): Int {
        val scoops = formulaScoops(amountMl, mlPerScoop)
        val rawMilliliters = scoops * mlPerScoop
        check(rawMilliliters.isFinite() && rawMilliliters <= Int.MAX_VALUE) { "冲调毫升超出有效范围" }
        // round sends ties to the even integer, so a raw 45 ml becomes 40. The next line lifts the
        // result to at least the request rounded up to tens: for 95 ml at 30 ml per scoop, 4
        // scoops give 120, the floor is 100, and 120 is returned.
        val roundedToTens = (round(rawMilliliters / 10) * 10).toInt()
        val milliliters = max(roundedToTens, (amountMl + 9) / 10 * 10)
        check(milliliters > 0 && milliliters % 10 == 0) { "冲调毫升须为 10 的倍数" }
        return milliliters
    }

    /**
     * Grams are proportional and not rounded to whole scoops: 90 ml at 30 ml and 4.5 g per scoop
     * gives 13.5 g.
     */
    fun formulaGrams(
        amountMl: Int,
        gramsPerScoop: Double,
        mlPerScoop: Double,
    ): Double {
        check(amountMl > 0) { "扣减毫升必须大于 0" }
        check(gramsPerScoop.isFinite() && gramsPerScoop > 0 && mlPerScoop.isFinite() && mlPerScoop > 0) {
            "冲调比必须是有效的正数"
        }
        return (amountMl / mlPerScoop * gramsPerScoop).also {
            check(it.isFinite() && it > 0) { "扣减克数超出有效范围" }
        }
    }

    /**
     * requireValid has already required non-null ratios for bottle_formula, so the !! operators do
     * not throw.
     */
    fun formulaGrams(item: HouseholdSupplyItemEntity, amountMl: Int): Double {
        requireValid(item)
        check(item.usedIn == "bottle_formula") { "只有配方奶粉按毫升扣克" }
        return formulaGrams(
            amountMl = amountMl,
            gramsPerScoop = item.gramsPerScoop!!,
            mlPerScoop = item.mlPerScoop!!,
        )
    }

    /**
     * Returns null when no item is linked, and a missing quantity defaults to one piece. 2.5 fails
     * the whole-number check because it truncates to 2.0.
     */
    fun diaperDeductQty(
        supplyItemId: String?,
        supplyDeductQty: Double?,
    ): Double? {
        supplyItemId ?: return null
        val qty = supplyDeductQty ?: 1.0
        check(qty.isFinite() && qty > 0) { "尿布扣减片数必须是有效的正数" }
        check(qty == qty.toLong().toDouble()) { "尿布扣减片数必须是正整数" }
        return qty
    }

    /**
     * Deducting exactly the remaining quantity is allowed and leaves 0.
     */
    fun deduct(
        item: HouseholdSupplyItemEntity,
        qty: Double,
        expectedOwnerUserId: String,
        now: Long,
    ): HouseholdSupplyItemEntity {
        requireValid(item)
        check(!item.deleted) { "库存品类不存在" }
        check(item.ownerUserId == expectedOwnerUserId) { "库存品类不属于当前家庭" }
        check(qty.isFinite() && qty > 0) { "扣减数量必须是有效的正数" }
        check(qty <= item.remainingQty) { "超过该品类剩余" }
        return item.copy(
            remainingQty = item.remainingQty - qty,
            updatedAt = nextLocalChangeTime(item.updatedAt, now),
            dirty = true,
        )
    }

    /**
     * Only the owner and the quantities are checked here; requireValid and the deleted flag are
     * not.
     */
    fun reverse(
        item: HouseholdSupplyItemEntity,
        qty: Double,
        expectedOwnerUserId: String,
        now: Long,
    ): HouseholdSupplyItemEntity {
        check(item.ownerUserId == expectedOwnerUserId) { "库存品类不属于当前家庭" }
        check(item.remainingQty.isFinite() && item.remainingQty >= 0) { "剩余数量必须是有效的非负数" }
        check(qty.isFinite() && qty > 0) { "反核销数量必须是有效的正数" }
        return (item.remainingQty + qty).also {
            check(it.isFinite()) { "反核销后数量超出有效范围" }
        }.let { remainingQty ->
            item.copy(
                remainingQty = remainingQty,
                updatedAt = nextLocalChangeTime(item.updatedAt, now),
                dirty = true,
            )
        }
    }
}
