/*
 * Merges a cloud milk lot locally, then flags an inventory conflict for the sync user if the
 * overwritten row's remaining quantity clashed.
 */
package com.cyvador.bubbook.data.sync

import java.util.UUID

internal suspend fun SyncEngine.applyRemoteLot(remote: CloudMilkLotDto) {
    ensureSyncSession()
    val lotId = UUID.fromString(remote.id)
    val local = lotDao.getById(lotId)
    val remoteUpdatedAtMillis = SyncMappers.isoToMillis(remote.updatedAt)
    if (local != null && !SyncMerge.shouldApplyRemote(local.dirty, local.updatedAt, remoteUpdatedAtMillis)) {
        return
    }
    lotDao.insert(SyncMappers.milkLotFromCloud(remote))
    // Uses the row read before the insert, so pre-merge quantities are compared, and a new lot
    // never flags a conflict.
    if (local != null &&
        hasInventoryQuantityConflict(
            localDirty = local.dirty,
            localUpdatedAt = local.updatedAt,
            remoteUpdatedAt = remoteUpdatedAtMillis,
            localRemaining = local.remainingMl.toDouble(),
            remoteRemaining = remote.remainingMl.toDouble(),
        )
    ) {
        inventoryConflictUserId = syncUserId
    }
}
