/*
 * Validates pumped amounts and creates, edits, withdraws and restores milk inventory lots. Each
 * change returns a copy with dirty set and updatedAt taken from nextLocalChangeTime, and callers
 * persist it themselves. Failures throw IllegalStateException from check, using the message
 * constants held here. Editing needs the lot to pass requireUntouched, while withdraw and restore
 * only flip the soft-delete flag while the lot still holds its full amount.
 */
package com.cyvador.bubbook.data.inventory

import com.cyvador.bubbook.data.nextLocalChangeTime
import java.util.UUID

object PumpInventoryLogic {
    const val LOT_MISSING_MESSAGE = "库存袋不存在"
    const val LOT_USED_MESSAGE = "该袋已被瓶喂使用，无法撤销入库"
    const val LOT_USED_DELETE_MESSAGE = "这袋奶已经喂过，删不了"

    /**
     * Checks run in order, so the first failure decides the message: left 60, right 40 and total
     * 100 passes, total 90 fails the sum check, and 0/0/0 passes the sum but fails the
     * positive-total check.
     */
    fun requirePayload(
        leftMl: Int,
        rightMl: Int,
        totalMl: Int,
    ) {
        check(leftMl >= 0 && rightMl >= 0) { "毫升不能为负" }
        check(totalMl == leftMl + rightMl) { "吸奶总量必须等于左右之和" }
        check(totalMl > 0) { "吸奶总量必须大于 0" }
    }

    fun requireUntouched(lot: MilkInventoryLotEntity) {
        check(!lot.deleted) { LOT_MISSING_MESSAGE }
        check(MilkInventoryLogic.isUntouched(lot)) { LOT_USED_MESSAGE }
    }

    /**
     * True only when both the amount and the stored time equal the lot's current values.
     */
    fun inboundFieldsUnchanged(
        lot: MilkInventoryLotEntity,
        amountMl: Int,
        storedAt: Long,
    ): Boolean = lot.amountMl == amountMl && lot.storedAt == storedAt

    /**
     * The new lot starts full, with remainingMl equal to amountMl, as available and not thawed;
     * expiry comes from MilkExpiry using the location, the stored time and the fridge TTL.
     */
    fun newLot(
        id: UUID,
        babyId: UUID,
        amountMl: Int,
        storedAt: Long,
        now: Long,
        fridgeTtlDays: Int,
        location: String = "fridge",
    ): MilkInventoryLotEntity {
        check(amountMl > 0) { "毫升数必须大于 0" }
        val expiresAt = MilkExpiry.expiresAtForInbound(
            location = location,
            storedAt = storedAt,
            now = now,
            fridgeTtlDays = fridgeTtlDays,
        )
        return MilkInventoryLotEntity(
            id = id,
            babyId = babyId,
            amountMl = amountMl,
            remainingMl = amountMl,
            location = location,
            status = MilkLotStatuses.AVAILABLE,
            storedAt = storedAt,
            expiresAt = expiresAt,
            thawed = false,
            note = "",
            deleted = false,
            createdAt = now,
            updatedAt = now,
            dirty = true,
        )
    }

    /**
     * Location is passed as both the current and the next value, so an edit never moves the lot.
     * remainingMl is reset to the new amount, which is why the lot must first pass
     * requireUntouched.
     */
    fun updatedLot(
        lot: MilkInventoryLotEntity,
        amountMl: Int,
        storedAt: Long,
        now: Long,
        fridgeTtlDays: Int,
    ): MilkInventoryLotEntity {
        requireUntouched(lot)
        check(amountMl > 0) { "毫升数必须大于 0" }
        val expiry = MilkExpiry.resolveForEdit(
            currentLocation = lot.location,
            currentStoredAt = lot.storedAt,
            currentExpiresAt = lot.expiresAt,
            currentThawed = lot.thawed,
            newLocation = lot.location,
            newStoredAt = storedAt,
            now = now,
            fridgeTtlDays = fridgeTtlDays,
        )
        return lot.copy(
            amountMl = amountMl,
            remainingMl = amountMl,
            storedAt = storedAt,
            expiresAt = expiry.expiresAt,
            updatedAt = nextLocalChangeTime(lot.updatedAt, now),
            dirty = true,
        )
    }

    /**
     * Soft-deletes the lot by setting deleted. A lot with amount 100 and remaining 80 fails the
     * second check with LOT_USED_DELETE_MESSAGE.
     */
    fun withdrawLot(
        lot: MilkInventoryLotEntity,
        now: Long,
    ): MilkInventoryLotEntity {
        check(!lot.deleted) { LOT_MISSING_MESSAGE }
        check(lot.remainingMl == lot.amountMl) { LOT_USED_DELETE_MESSAGE }
        return lot.copy(deleted = true, updatedAt = nextLocalChangeTime(lot.updatedAt, now), dirty = true)
    }

    fun restoreWithdrawnLot(
        lot: MilkInventoryLotEntity,
        now: Long,
    ): MilkInventoryLotEntity {
        // The expiry check runs first, so an expired lot reports expiry even when the later check
        // would also fail. now must also be strictly before expiresAt.
        check(!MilkExpiry.shouldExpire(lot, now) && now < lot.expiresAt) { "该袋已过期" }
        // A lot that is not deleted, or is no longer full, fails here with LOT_USED_MESSAGE.
        check(lot.deleted && lot.remainingMl == lot.amountMl) { LOT_USED_MESSAGE }
        return lot.copy(deleted = false, updatedAt = nextLocalChangeTime(lot.updatedAt, now), dirty = true)
    }
}
