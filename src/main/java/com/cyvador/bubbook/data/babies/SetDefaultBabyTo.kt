/*
 * Sets or clears one baby's default flag, first clearing the user's other defaults when setting
 * it.
 */
package com.cyvador.bubbook.data.babies

import java.util.UUID

internal suspend fun BabyRepository.setDefaultBabyTo(babyId: UUID, userId: String, isDefault: Boolean) {
    dao.getBabyByIdForUser(babyId, userId) ?: error("宝宝不存在或不属于当前用户")
    if (isDefault) {
        dao.clearDefaultForUser(userId)
    }
    dao.setDefaultFlag(babyId, isDefault)
}
