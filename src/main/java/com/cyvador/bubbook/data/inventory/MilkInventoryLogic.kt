/*
 * Holds the stateless rules for stored milk bags: which bags a picker lists, localized rule and
 * expiry texts built through UiCopy, display-only remaining amounts, status checks and stocktake
 * calibration. Nothing here reads or writes storage; each function returns a value or a modified
 * copy for the caller to save. Status is compared as plain strings and location as MilkLocations
 * constants, so both sides must use the same spellings.
 */
package com.cyvador.bubbook.data.inventory

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.i18n.UiCopy
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/** 奶库纯业务函数 */
object MilkInventoryLogic {
    fun filterByStatus(lots: List<MilkInventoryLotEntity>, status: String): List<MilkInventoryLotEntity> =
        lots.filter { it.status == status }

    /**
     * 可选库存袋：[available]，若 [current] 不在其中则把它放在最前面一并返回。
     */
    fun pickLots(
        available: List<MilkInventoryLotEntity>,
        current: MilkInventoryLotEntity?,
    ): List<MilkInventoryLotEntity> {
        if (current == null) return available
        // Matching is by id, so an already selected bag that is no longer available stays
        // selectable and comes first; for example, current X absent from [A, B] gives [X, A, B].
        return if (available.any { it.id == current.id }) available else listOf(current) + available
    }

    /**
     * 入库预览文案：按本次存放奶位决定规则（无“上一个位置”对比）。
     */
    fun inboundRuleText(location: String, fridgeTtlDays: Int, copy: UiCopy): String = when (location) {
        MilkLocations.FREEZER -> copy(R.string.milk_rule_freezer)
        MilkLocations.FRIDGE -> copy(R.string.milk_rule_fridge, MilkExpiry.requireFridgeTtlDays(fridgeTtlDays))
        MilkLocations.ROOM -> copy(R.string.milk_rule_room)
        else -> error("未知存放: $location")
    }

    /**
     * 到期规则文案：对比原存放奶位与新奶位，位置未变时按是否已解冻给出规则。
     */
    fun expiryRuleText(
        location: String,
        existingLocation: String?,
        existingThawed: Boolean,
        fridgeTtlDays: Int,
        copy: UiCopy,
    ): String {
        // A null old location is treated as a fresh placement; a thawed bag in the fridge or at
        // room temperature gets thaw text, while a thawed bag in the freezer gets the plain rule.
        if (existingLocation == null || existingLocation == location) {
            return if (existingThawed) {
                when (location) {
                    MilkLocations.FRIDGE -> copy(R.string.milk_thaw_fridge)
                    MilkLocations.ROOM -> copy(R.string.milk_thaw_room)
                    else -> inboundRuleText(location, fridgeTtlDays, copy)
                }
            } else {
                inboundRuleText(location, fridgeTtlDays, copy)
            }
        }
        // All six moves between the three locations are listed, so the else branch is reached only
        // for an unknown string, and inboundRuleText then throws if the new location is unknown.
        return when (existingLocation to location) {
            MilkLocations.FREEZER to MilkLocations.FRIDGE -> copy(R.string.milk_freezer_to_fridge)
            MilkLocations.FREEZER to MilkLocations.ROOM -> copy(R.string.milk_freezer_to_room)
            MilkLocations.FRIDGE to MilkLocations.ROOM -> {
                if (existingThawed) copy(R.string.milk_thaw_fridge_to_room) else copy(R.string.milk_fridge_to_room)
            }
            MilkLocations.ROOM to MilkLocations.FRIDGE -> copy(R.string.milk_room_to_fridge, MilkExpiry.requireFridgeTtlDays(fridgeTtlDays))
            MilkLocations.ROOM to MilkLocations.FREEZER,
            MilkLocations.FRIDGE to MilkLocations.FREEZER -> copy(R.string.milk_to_freezer)
            else -> inboundRuleText(location, fridgeTtlDays, copy)
        }
    }

