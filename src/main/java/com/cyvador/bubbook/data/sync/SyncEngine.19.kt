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

    private val db = BabyDatabase.getInstance(context)

    private val memberDao = db.babyMemberDao()

    private suspend fun pullReminderRules(userId: String, after: Long, through: Long) {
        val table = "reminder_rules"
        val revisionOf: (CloudReminderRuleDto) -> Long = { it.syncRevision }
        // Whether this baby's rules have already been pulled for the user.
        val isBabyPulled: suspend (UUID) -> Boolean = { babyId -> syncStateDao.isBabyTablePulled(userId, babyId, "reminder_rules") }
        val markBabyPulled: suspend (UUID) -> Unit = { babyId -> syncStateDao.markBabyTablePulled(userId, babyId, "reminder_rules") }
        val merge: suspend (CloudReminderRuleDto) -> Unit = { mergeReminderRule(it) }
        pullRevisionPages(after, through, revisionOf, { from, to -> fetchRevisionPage<CloudReminderRuleDto>(table, emptyList(), from, to) }, { page -> page.forEach { merge(it) } })
        val babyIds = memberDao.getByUser(userId).map { it.babyId }
        for (babyId in babyIds) {
            ensureSyncSession()
            // When after is 0 this is a first pull, and the shared pass already started at zero,
            // so the baby is only marked.
            if (after > 0) {
                // Babies already marked skip the backfill, so each baby's history is fetched at
                // most once per user.
                if (isBabyPulled(babyId)) continue
                // Backfill this baby's rules from the start up to the previous pull point.
                val filters = listOf(eqTo("baby_id", babyId.toString()))
                pullRevisionPages(0L, after, revisionOf, { from, to -> fetchRevisionPage<CloudReminderRuleDto>(table, filters, from, to) }, { page -> page.forEach { merge(it) } })
            }
            ensureSyncSession()
            // Marking comes after the backfill, so if the backfill throws, the baby stays unmarked
            // and is backfilled again on the next pull.
            markBabyPulled(babyId)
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
