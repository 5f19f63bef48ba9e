/*
 * Soft-deletes a baby after an owner check, keeping the row instead of removing it.
 */
package com.cyvador.bubbook.data.babies

import com.cyvador.bubbook.data.nextLocalChangeTime
import java.util.UUID

/**
 * 软删除宝宝:标记删除并置 dirty,同时推进 updatedAt。
 *
 * 权限:仅所有者可删宝宝。
 */
suspend fun BabyRepository.softDelete(babyId: UUID, userId: String) {
    requireOwner(babyId, userId, "仅所有者可删除宝宝")
    // The current row is read only to derive the new change time from its updatedAt; a missing
    // baby throws IllegalStateException.
    val baby = dao.getByIdRaw(babyId) ?: error("宝宝不存在")
    dao.softDelete(babyId, true, true, nextLocalChangeTime(baby.updatedAt))
}
