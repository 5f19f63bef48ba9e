/*
 * Writes a cloud care-name record locally unless the merge rule keeps the existing row.
 */
package com.cyvador.bubbook.data.sync

import java.util.UUID

internal suspend fun SyncEngine.mergeCareNameRemote(remote: CloudCareNameDto) {
    ensureSyncSession()
    // A malformed ID makes UUID.fromString throw before anything is read.
    val id = UUID.fromString(remote.id)
    val local = careNameDao.getById(id)
    val remoteMs = SyncMappers.isoToMillis(remote.updatedAt)
    if (local != null && !SyncMerge.shouldApplyRemote(local.dirty, local.updatedAt, remoteMs)) return
    careNameDao.insert(SyncMappers.careNameFromCloud(remote))
}
