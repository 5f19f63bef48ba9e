/*
 * Computes and updates expiry timestamps for stored breast-milk lots. A new lot gets storedAt plus
 * a time-to-live that depends on where it is stored. Moving a lot recomputes expiry through
 * applyLocationChange, where thawing shortens the allowed time and never extends it.
 * resolveForEdit routes a basic-info edit either to a location change or to a fresh inbound
 * computation. sweepExpired turns available lots past expiresAt into dirty expired copies.
 */
package com.cyvador.bubbook.data.inventory

import com.cyvador.bubbook.data.nextLocalChangeTime

/** 母乳袋库存留存上限（本地时间戳毫秒） */
object MilkExpiry {
    /**
     * Room storage lasts 4 hours, which is 14,400,000 ms.
     */
    const val ROOM_TTL_MS = 4L * 60 * 60 * 1000
    const val THAW_ROOM_TTL_MS = 2L * 60 * 60 * 1000
    /**
     * The fridge shelf life is configurable in whole days within 1 to 8, and the default is 4.
     */
    const val FRIDGE_TTL_DAYS_DEFAULT = 4
    const val FRIDGE_TTL_DAYS_MIN = 1
    const val FRIDGE_TTL_DAYS_MAX = 8
    /**
     * Freezer storage lasts 180 days, which is 15,552,000,000 ms.
     */
    const val FREEZER_TTL_MS = 180L * 24L * 60L * 60L * 1000L
    const val THAW_FRIDGE_TTL_MS = 24L * 60L * 60L * 1000L

    data class LocationChange(
        val location: String,
        val expiresAt: Long,
        val thawed: Boolean,
    )

    /**
     * An out-of-range value throws IllegalStateException through check, so every public entry
     * point below validates before computing.
     */
    fun requireFridgeTtlDays(days: Int): Int {
        check(days in FRIDGE_TTL_DAYS_MIN..FRIDGE_TTL_DAYS_MAX) {
            "冷藏天数必须是 ${FRIDGE_TTL_DAYS_MIN}–${FRIDGE_TTL_DAYS_MAX}"
        }
        return days
    }

    /**
     * For example, 4 days gives 4 × 86,400,000 = 345,600,000 ms.
     */
    fun fridgeTtlMs(days: Int): Long =
        requireFridgeTtlDays(days).toLong() * 24L * 60L * 60L * 1000L

    fun expiresAtForInbound(
        location: String,
        storedAt: Long,
        now: Long,
        fridgeTtlDays: Int,
    ): Long {
        requireFridgeTtlDays(fridgeTtlDays)
        // A lot stored in the fridge with 4 days at time t expires at t + 345,600,000. A storedAt
        // later than now throws.
        check(storedAt <= now) { "入库时间不能晚于现在" }
        return storedAt + inboundTtl(location, fridgeTtlDays)
    }

    fun inboundTtl(
        location: String,
        fridgeTtlDays: Int,
    ): Long =
        when (location) {
            "room" -> ROOM_TTL_MS
            "fridge" -> fridgeTtlMs(fridgeTtlDays)
            "freezer" -> FREEZER_TTL_MS
            else -> error("未知存放: $location")
        }

