/*
 * Merges one cloud pack item into the local pack table by UUID.
 */
package com.cyvador.bubbook.data.sync

import java.util.UUID

internal suspend fun SyncEngine.mergePackItemBlock(remote: CloudPackItemDto) {
    ensureSyncSession()
    // Throws IllegalArgumentException if the remote id is not a valid UUID.
    val id = UUID.fromString(remote.id)
    val local = packDao.getItemById(id)
    val remoteT = SyncMappers.isoToMillis(remote.updatedAt)
    if (local == null || SyncMerge.shouldApplyRemote(local.dirty, local.updatedAt, remoteT)) {
        packDao.insertItem(SyncMappers.packItemFromCloud(remote))
    }
}
