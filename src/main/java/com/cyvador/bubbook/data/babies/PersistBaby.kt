/*
 * Saves a new or edited baby for the signed-in user: it checks the account and the ownership
 * quota, decides the default flag, builds the stored row, then inserts it with an owner membership
 * or updates it.
 */
package com.cyvador.bubbook.data.babies

import com.cyvador.bubbook.data.datastore.MembershipStore
import com.cyvador.bubbook.data.datastore.effectiveUiLocales
import com.cyvador.bubbook.data.inventory.MilkExpiry
import com.cyvador.bubbook.data.membership.MembershipAccess
import com.cyvador.bubbook.data.nextLocalChangeTime
import com.cyvador.bubbook.data.sync.ShareCode
import com.cyvador.bubbook.data.vaccine.VaccinePlanIds

internal suspend fun BabyRepository.persistBaby(
    userId: String,
    isNew: Boolean,
    baby: BabyEntity,
    title: String?,
    avatarPath: String,
    relation: String?,
): BabyEntity {
    // Fails when the signed-in account no longer matches userId.
    requireCurrentUserId().takeIf { it == userId } ?: error("账号已切换，请重新打开档案")
    if (isNew) {
        // Only babies this user owns count toward the quota; shared babies do not.
        val ownedCount = dao.getBabiesForUser(userId).count { it.ownerUserId == userId }
        val isMember = MembershipStore.isMember(appContext, userId)
        if (!MembershipAccess.canAddOwnedBaby(isMember, ownedCount)) {
            error("第 2 个宝宝需要开通会员")
        }
    }
    val now = System.currentTimeMillis()
    var existing: BabyEntity? = null
    // A new baby becomes default when asked or when the user has no babies yet; an edit is default
    // only if baby.isDefault is set.
    val shouldBeDefault = if (baby.isDefault) {
        true
    } else if (isNew) {
        dao.getBabiesForUser(userId).isEmpty()
    } else {
        false
    }
    if (!isNew) {
        existing = dao.getByIdRaw(baby.id) ?: error("宝宝不存在")
        requireOwner(baby.id, userId, "仅所有者可编辑宝宝档案")
        if (existing.deleted) error("宝宝已被删除")
    }
    // Other defaults are cleared before this row is saved as default.
    if (shouldBeDefault) {
        dao.clearDefaultForUser(userId)
    }
    // Edits keep the stored owner, vaccine plan and change-time order; new babies get a fresh
    // share code, createdAt now and a fridge TTL of 4, while edits validate the given TTL.
    val persisted = baby.copy(
        ownerUserId = existing?.ownerUserId ?: userId,
        avatarPath = avatarPath,
        isDefault = shouldBeDefault,
        shareCode = if (isNew) ShareCode.generate() else baby.shareCode.ifBlank { ShareCode.generate() },
        createdAt = if (isNew) now else baby.createdAt,
        updatedAt = nextLocalChangeTime(existing?.updatedAt ?: 0L, now),
        dirty = true,
        fridgeTtlDays = if (isNew) 4 else MilkExpiry.requireFridgeTtlDays(baby.fridgeTtlDays),
        vaccinePlan = existing?.vaccinePlan
            ?: VaccinePlanIds.defaultForLanguage(effectiveUiLocales(appContext)[0]?.language),
        title = normalizeBabyTitle(title ?: existing?.title ?: baby.title),
    )
    if (isNew) {
        dao.insert(persisted)
        // The relation is stored only when given, and ownRelation records whether it was.
        val ownRelation = relation?.let { normalizeRelation(it) }
        memberDao.upsert(
            BabyMemberEntity(
                babyId = persisted.id,
                userId = userId,
                role = "owner",
                createdAt = now,
                relation = ownRelation,
                relationDirty = ownRelation != null,
            ),
        )
    } else {
        dao.update(persisted)
    }
    return persisted
}
