/*
 * Merges a cloud food mark locally, mapping it through SyncMappers only after the session check
 * and the merge decision let it through.
 */
package com.cyvador.bubbook.data.sync

import java.util.UUID

internal suspend fun SyncEngine.applyRemoteFoodMark(remote: CloudFoodMarkDto) {
    ensureSyncSession()
    val local = foodMarkDao.getById(UUID.fromString(remote.id))
    val remoteUpdatedAtMillis = SyncMappers.isoToMillis(remote.updatedAt)
    if (local != null && !SyncMerge.shouldApplyRemote(local.dirty, local.updatedAt, remoteUpdatedAtMillis)) {
        return
    }
    foodMarkDao.insert(SyncMappers.foodMarkFromCloud(remote))
}
