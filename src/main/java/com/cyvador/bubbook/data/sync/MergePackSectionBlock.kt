/*
 * Merges one cloud pack section into the local pack table by UUID.
 */
package com.cyvador.bubbook.data.sync

import java.util.UUID

internal suspend fun SyncEngine.mergePackSectionBlock(remote: CloudPackSectionDto) {
    ensureSyncSession()
    val id = UUID.fromString(remote.id)
    val local = packDao.getSectionById(id)
    val remoteT = SyncMappers.isoToMillis(remote.updatedAt)
    // No local row means the remote always wins; otherwise shouldApplyRemote weighs the dirty flag
    // and both timestamps.
    if (local == null || SyncMerge.shouldApplyRemote(local.dirty, local.updatedAt, remoteT)) {
        packDao.insertSection(SyncMappers.packSectionFromCloud(remote))
    }
}
