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

    /**
     * Both DAOs come from the same db that mergeBaby wraps in withTransaction.
     */
    internal val babyDao: BabyDao = db.babyDao()
    internal val memberDao: BabyMemberDao = db.babyMemberDao()

    companion object {
        @Volatile
        private var INSTANCE: SyncEngine? = null
    }

    /**
     * Pulls the revision range `(after, through]` of [table], then, for every baby the
     * user is a member of that isn't bootstrapped yet, pulls that baby's rows up to
     * [after] once and marks it bootstrapped.
     */
    private suspend inline fun <reified T> pullBabyTable(
        table: String,
        userId: String,
        after: Long,
        through: Long,
        noinline revisionOf: (T) -> Long,
        noinline isBootstrapped: suspend (UUID) -> Boolean,
        noinline markBootstrapped: suspend (UUID) -> Unit,
        noinline applyRows: suspend (List<T>) -> Unit,
    ) {
        // The range pull runs for all babies first; the per-member loop below only adds rows the
        // cursor already skipped.
        pullTable(table, after, through, revisionOf) { applyRows(it) }

        val memberBabyIds = memberDao.getByUser(userId).map { it.babyId }
        for (babyId in memberBabyIds) {
            ensureSyncSession()
            // With after = 0 the range pull above already covered revisions (0, through], so no
            // backfill is done and the baby is only marked. With after = 50, an unbootstrapped
            // baby gets its revisions (0, 50] fetched, filtered by baby_id.
            if (after > 0L && isBootstrapped(babyId)) continue
            if (after > 0L) {
                // Rows at or below the cursor were never pulled for this baby.
                pullTable(
                    table,
                    0L,
                    after,
                    revisionOf,
                    listOf(eqTo("baby_id", babyId.toString())),
                ) { applyRows(it) }
            }
            // The session is checked again after the suspending backfill, before the bootstrap
            // flag is written.
            ensureSyncSession()
            // Marking comes after the backfill, so a backfill that throws leaves the baby unmarked
            // for the next pull.
            markBootstrapped(babyId)
        }
    }

    internal suspend fun pullBabies(userId: String, after: Long, through: Long) {
        // The lambda gives pullTable each row's syncRevision.
        pullTable<CloudBabyDto>("babies", after, through, { it.syncRevision }) { rows ->
            rows.forEach { mergeBaby(it) }
        }
        // Runs after the merge, so it sees the babies written just before.
        healMissingAvatars(userId)
    }

    /**
     * Fetches and merges the cloud row of every baby this user is a member of that is
     * missing locally or whose membership is in [renewedMemberships].
     */
    internal suspend fun healMissingBabies(userId: String, renewedMemberships: Set<java.util.UUID> = emptySet()) {
        for (member in memberDao.getByUser(userId)) {
            // Renewed memberships are always re-fetched, even when the baby exists locally.
            if (member.babyId !in renewedMemberships &&
                babyDao.getByIdRaw(member.babyId) != null
            ) {
                continue
            }
            val babyId = member.babyId
            ensureSyncSession()
            val rows = cloud.select("babies", listOf(eqTo("id", babyId.toString())))
            val remotes = cloud.codec.decode<List<CloudBabyDto>>(rows)
            ensureSyncSession()
            // An empty cloud result skips this baby without touching local data.
            val remote = remotes.firstOrNull() ?: continue
            mergeBaby(remote)
        }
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

    /** Resolves a local avatar file for [cloudAvatarPath] when there is no local copy yet. */
    suspend fun materializeAvatarFromCloud(cloudAvatarPath: String?, babyId: UUID): String =
        resolveLocalAvatarAfterPull("", cloudAvatarPath, babyId)

}
