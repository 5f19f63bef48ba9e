/*
 * Applies and undoes a draw of milk from a bag, returning an updated copy that the caller must
 * save. Both operations set updatedAt through nextLocalChangeTime from the previous value and now,
 * and mark the bag dirty.
 */
package com.cyvador.bubbook.data.inventory

import com.cyvador.bubbook.data.nextLocalChangeTime
import java.util.UUID

/**
 * 库存袋扣减与反扣减。
 * 跨宝宝/剩余不足/过期/不可用等情况均抛 IllegalStateException。
 */
object MilkLotDeduct {
    /**
     * 解析库存袋 id；非法 UUID 抛错，不返回 null。
     */
    fun parseLotId(raw: String): UUID =
        try {
            UUID.fromString(raw)
        } catch (e: IllegalArgumentException) {
            // The parse failure is rethrown through error, so callers see IllegalStateException
            // like the other checks.
            error("库存袋标识无效")
        }

    /**
     * 从 [lot] 扣减 `amountMl`：剩余 0 → 已用完；同时刷新 updatedAt 并标记 dirty。
     */
    fun deduct(
        lot: MilkInventoryLotEntity,
        amountMl: Int,
        traceBabyId: UUID,
        now: Long,
    ): MilkInventoryLotEntity {
        // Checks run in this order, so the first failing rule picks the message; the amount must
        // be between 1 and remainingMl.
        check(!lot.deleted) { "库存袋不存在" }
        check(lot.babyId == traceBabyId) { "库存袋不属于当前宝宝" }
        check(lot.status == "available") { "该袋不可用" }
        check(now < lot.expiresAt) { "该袋已过期" }
        check(amountMl > 0) { "扣减毫升必须大于 0" }
        check(amountMl <= lot.remainingMl) { "超过该袋剩余" }
        val remaining = lot.remainingMl - amountMl
        return lot.copy(
            remainingMl = remaining,
            status = if (remaining == 0) "used" else "available",
            updatedAt = nextLocalChangeTime(lot.updatedAt, now),
            dirty = true
        )
    }

    /**
     * 把 `oldAmountMl` 加回 [lot]（不超过 amountMl）；已用完的袋恢复余量后按是否到期改为可用或过期。
     */
    fun reverse(
        lot: MilkInventoryLotEntity,
        oldAmountMl: Int,
        traceBabyId: UUID,
        now: Long,
    ): MilkInventoryLotEntity {
        check(lot.babyId == traceBabyId) { "库存袋不属于当前宝宝" }
        check(oldAmountMl > 0) { "反核销毫升必须大于 0" }
        // Returned milk is capped at the bag's total, so remaining 90 plus 30 in a 100 ml bag
        // gives 100.
        val remaining = (lot.remainingMl + oldAmountMl).coerceAtMost(lot.amountMl)
        // Discarded and expired bags keep their status; a used bag that gets milk back becomes
        // available before expiresAt and expired after, so remaining 0 plus 30 gives 30 and
        // "available" if not yet expired.
        val status =
            when (lot.status) {
                "discarded", "expired" -> lot.status
                "used" -> {
                    if (remaining > 0) {
                        if (now < lot.expiresAt) "available" else "expired"
                    } else {
                        lot.status
                    }
                }
                else -> lot.status
            }
        return lot.copy(
            remainingMl = remaining,
            status = status,
            updatedAt = nextLocalChangeTime(lot.updatedAt, now),
            dirty = true
        )
    }
}
