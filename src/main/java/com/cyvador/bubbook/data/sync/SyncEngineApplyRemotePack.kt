/*
 * Merges one cloud pack locally, skipping it when a local row exists and SyncMerge, given that
 * row's dirty flag and timestamp, declines the remote copy.
 */
package com.cyvador.bubbook.data.sync

import java.util.UUID

internal suspend fun SyncEngine.applyRemotePack(remote: CloudPackDto) {
    ensureSyncSession()
    val local = packDao.getById(UUID.fromString(remote.id))
    val remoteUpdatedAtMillis = SyncMappers.isoToMillis(remote.updatedAt)
    if (local != null && !SyncMerge.shouldApplyRemote(local.dirty, local.updatedAt, remoteUpdatedAtMillis)) {
        return
    }
    packDao.insert(SyncMappers.packFromCloud(remote))
}
