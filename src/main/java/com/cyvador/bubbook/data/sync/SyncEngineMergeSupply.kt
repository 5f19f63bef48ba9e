/*
 * Pulls household supply rows from the cloud into the local Room database. pullSupplies fetches
 * the requested revision range for all owners, then back-fills each allowed owner's older rows
 * once and records a per-owner flag so later runs skip that owner. Every fetched row goes through
 * mergeSupply, which keeps whichever copy has the later update time. Formula expiry reminders are
 * rescheduled once all rows are merged.
 */
package com.cyvador.bubbook.data.sync

import android.content.Context
import androidx.room.withTransaction
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.cloud.eqTo
import com.cyvador.bubbook.data.inventory.FormulaExpiryScheduler

class SyncEngine(
    private val db: BabyDatabase,
    private val appContext: Context,
) {
    companion object {
        @Volatile
        private var INSTANCE: SyncEngine? = null
    }

    private suspend fun mergeSupply(remote: CloudHouseholdSupplyDto) {
        ensureSyncSession()
        // The read and the upsert share one transaction, so no local write can land between the
        // timestamp check and the replace.
        db.withTransaction {
            val local = db.householdSupplyDao().getByLocalId(remote.localId)
            val remoteUpdated = remote.updatedAt.toEpochMilliUtc()
            // The newer copy wins and ties keep the local row: remote 1000 against local 1000
            // writes nothing.
            if (local == null || remoteUpdated > local.localDataUpdatedAtEpochMilli) {
                // The stored update time is the remote one, so pulling the same row again is a
                // no-op. An unknown kind or storage name makes valueOf throw, which aborts the
                // transaction.
                db.householdSupplyDao().upsert(
                    HouseholdSupplyEntity(
                        localId = remote.localId,
                        kind = HouseholdSupplyKind.valueOf(remote.kind),
                        ownerId = remote.ownerUserId,
                        assignedBabyId = remote.assignedBabyId,
                        formulaBrand = remote.formulaBrand,
                        formulaSeries = remote.formulaSeries,
                        formulaSpec = remote.formulaSpec,
                        packageName = remote.packageName,
                        quantity = remote.quantity,
                        purchaseAtEpochMilli = remote.purchaseAt.toEpochMilliUtc(),
                        expiryAtEpochMilli = remote.expiryAt.toEpochMilliUtc(),
                        storageRequirement = remote.storageRequirement?.takeIf { it.isNotBlank() }?.let(StorageRequirement::valueOf),
                        openedAtEpochMilli = remote.openedAt.toEpochMilliUtc(),
                        diaperSizeCode = remote.diaperSizeCode,
                        quantityPerPackage = remote.quantityPerPackage,
                        outerBoxQuantity = remote.outerBoxQuantity,
                        diaperLowStockThreshold = remote.diaperLowStockThreshold,
                        diaperReplacementReminderEnabled = remote.diaperReplacementReminderEnabled,
                        note = remote.note,
                        localDataUpdatedAtEpochMilli = remoteUpdated,
                    ),
                )
            }
        }
    }
}
