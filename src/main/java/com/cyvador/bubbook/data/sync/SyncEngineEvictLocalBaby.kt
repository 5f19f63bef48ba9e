/*
 * Removes one user's membership from a baby locally, then decides whether the baby's cached rows
 * and its owner's supplies can be dropped. The decision uses the remaining members, the cached
 * users and any unsynced local edits. Cleanup runs in two stages: first the baby and its child
 * tables, then the owner's supply records. The second stage sees the result of the first.
 * `ensureSession(userId)` is called again after stages that touch other users' flags, and once
 * more at the end.
 */
package com.cyvador.bubbook.data.sync

import com.cyvador.bubbook.data.checklist.ChecklistNotifiedStore
import com.cyvador.bubbook.data.checklist.ChecklistScheduler
import com.cyvador.bubbook.data.reminders.ReminderNotifiedStore
import com.cyvador.bubbook.data.reminders.ReminderScheduler
import java.util.UUID

/**
 * 把 [userId] 从 [babyId] 对应家庭的本地成员里移除，并按 local-first 准则清理本地缓存：
 *  - 若 [SyncMerge.shouldKeepSharedCache] 判定不必保留共享缓存，先清掉各剩余成员的
 *    bootstrap 标记，再删除这个孩子的全部子表数据、成员和孩子本身；
 *  - 若已没有缓存用户还能看到原 owner 的孩子，且该 owner 没有待推送的用品数据，
 *    则清掉所有缓存用户（含当前用户）的 Supplies 同步标记，并删除该 owner 的本地用品记录。
 */
internal suspend fun SyncEngine.evictLocalBaby(
    userId: String,
    babyId: UUID,
    cachedUsers: Set<String>,
) {
    ensureSession(userId)
    // This user's reminder and checklist alarms for the baby stop, with their notified marks.
    ReminderScheduler.get(appContext).cancelBaby(babyId)
    ReminderNotifiedStore(appContext).clearBaby(userId, babyId)
    ChecklistScheduler.get(appContext).cancelBabyNow(babyId)
    ChecklistNotifiedStore(appContext).clearBaby(userId, babyId)
    // The owner is read before anything is deleted, because the baby row may be gone by the time
    // the supplies stage needs it.
    val affectedOwnerUserId = babyDao.getByIdRaw(babyId)?.ownerUserId
    memberDao.delete(babyId, userId)
    // This is read after `userId`'s row is removed, so it excludes them; it is empty if they were
    // the last member.
    val remainingMemberIds = memberDao.getByBaby(babyId).map { it.userId }.toSet()
    // local-first：baby 行 dirty 或任何子表还有这个孩子的 dirty 数据，说明本机还有
    // 待推送给远端的修改，交给 shouldKeepSharedCache 决定是否保留
    val babyDirty = babyDao.getByIdRaw(babyId)?.dirty == true
    // A single unsynced row for this baby in any table is enough, e.g. one dirty trace makes this
    // true.
    val hasDirty = babyDirty ||
        traceDao.getDirty().any { it.babyId == babyId } ||
        vaccinePlanDao.getDirty().any { it.babyId == babyId } ||
        lotDao.getDirty().any { it.babyId == babyId } ||
        reminderDao.getDirty().any { it.babyId == babyId } ||
        checklistDao.getDirty().any { it.babyId == babyId } ||
        packDao.getDirty().any { it.babyId == babyId } ||
        packDao.getDirtySections().any { it.babyId == babyId } ||
        packDao.getDirtyItems().any { it.babyId == babyId } ||
        customTypeDao.getDirty().any { it.babyId == babyId } ||
        foodMarkDao.getDirty().any { it.babyId == babyId } ||
        careNameDao.getDirty().any { it.babyId == babyId } ||
        sootheRecordingDao.getDirty().any { it.babyId == babyId }
    if (!SyncMerge.shouldKeepSharedCache(remainingMemberIds, cachedUsers, hasDirty)) {
        // Flags are cleared only for the remaining members, since `userId`'s membership row is
        // already gone.
        remainingMemberIds.forEach { memberId -> clearBabyBootstrap(memberId, babyId) }
        ensureSession(userId)
        // 子表先于 baby 删除（pending_trace_photo_delete_queue 也一并清）
        reminderDao.deleteByBaby(babyId)
        checklistDao.deleteByBaby(babyId)
        packDao.deleteItemsByBaby(babyId)
        packDao.deleteSectionsByBaby(babyId)
        packDao.deleteByBaby(babyId)
        customTypeDao.deleteByBaby(babyId)
        foodMarkDao.deleteByBaby(babyId)
        careNameDao.deleteByBaby(babyId)
        sootheRecordingDao.deleteByBaby(babyId)
        lotDao.deleteByBaby(babyId)
        vaccinePlanDao.deleteByBaby(babyId)
        pendingTracePhotoDeleteDao.deleteByBaby(babyId)
        traceDao.deleteByBaby(babyId)
        memberDao.deleteAllForBaby(babyId)
        babyDao.deleteById(babyId)
    }
    // This runs whether or not the baby was deleted, so `getBabiesForUser` still finds a kept baby
    // and blocks supply removal.
    if (affectedOwnerUserId != null) {
        // 扫描所有缓存用户，看是否还有人能看到这个 owner 的孩子
        val ownedByRemainingUser = cachedUsers.any { otherId ->
            babyDao.getBabiesForUser(otherId).any { it.ownerUserId == affectedOwnerUserId }
        }
        // Example: owner O with cached users A and B; supplies go only if neither A nor B sees a
        // baby owned by O and no dirty supply belongs to O.
        if (!ownedByRemainingUser && !supplyDao.getDirty().any { it.ownerUserId == affectedOwnerUserId }) {
            // 没有缓存用户还能访问这个 owner 的家庭，也没有待推送的用品数据：
            // 清掉同步标记并删除本地用品记录
            (cachedUsers + userId).forEach { cachedUserId ->
                SyncPreferences.clearFlag(
                    appContext,
                    cachedUserId,
                    SyncPreferences.SyncFlag.Supplies,
                    affectedOwnerUserId,
                )
            }
            ensureSession(userId)
            supplyDao.deleteByOwner(affectedOwnerUserId)
        }
    }
    // Ensures the session is set for `userId` on return, whichever branches ran.
    ensureSession(userId)
}
