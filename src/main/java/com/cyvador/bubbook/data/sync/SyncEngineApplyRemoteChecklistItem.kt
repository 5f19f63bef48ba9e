/*
 * Merges one cloud checklist item into local storage, writing the entity the caller has already
 * mapped unless SyncMerge keeps the existing row.
 */
package com.cyvador.bubbook.data.sync

import com.cyvador.bubbook.data.checklist.ChecklistItemEntity
import java.util.UUID

internal suspend fun SyncEngine.applyRemoteChecklistItem(
    remote: CloudChecklistItemDto,
    incoming: ChecklistItemEntity,
) {
    ensureSyncSession()
    // A malformed remote id makes UUID.fromString throw before anything is written.
    val local = checklistDao.getById(UUID.fromString(remote.id))
    val remoteUpdatedAtMillis = SyncMappers.isoToMillis(remote.updatedAt)
    if (local != null && !SyncMerge.shouldApplyRemote(local.dirty, local.updatedAt, remoteUpdatedAtMillis)) {
        return
    }
    checklistDao.insert(incoming)
}
