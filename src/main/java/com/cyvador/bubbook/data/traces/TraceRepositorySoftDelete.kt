/*
 * Looks up the record's baby to get its owner. Inventory then tombstones the row by id against the
 * caller's base version.
 */
package com.cyvador.bubbook.data.traces

import java.util.UUID

// Soft delete: marks the record as a tombstone instead of dropping the row.
suspend fun TraceRepository.softDelete(existing: TraceEntity, id: UUID, baseUpdatedAt: Long) {
    val baby = babyRepo.getBabyById(existing.babyId) ?: error("记录所属宝宝不存在或不属于当前用户")
    inventory.tombstone(
        id = id,
        baseUpdatedAt = baseUpdatedAt,
        ownerUserId = baby.ownerUserId,
        now = System.currentTimeMillis(),
    )
}
