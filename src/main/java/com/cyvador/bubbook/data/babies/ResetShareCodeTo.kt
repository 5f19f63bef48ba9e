/*
 * Replaces a baby's share code after an owner check, bumping the change time past the stored one.
 */
package com.cyvador.bubbook.data.babies

import com.cyvador.bubbook.data.nextLocalChangeTime
import java.util.UUID

internal suspend fun BabyRepository.resetShareCodeTo(babyId: UUID, userId: String, code: String) {
    requireOwner(babyId, userId, "仅所有者可重置分享码")
    val entity = dao.getByIdRaw(babyId) ?: error("宝宝不存在")
    if (entity.deleted) error("宝宝已被删除")
    // Setting pendingSync marks the changed row for upload.
    dao.update(
        entity.copy(
            shareCode = code,
            updatedAt = nextLocalChangeTime(entity.updatedAt),
            dirty = true,
        )
    )
}
