/*
 * Pulls custom record types and then per-baby records from the cloud in revision-ordered pages,
 * merging each row locally. A first unfiltered pass covers the range from sinceRevision to
 * pullThrough; each of the user's babies is then handled in turn, and ensureSyncSession is called
 * before each step.
 */
package com.cyvador.bubbook.data.sync

import androidx.room.withTransaction
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.babies.BabyMemberDao
import com.cyvador.bubbook.data.cloud.eqTo

class SyncEngine private constructor(
    private val db: BabyDatabase,
    private val memberDao: BabyMemberDao,
) {
    companion object {
        @Volatile private var INSTANCE: SyncEngine? = null
    }

    private suspend fun pullCustomRecordTypes(
        userId: String,
        sinceRevision: Long,
        pullThrough: Long,
    ) {
        // No filters, so this pass covers every type row in the revision range.
        pullRevisionPages(
            sinceRevision = sinceRevision,
            pullThrough = pullThrough,
            revisionOf = CloudCustomRecordTypeDto::syncRevision,
            fetchAfter = { after, limit ->
                fetchRevisionPage<CloudCustomRecordTypeDto>("custom_record_types", emptyList(), after, limit)
            },
            merge = { row -> mergeCustomRecordType(row) },
        )

        val babyIds = memberDao.getByUser(userId).map { it.babyId }
        for (babyId in babyIds) {
            ensureSyncSession()
            // On delta pulls, a baby may be skipped entirely.
            if (sinceRevision > 0 && isBabyPulled(userId, babyId)) continue

            // Backfill this baby's types up to the delta cursor before its records are pulled.
            if (sinceRevision > 0) {
                val filters = listOf(eqTo("baby_id", babyId.toString()))
                // With sinceRevision 500, the first pass covered revisions from 500 on; this fills
                // revisions up to 500 for this baby only.
                pullRevisionPages(
                    sinceRevision = 0,
                    pullThrough = sinceRevision,
                    revisionOf = CloudCustomRecordTypeDto::syncRevision,
                    fetchAfter = { after, limit ->
                        fetchRevisionPage<CloudCustomRecordTypeDto>("custom_record_types", filters, after, limit)
                    },
                    merge = { row -> mergeCustomRecordType(row) },
                )
            }

            ensureSyncSession()
            pullBabyRecords(userId, babyId)
        }
    }

    /** Merges a pulled custom record type inside a database transaction. */
    private suspend fun mergeCustomRecordType(remote: CloudCustomRecordTypeDto) {
        ensureSyncSession()
        // The transaction makes the merge's local writes commit together or not at all.
        db.withTransaction { mergeCustomRecordTypeTransaction(remote) }
    }

}
