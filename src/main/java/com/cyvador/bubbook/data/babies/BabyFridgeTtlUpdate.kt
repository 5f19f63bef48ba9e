/*
 * Changes a baby's fridge TTL for the owner, and writes only when the new value differs from the
 * stored one.
 */
package com.cyvador.bubbook.data.babies

import com.cyvador.bubbook.data.nextLocalChangeTime
import java.util.UUID

/**
 * 设置冰箱-冷藏抽屉的天数上限(`fridgeTtlDays`)。
 *
 * 调用约束:**仅所有者**(走 [requireOwner])。宝宝不存在或已被删除时抛错。
 */
/**
 * 返回 true = 值发生变化;false = 与原值相同(幂等跳过,不动 updatedAt,
 *   不置 dirty)。
 */
suspend fun BabyRepository.updateFridgeTtlDays(babyId: UUID, userId: String, days: Int): Boolean {
    requireOwner(babyId, userId, "只有所有者能改冷藏天数")
    val baby = dao.getByIdRaw(babyId) ?: error("宝宝不存在")
    // A deleted baby is rejected before the comparison, even when days already matches.
    if (baby.deleted) error("宝宝已被删除")
    // Calling this again with the same value, say 3 after 3, leaves the row untouched.
    if (baby.fridgeTtlDays == days) return false
    dao.update(
        baby.copy(
            fridgeTtlDays = days,
            dirty = true,
            updatedAt = nextLocalChangeTime(baby.updatedAt),
        ),
    )
    return true
}