    /**
     * 列表显示余量：[attachedLotId] 指向本袋时，加回 [attachedAmountMl]（不超过 amountMl）；
     * 否则显示真实 [MilkInventoryLotEntity.remainingMl]。仅作展示，不改 DB。
     */
    fun displayRemainingMl(lot: MilkInventoryLotEntity, attachedLotId: String?, attachedAmountMl: Int): Int =
        if (attachedLotId != null && lot.id.toString() == attachedLotId) {
            (lot.remainingMl + attachedAmountMl).coerceAtMost(lot.amountMl)
        } else {
            lot.remainingMl
        }

    /** 距到期的剩余文案：已过期、不足 24 小时按小时、明天、不足 45 天按天，否则按月。 */
    fun remainingExpiryText(
        expiresAt: Long,
        now: Long,
        copy: UiCopy,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        val remainingMs = expiresAt - now
        if (remainingMs <= 0) return copy(R.string.milk_expired)
        // Hours are truncated and raised to at least 1 below, so 30 minutes left shows one hour
        // rather than zero.
        val hours = remainingMs / 3_600_000L
        // Days count calendar dates in zone, not 24-hour spans, so 30 hours left that cross one
        // midnight gives days 1 and reads as tomorrow.
        val days = ChronoUnit.DAYS.between(
            Instant.ofEpochMilli(now).atZone(zone).toLocalDate(),
            Instant.ofEpochMilli(expiresAt).atZone(zone).toLocalDate(),
        )
        return when {
            hours < 24 -> copy(R.string.milk_hours_left, hours.coerceAtLeast(1).toInt())
            days == 1L -> copy(R.string.milk_expires_tomorrow)
            // From 45 days on, months are whole days divided by 30, so 90 days shows 3.
            days < 45 -> copy(R.string.milk_days_left, days.toInt())
            else -> copy(R.string.milk_months_left, (days / 30).toInt())
        }
    }

    /** 是否“仍完全未动”（可用且余量等于总量）。 */
    fun isUntouched(lot: MilkInventoryLotEntity): Boolean =
        lot.status == "available" && lot.remainingMl == lot.amountMl

    /** 是否终态（已用完/丢弃/过期）。 */
    fun isTerminal(lot: MilkInventoryLotEntity): Boolean =
        lot.status == "used" || lot.status == "discarded" || lot.status == "expired"

    /**
     * 盘点校准余量。
     * - `remainingMl == null` → 原样返回。
     * - `baseUpdatedAt` 必须等于当前行 `updatedAt`，否则「库存已变化」拒绝。
     * - 仅未删除且 available/used 的袋可校准，且余量须在 `0..amountMl` 之间。
     * - 余量为 0 → "used"；已到期 → "expired"；否则 "available"。
     */
    fun calibrateRemaining(
        lot: MilkInventoryLotEntity,
        remainingMl: Int?,
        baseUpdatedAt: Long?,
        now: Long,
    ): MilkInventoryLotEntity {
        if (remainingMl == null) return lot
        // The caller's base timestamp must still match the row, so a change made since the dialog
        // opened rejects calibration instead of being overwritten.
        check(baseUpdatedAt != null && lot.updatedAt == baseUpdatedAt) { "库存已变化，请重新打开后核对余量" }
        check(!lot.deleted && lot.status in setOf("available", "used")) {
            "已过期或丢弃的袋不能校准余量"
        }
        check(remainingMl in 0..lot.amountMl) { "实际余量须在 0 与总毫升数之间" }
        // Zero is checked before expiry, so an expired bag calibrated to 0 becomes "used", while a
        // non-zero amount past expiresAt becomes "expired".
        val status = when {
            remainingMl == 0 -> "used"
            now >= lot.expiresAt -> "expired"
            else -> "available"
        }
        // Only remainingMl and status change; updatedAt and dirty keep their old values.
        return lot.copy(remainingMl = remainingMl, status = status)
    }
}
