/*
 * Merges one cloud custom record type locally: a missing local row is always written, while an
 * existing one is overwritten only when SyncMerge accepts the remote timestamp.
 */
package com.cyvador.bubbook.data.sync

import java.util.UUID

internal suspend fun SyncEngine.applyRemoteCustomRecordType(remote: CloudCustomRecordTypeDto) {
    ensureSyncSession()
    val local = customTypeDao.getById(UUID.fromString(remote.id))
    val remoteUpdatedAtMillis = SyncMappers.isoToMillis(remote.updatedAt)
    if (local != null && !SyncMerge.shouldApplyRemote(local.dirty, local.updatedAt, remoteUpdatedAtMillis)) {
        return
    }
    customTypeDao.insert(SyncMappers.customRecordTypeFromCloud(remote))
}
