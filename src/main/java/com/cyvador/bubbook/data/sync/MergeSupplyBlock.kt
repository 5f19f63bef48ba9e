/*
 * Merges one cloud household supply, and when the remote copy replaces an existing row, records
 * which sync user hit a quantity conflict.
 */
package com.cyvador.bubbook.data.sync

import java.util.UUID

internal suspend fun SyncEngine.mergeSupplyBlock(remote: CloudHouseholdSupplyDto) {
    ensureSyncSession()
    val id = UUID.fromString(remote.id)
    val local = supplyDao.getById(id)
    val remoteT = SyncMappers.isoToMillis(remote.updatedAt)
    if (local == null || SyncMerge.shouldApplyRemote(local.dirty, local.updatedAt, remoteT)) {
        // The remote row is written before the conflict check, which still reads the local row
        // fetched before the write.
        val applied = SyncMappers.householdSupplyFromCloud(remote)
        supplyDao.insert(applied)
        // Remember the user whose sync overwrote a conflicting local quantity.
        if (local != null && hasInventoryQuantityConflict(
                local.dirty,
                local.updatedAt,
                remoteT,
                local.remainingQty,
                remote.remainingQty
            )
        ) {
            inventoryConflictUserId = syncUserId
        }
    }
}
