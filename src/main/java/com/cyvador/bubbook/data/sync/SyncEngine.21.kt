package com.cyvador.bubbook.data.sync

import androidx.room.withTransaction
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.babies.BabyMemberDao
import com.cyvador.bubbook.data.cloud.eqTo
import com.cyvador.bubbook.data.diagnostics.AppLog
import java.util.UUID

/**
 * Merges pulled cloud checklist rows into the local database and pushes dirty pack rows out. The
 * volatile INSTANCE field keeps a cached instance visible across threads.
 */
class SyncEngine private constructor(
    private val db: BabyDatabase,
) {
    companion object {
        private const val TAG = "SyncEngine"

        @Volatile private var INSTANCE: SyncEngine? = null

    }

    private val memberDao: BabyMemberDao = db.babyMemberDao()

    /**
     * Pulls in two phases. First it fetches every changed row whose revision falls between after
     * and through, for all babies. Then, for each of the user's babies not yet marked backfilled,
     * it fetches that baby's rows from revision 0 up to after. A baby is marked only once its
     * backfill has finished, so a pull that fails part way is retried on the next run.
     */
    private suspend fun pullChecklistItems(userId: String, after: Long, through: Long) {
        val table = "checklist_items"
        val revisionOf: (CloudChecklistItemDto) -> Long = { it.syncRevision }
        val isBabyBackfilled: suspend (UUID) -> Boolean = { babyId ->
            isBabyTableBackfilled(userId, table, babyId)
        }
        val markBabyBackfilled: suspend (UUID) -> Unit = { babyId ->
            markBabyTableBackfilled(userId, table, babyId)
        }
        val merge: suspend (CloudChecklistItemDto) -> Unit = { mergeChecklistItem(it) }

        // Rows changed since the cursor, across every baby the user can see.
        pullRevisionPages(
            after,
            through,
            revisionOf,
            { fromRevision, toRevision ->
                fetchRevisionPage<CloudChecklistItemDto>(table, emptyList(), fromRevision, toRevision)
            },
            { rows -> for (row in rows) merge(row) },
        )

        val babyIds = memberDao.getByUser(userId).map { it.babyId }
        for (babyId in babyIds) {
            ensureSyncSession()
            // With after at 0, the first phase already started from the beginning, so the baby is
            // marked with no extra fetch.
            if (after > 0L) {
                if (isBabyBackfilled(babyId)) continue
                // A baby not yet backfilled also needs its rows older than the cursor.
                val filters = listOf(eqTo("baby_id", babyId.toString()))
                pullRevisionPages(
                    0L,
                    after,
                    revisionOf,
                    { fromRevision, toRevision ->
                        fetchRevisionPage<CloudChecklistItemDto>(table, filters, fromRevision, toRevision)
                    },
                    { rows -> for (row in rows) merge(row) },
                )
            }
            ensureSyncSession()
            markBabyBackfilled(babyId)
        }
    }

    /**
     * Maps the row first; a row whose schedule cannot be mapped is logged and skipped. The read of
     * the local row and any writes share one transaction, so no other write can slip in between
     * them.
     */
    private suspend fun mergeChecklistItem(remote: CloudChecklistItemDto) {
        ensureSyncSession()
        val item = SyncMappers.checklistItemFromCloud(remote)
        if (item == null) {
            AppLog.w(
                TAG,
                "跳过调度不认识的云端清单事项 id=${remote.id}: " +
                    SyncMappers.checklistScheduleProblem(remote),
            )
            return
        }
        db.withTransaction {
            val local = memberDao.getChecklistItem(item.id)
            // A local row is dirty while it has a pending delete or upsert revision.
            val dirty = local?.pendingDeleteRevision != null || local?.pendingUpsertRevision != null
            // A missing remote revision counts as 0. For a dirty row, such a remote is therefore
            // stale whenever minAcceptedPulledRevision is above 0, and the local edit is kept
            // untouched.
            val staleRemote = dirty && (remote.syncRevision ?: 0L) < minAcceptedPulledRevision
            if (staleRemote) return@withTransaction
            if (local == null || !dirty) memberDao.upsertChecklistItem(item)
            else {
                val dirtyCloud = SyncMappers.checklistItem(local).copy(
                    syncRevision = local.syncRevision,
                )
                // When the dirty local content matches the remote, nothing is written. Otherwise
                // the local version is saved as a conflict copy before the remote one replaces it,
                // so the local edit survives.
                if (!SyncMappers.sameChecklistContent(dirtyCloud, remote)) {
                    memberDao.upsertConflictCopy(
                        SyncMappers.conflictCopy(local, remote, nowUtc(), clientDeviceId),
                    )
                    bypassShadowForConflictCopy = true
                    memberDao.upsertChecklistItem(item)
                }
            }
        }
    }

    private suspend fun pushPackTree(userId: String) {
        // The snapshot is taken in one transaction so packs, sections and items are read
        // consistently. They are then pushed pack first and items last.
        val (packs, sections, items) = db.withTransaction { memberDao.snapshotDirtyPackTree() }
        pushPacks(userId, packs)
        pushPackSections(userId, sections)
        pushPackItems(userId, items)
    }

}
