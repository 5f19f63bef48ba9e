/*
 * Reconciles cloud membership rows for one user into the local Room database. pullMembers marks
 * babies whose own membership revision moved past the previous one, clearing their bootstrap state
 * and supplies flag. It then upserts every pulled row, evicts local babies the user no longer
 * belongs to, and repairs the current-baby selection. ensureSyncSession runs before each phase
 * that touches storage or preferences.
 */
package com.cyvador.bubbook.data.sync

import android.content.Context
import androidx.room.withTransaction
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.babies.BabyMemberEntity
import com.cyvador.bubbook.data.datastore.BabyDataStore
import java.util.UUID

class SyncEngine private constructor(
    private val appContext: Context,
    private val db: BabyDatabase
) {
    // Applies the pulled memberships and returns the ids of babies whose membership
    // revision moved past the previously seen one.
    private suspend fun pullMembers(
        userId: String,
        remotes: List<CloudMemberDto>,
        previousActiveMemberRevision: Long
    ): Set<UUID> {
        ensureSyncSession()
        val membersByBaby = remotes.groupBy { it.babyId }
        val membershipRevokedBabyIds = mutableSetOf<UUID>()
        // Each baby's rows must hold exactly one row for userId, or single throws and aborts the
        // whole pull before anything is written.
        membersByBaby.forEach { (babyId, rows) ->
            val current = rows.single { it.userId == userId }
            check(current.syncRevision > 0L) { "成员同步版本无效" }
            // A previous revision of 0 means nothing was seen yet, so no baby is marked; e.g.
            // previous 5 and current 7 marks the baby, current 5 does not.
            if (previousActiveMemberRevision > 0L &&
                current.syncRevision > previousActiveMemberRevision
            ) {
                val parsedBabyId = UUID.fromString(babyId)
                membershipRevokedBabyIds += parsedBabyId
                clearBabyBootstrap(userId, parsedBabyId)
                // Each marked baby's rows need exactly one owner row, whose user id picks which
                // supplies flag is cleared.
                val ownerUserId = rows.single { it.role == "owner" }.userId
                SyncPreferences.clearFlag(
                    appContext,
                    userId,
                    SyncPreferences.SyncFlag.Supplies,
                    ownerUserId
                )
            }
        }
        // All upserts commit together, so a failure leaves no partly applied membership set.
        db.withTransaction {
            membersByBaby.forEach { (babyId, rows) ->
                val babyUuid = UUID.fromString(babyId)
                rows.forEach { remote ->
                    memberDao.upsert(
                        memberDao.getByBabyAndUser(babyUuid, remote.userId)?.copy(
                            role = remote.role,
                            joinedAt = remote.joinedAt,
                            leftAt = remote.leftAt,
                            updatedAt = remote.createdAt,
                            syncRevision = remote.syncRevision
                        ) ?: BabyMemberEntity(
                            id = UUID.randomUUID(),
                            babyId = babyUuid,
                            userId = remote.userId,
                            role = remote.role,
                            joinedAt = remote.joinedAt,
                            leftAt = remote.leftAt,
                            createdAt = remote.createdAt,
                            updatedAt = remote.createdAt,
                            syncRevision = remote.syncRevision
                        )
                    )
                }
            }
        }
        // Only babies where this user has a row count, so other members' rows never keep a baby
        // local.
        val remoteBabyIds = remotes.filter { it.userId == userId }.map { UUID.fromString(it.babyId) }.toSet()
        // Local memberships missing remotely are evicted unless they hold unsynced own changes.
        memberDao.getByUser(userId).forEach { member ->
            ensureSyncSession()
            if (member.babyId !in remoteBabyIds) {
                val local = babyDao.getByIdRaw(member.babyId)
                // A missing baby is kept only if it exists, is dirty, is not deleted and is owned
                // by userId.
                if (local == null || !local.dirty || local.deleted || local.ownerUserId != userId) {
                    evictLocalBaby(userId, member.babyId)
                }
            }
        }
        ensureSyncSession()
        // With no stored selection there is nothing to repair.
        val currentBabyId = BabyDataStore.getCurrentBabyId(appContext) ?: return membershipRevokedBabyIds
        if (babyDao.getBabyByIdForUser(UUID.fromString(currentBabyId), userId) != null) {
            return membershipRevokedBabyIds
        }
        // The selected baby is no longer visible: fall back to the first one, or clear the selection.
        val fallbackBaby = babyDao.getBabiesForUser(userId).firstOrNull()
        ensureSyncSession()
        if (fallbackBaby != null) {
            BabyDataStore.setCurrentBabyId(appContext, userId, fallbackBaby.id.toString())
        } else {
            BabyDataStore.clearCurrentBabyId(appContext)
        }
        return membershipRevokedBabyIds
    }

    private companion object {
        /**
         * Volatile makes a write to INSTANCE visible to other threads at once.
         */
        @Volatile
        private var INSTANCE: SyncEngine? = null
    }
}