    /**
     * Expiry is taken from changeAt, not from storedAt. Most moves keep the earlier of the old
     * expiresAt and the new limit, so a move never pushes expiry later, except room to fridge when
     * not thawed and moves into the freezer.
     */
    fun applyLocationChange(
        currentLocation: String,
        newLocation: String,
        thawed: Boolean,
        expiresAt: Long,
        changeAt: Long,
        fridgeTtlDays: Int,
    ): LocationChange {
        requireFridgeTtlDays(fridgeTtlDays)
        if (newLocation == currentLocation) {
            return LocationChange(currentLocation, expiresAt, thawed)
        }
        // This rejection runs before the transition table, so the freezer-target branches only
        // ever see thawed = false.
        if (thawed && newLocation == "freezer") {
            error("解冻后不能再冷冻")
        }

        return when (currentLocation to newLocation) {
            "room" to "fridge" -> {
                val newExpiresAt =
                    if (thawed) {
                        // If the old expiresAt is far off and changeAt is 0, the lot now expires
                        // at 86,400,000.
                        minOf(expiresAt, changeAt + THAW_FRIDGE_TTL_MS)
                    } else {
                        changeAt + fridgeTtlMs(fridgeTtlDays)
                    }
                LocationChange(newLocation, newExpiresAt, thawed)
            }

            "room" to "freezer",
            "fridge" to "freezer",
            -> LocationChange(newLocation, changeAt + FREEZER_TTL_MS, thawed)

            "freezer" to "fridge" -> {
                // Leaving the freezer for the fridge marks the lot thawed, and later moves then
                // use the shorter thawed limits.
                LocationChange(
                    newLocation,
                    minOf(expiresAt, changeAt + THAW_FRIDGE_TTL_MS),
                    true,
                )
            }

            "freezer" to "room",
            -> {
                LocationChange(
                    newLocation,
                    minOf(expiresAt, changeAt + THAW_ROOM_TTL_MS),
                    true,
                )
            }

            "fridge" to "room" -> {
                // With an old expiresAt far off and changeAt 0, a thawed lot expires at 7,200,000
                // and an unthawed one at 14,400,000.
                val ttl = if (thawed) THAW_ROOM_TTL_MS else ROOM_TTL_MS
                LocationChange(newLocation, minOf(expiresAt, changeAt + ttl), thawed)
            }

            else -> error("不支持的存放变更: $currentLocation → $newLocation")
        }
    }

    /**
     * 编辑母乳袋基础信息：改存放与/或入库时间时重算 `expiresAt`。
     * 存放与入库时间均未变时沿用 [currentExpiresAt]。
     */
    fun resolveForEdit(
        currentLocation: String,
        currentStoredAt: Long,
        currentExpiresAt: Long,
        currentThawed: Boolean,
        newLocation: String,
        newStoredAt: Long,
        now: Long,
        fridgeTtlDays: Int,
    ): LocationChange {
        requireFridgeTtlDays(fridgeTtlDays)
        check(newStoredAt <= now) { "入库时间不能晚于现在" }
        // A location change takes precedence, with now as the change time. A newStoredAt given
        // together with it is only checked against now and is otherwise ignored.
        if (newLocation != currentLocation) {
            return applyLocationChange(
                currentLocation = currentLocation,
                newLocation = newLocation,
                thawed = currentThawed,
                expiresAt = currentExpiresAt,
                changeAt = now,
                fridgeTtlDays = fridgeTtlDays,
            )
        }
        if (newStoredAt != currentStoredAt) {
            // Changing storedAt alone recomputes expiry from scratch, so thawed lots are rejected
            // instead of losing their capped expiry.
            check(!currentThawed) { "已解冻的袋不能改入库时间" }
            return LocationChange(
                newLocation,
                expiresAtForInbound(newLocation, newStoredAt, now, fridgeTtlDays),
                currentThawed,
            )
        }
        return LocationChange(currentLocation, currentExpiresAt, currentThawed)
    }

    /**
     * The boundary is inclusive: a lot expires when now equals expiresAt. Lots with any other
     * status are never swept again.
     */
    fun shouldExpire(
        lot: MilkInventoryLotEntity,
        now: Long,
    ): Boolean = lot.status == "available" && now >= lot.expiresAt

    /**
     * This returns only the lots that changed, not the whole list. Each copy is marked dirty so it
     * is picked up as a pending local change.
     */
    fun sweepExpired(
        lots: List<MilkInventoryLotEntity>,
        now: Long,
    ): List<MilkInventoryLotEntity> =
        lots
            .filter { shouldExpire(it, now) }
            .map { lot ->
                lot.copy(
                    status = "expired",
                    updatedAt = nextLocalChangeTime(lot.updatedAt, now),
                    dirty = true,
                )
            }
}
