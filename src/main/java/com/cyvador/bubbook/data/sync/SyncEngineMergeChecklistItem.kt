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
}
