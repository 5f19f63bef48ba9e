/*
 * Merges one cloud soothe recording; the caller supplies the UUID instead of remote.id being
 * parsed here.
 */
package com.cyvador.bubbook.data.sync

import java.util.UUID

internal suspend fun SyncEngine.mergeSootheRecordingBlock(id: UUID, remote: CloudSootheRecordingDto, localPath: String) {
    ensureSyncSession()
    val local = sootheRecordingDao.getById(id)
    val remoteT = SyncMappers.isoToMillis(remote.updatedAt)
    if (local == null || SyncMerge.shouldApplyRemote(local.dirty, local.updatedAt, remoteT)) {
        // Hands the caller's localPath to the mapper along with the remote DTO.
        sootheRecordingDao.insert(SyncMappers.sootheRecordingFromCloud(remote, localPath))
    }
}
