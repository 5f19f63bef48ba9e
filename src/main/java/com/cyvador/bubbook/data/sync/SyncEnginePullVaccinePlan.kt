/*
 * Pulls vaccine plan entries from the cloud into the local Room database and reconciles them row
 * by row. A pull first pages through one revision window for all babies, then revisits each of the
 * user's babies. Every fetched row goes through one merge step. That step runs in a single
 * transaction, so the local read and write, the queued cleanup upload and the pull mark stay
 * together.
 */
package com.cyvador.bubbook.data.sync

import androidx.room.withTransaction
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.babies.BabyMemberDao
import com.cyvador.bubbook.data.cloud.eqTo

class SyncEngine(
    private val db: BabyDatabase,
    private val memberDao: BabyMemberDao,
    private val recordDao: RecordDao,
    private val vaccinePlanDao: VaccinePlanDao,
    private val cloudRepository: CloudRepository
) {
    /**
     * When after is 0 there is no earlier sync point, so the per-baby backfill below is skipped.
     */
    private suspend fun pullVaccinePlan(userId: String, after: Long, through: Long) {
        pullRevisionPages(
            after = after,
            through = through,
            revisionOf = { it.syncRevision },
            fetchPage = { cursor, limit ->
                cloudRepository.pullBabyTable(
                    table = TABLE_VACCINE_PLAN_ENTRIES,
                    filters = emptyList(),
                    after = cursor,
                    limit = limit
                )
            },
            applyRows = { rows -> rows.forEach { mergeVaccinePlan(it) } }
        )
        memberDao.getByUser(userId).forEach { member ->
            ensureSyncSession()
            if (after > 0L) {
                // return@forEach ends this baby's turn, so a baby with any record since after also
                // skips the full pull below.
                if (recordDao.hasRecordSince(member.babyId, after)) return@forEach
                // Pull this baby's rows from the start up to the previous sync point
                pullRevisionPages(
                    after = 0L,
                    through = after,
                    revisionOf = { it.syncRevision },
                    fetchPage = { cursor, limit ->
                        cloudRepository.pullBabyTable(
                            table = TABLE_VACCINE_PLAN_ENTRIES,
                            filters = listOf(eqTo("baby_id", member.babyId.toString())),
                            after = cursor,
                            limit = limit
                        )
                    },
                    applyRows = { rows -> rows.forEach { mergeVaccinePlan(it) } }
                )
            }
            ensureSyncSession()
            val rows = cloudRepository.pullVaccinePlan(
                babyId = member.babyId,
                after = -1
            )
            rows.forEach { mergeVaccinePlan(it) }
        }
    }

    /**
     * Deletions become local tombstones; live rows overwrite the local copy unless a pending local
     * edit is newer.
     */
    private suspend fun mergeVaccinePlan(remote: CloudVaccinePlanDto) {
        ensureSyncSession()
        db.withTransaction {
            if (!isAdoptableMemberSyncChild(remote.babyId)) return@withTransaction
            val local = vaccinePlanDao.getById(remote.id)
            if (remote.deleted) {
                if (local?.deleted == false) {
                    // The new revision must exceed the local revision and timestamp: remote 5,
                    // local revision 7, updatedAt 10 gives max(5, 8, 11) = 11, which is written to
                    // both fields.
                    val nextRevision = maxOf(remoteRevision(remote), local.syncRevision + 1, local.updatedAt + 1)
                    vaccinePlanDao.upsert(
                        local.copy(
                            deleted = true,
                            isPending = false,
                            lastError = null,
                            syncRevision = nextRevision,
                            updatedAt = nextRevision,
                            updatedBy = null
                        )
                    )
                    // The tombstone is queued for upload at the revision just written.
                    cloudRepository.enqueueCleanupUpload(
                        table = TABLE_VACCINE_PLAN_ENTRIES,
                        recordId = remote.id.toString(),
                        remoteRevision = nextRevision
                    )
                } else {
                    // The row is absent or already deleted locally, so only the pull is marked
                    // complete.
                    cloudRepository.completePullMark(TABLE_VACCINE_PLAN_ENTRIES, remote.id.toString(), remoteRevision(remote))
                }
                return@withTransaction
            }
            when {
                // Local pending at 8 beats remote 6, but a non-pending local at 8 is still
                // overwritten.
                local == null || remoteRevision(remote) >= local.syncRevision || !local.isPending -> {
                    vaccinePlanDao.upsert(
                        remote.toEntity(syncRevision = remoteRevision(remote), isPending = false)
                    )
                }
            }
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: SyncEngine? = null
    }
}

/**
 * The pulls, cleanup uploads and pull marks all use this table name.
 */
private const val TABLE_VACCINE_PLAN_ENTRIES = "vaccine_plan_entries"
