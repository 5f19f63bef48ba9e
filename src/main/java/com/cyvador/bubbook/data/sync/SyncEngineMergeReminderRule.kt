/*
 * Pulls reminder rules from the cloud in revision pages and merges each one into the local Room
 * database. A shared pass first covers the revision range from after to through for all visible
 * rules. Then each baby the user belongs to is backfilled once from revision zero up to after, and
 * a per-user, per-baby, per-table flag records that backfill.
 */
package com.cyvador.bubbook.data.sync

import android.content.Context
import androidx.room.withTransaction
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.cloud.eqTo
import java.util.UUID

// This file is an excerpt of the SyncEngine class. It holds the reminder-rule pull and merge
// steps, which page revisions from the cloud and merge each rule into the local database.
// Members used here but declared elsewhere in the class:
//   suspend fun ensureSyncSession()
class SyncEngine private constructor(private val context: Context) {
    companion object {
        @Volatile private var INSTANCE: SyncEngine? = null

        /**
         * Double-checked locking on the volatile INSTANCE means concurrent first calls build only
         * one engine, and it keeps the application context rather than the caller's context.
         */
        fun getInstance(context: Context): SyncEngine = INSTANCE ?: synchronized(this) {
            INSTANCE ?: SyncEngine(context.applicationContext).also { INSTANCE = it }
        }
    }

    private suspend fun mergeReminderRule(remote: CloudReminderRuleDto) {
        ensureSyncSession()
        db.withTransaction {
            val local = db.reminderRuleDao().getRaw(remote.id)
            when {
                // A tombstone removes the rule's logs and then the rule, whatever the local copy
                // holds.
                remote.deletedAt != null -> {
                    db.reminderLogDao().deleteBySystemRule(remote.id)
                    db.reminderRuleDao().deleteById(remote.id)
                }
                // The remote row is written only when there is no local row or remoteWins picks
                // it. It keeps the local syncStatus, and a new row gets "synced".
                local == null || SyncMerge.remoteWins(local.updatedAt, local.syncRevision, remote.updatedAt, remote.syncRevision) ->
                    db.reminderRuleDao().upsert(remote.toLocalPreservingState(local?.syncStatus ?: "synced"))
            }
        }
    }
}
