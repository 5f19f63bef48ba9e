/*
 * Looks up the owning baby for its ownerUserId, then has inventory trash the row by id. Fails if
 * the baby is missing.
 */
package com.cyvador.bubbook.data.traces

import java.util.UUID

// Move a record to the trash, checked against the same base version as an edit.
suspend fun TraceRepository.trash(existing: TraceEntity, id: UUID, baseUpdatedAt: Long) {
    val baby = babyRepo.getBabyById(existing.babyId) ?: error("记录所属宝宝不存在或不属于当前用户")
    inventory.trash(
        id = id,
        baseUpdatedAt = baseUpdatedAt,
        ownerUserId = baby.ownerUserId,
        now = System.currentTimeMillis(),
    )
}
