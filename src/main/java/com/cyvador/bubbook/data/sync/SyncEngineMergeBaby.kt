/*
 * Pulls cloud rows into the local Room database and merges them baby by baby. Table pulls fetch a
 * revision window `(after, through]`. Babies the user is a member of but that are not yet
 * bootstrapped are then backfilled with their rows at or below the cursor. Every merge goes
 * through mergeBaby, which keeps a local row when SyncMerge.shouldApplyRemote rejects the remote
 * timestamp. ensureSyncSession is called before and after each suspending cloud step.
 */
package com.cyvador.bubbook.data.sync

import androidx.room.withTransaction
import com.cyvador.bubbook.data.babies.BabyDao
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.babies.BabyMemberDao
import com.cyvador.bubbook.data.cloud.CloudBackend
import com.cyvador.bubbook.data.cloud.eqTo
import java.util.UUID

/**
 * Offline-first sync engine.
 */
class SyncEngine private constructor(
    internal val cloud: CloudBackend,
    internal val db: BabyDatabase,
) {
    companion object {
        @Volatile
        private var INSTANCE: SyncEngine? = null
    }

    // Merge remote into local: last-writer-wins via dirty + UPDATED_AT comparison.
    internal suspend fun mergeBaby(remote: CloudBabyDto) {
        ensureSyncSession()
        val id = java.util.UUID.fromString(remote.id)
        val existing = babyDao.getByIdRaw(id)
        val remoteMs = SyncMappers.isoToMillis(remote.updatedAt)
        // A baby with no local row is always written. Otherwise the local dirty flag and updatedAt
        // are weighed against the remote millis.
        if (existing != null && !SyncMerge.shouldApplyRemote(existing.dirty, existing.updatedAt, remoteMs)) return

        // A missing row or a null path both become "", the same input materializeAvatarFromCloud
        // passes.
        val localAvatar = existing?.avatarPath.orEmpty()
        val newAvatarPath =
            resolveLocalAvatarAfterPull(localAvatar, remote.avatarPath, id)

        db.withTransaction {
            val current = babyDao.getByIdRaw(id)
            if (current != null && !SyncMerge.shouldApplyRemote(current.dirty, current.updatedAt, remoteMs)) return@withTransaction
            // The row is stored with dirty = false and the remote timestamp, so it counts as in
            // step with the cloud.
            babyDao.upsert(
                BabyEntity(
                    id = id,
                    name = remote.name,
                    birth = remote.birth,
                    sex = remote.sex,
                    bloodType = remote.bloodType,
                    motherName = remote.motherName,
                    fatherName = remote.fatherName,
                    avatarPath = newAvatarPath,
                    updatedAt = remoteMs,
                    deletedAt = remote.deletedAt,
                    dirty = false,
                    version = remote.version,
                )
            )
        }
    }
}
