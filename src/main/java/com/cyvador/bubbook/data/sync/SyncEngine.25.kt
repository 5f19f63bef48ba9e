/*
 * Pulls cloud pack data into the local Room database in three passes: packs, then pack sections,
 * then pack items, each tracked by sync revision. Each pass first fetches every row in the
 * revision window (after, through]. It then walks the user's baby memberships and backfills rows
 * from revision 0 up to after for any baby not yet flagged. A flag is recorded per user, table and
 * baby once that baby's backfill finishes.
 */
package com.cyvador.bubbook.data.sync

import android.content.Context
import androidx.room.withTransaction
import com.cyvador.bubbook.data.babies.BabyMemberDao
import com.cyvador.bubbook.data.cloud.eqTo
import java.util.UUID

/**
 * The constructor is private, so instances are created only from inside this class.
 */
class SyncEngine private constructor(context: Context) {

    private val memberDao: BabyMemberDao = db.babyMemberDao()

    // Pulls packs, then pack sections, then pack items. Each table gets a full revision pull
    // over (after, through], then a per-baby backfill from 0 up to [after] for every baby of
    // the user that is not yet marked as backfilled.
    private suspend fun pullPacks(userId: String, after: Long, through: Long) {
        // Binding the table name into these lambdas lets the full pull and the per-baby loop share
        // one set of helpers for the "packs" table.
        val packRevisionOf = { it: CloudPackDto -> it.syncRevision }
        val packsBackfilled: suspend (UUID) -> Boolean = { babyId -> isBackfilled(userId, "packs", babyId) }
        val markPacksBackfilled: suspend (UUID) -> Unit = { babyId -> markBackfilled(userId, "packs", babyId) }
        val upsertPacks: suspend (List<CloudPackDto>) -> Unit = { rows -> applyRemotePacks(rows) }

        // The full pull sends no filters, so it covers every pack the cloud returns in the window.
        // Each page is upserted in its own transaction, so pages that have already committed stay
        // written if a later page fails.
        pullRevisionPages(
            after,
            through,
            packRevisionOf,
            { from, to -> cloud.fetchRevisionPage<CloudPackDto>("packs", emptyList(), from, to) },
            { rows -> db.withTransaction { upsertPacks(rows) } },
        )
        // Memberships are read again for each table, so a baby added during the pass is still
        // picked up by the later table passes.
        for (babyId in memberDao.getByUser(userId).map { it.babyId }) {
            ensureSyncSession()
            // When after is 0, the full pull already started from revision 0, so the baby is
            // flagged without a backfill. For example, with after=0 and through=50, the range
            // (0,50] is pulled and each baby is flagged. With after=50 and through=80, the range
            // (50,80] is pulled, and an unflagged baby then gets a filtered pull of (0,50].
            if (after > 0L) {
                // Skipping here also skips the flag call, which is harmless because the baby is
                // already flagged.
                if (packsBackfilled(babyId)) continue
                val filters = listOf(eqTo("baby_id", babyId.toString()))
                pullRevisionPages(
                    0L,
                    after,
                    packRevisionOf,
                    { from, to -> cloud.fetchRevisionPage<CloudPackDto>("packs", filters, from, to) },
                    { rows -> db.withTransaction { upsertPacks(rows) } },
                )
            }
            // The flag is written only after the backfill completes, so an interrupted backfill
            // runs again on the next pull.
            ensureSyncSession()
            markPacksBackfilled(babyId)
        }

        val sectionRevisionOf = { it: CloudPackSectionDto -> it.syncRevision }
        val sectionsBackfilled: suspend (UUID) -> Boolean = { babyId -> isBackfilled(userId, "pack_sections", babyId) }
        val markSectionsBackfilled: suspend (UUID) -> Unit = { babyId -> markBackfilled(userId, "pack_sections", babyId) }
        val upsertSections: suspend (List<CloudPackSectionDto>) -> Unit = { rows -> applyRemotePackSections(rows) }

        pullRevisionPages(
            after,
            through,
            sectionRevisionOf,
            { from, to -> cloud.fetchRevisionPage<CloudPackSectionDto>("pack_sections", emptyList(), from, to) },
            { rows -> db.withTransaction { upsertSections(rows) } },
        )
        // This loop works like the pack loop but reads and writes the "pack_sections" flag.
        for (babyId in memberDao.getByUser(userId).map { it.babyId }) {
            ensureSyncSession()
            if (after > 0L) {
                if (sectionsBackfilled(babyId)) continue
                val filters = listOf(eqTo("baby_id", babyId.toString()))
                pullRevisionPages(
                    0L,
                    after,
                    sectionRevisionOf,
                    { from, to -> cloud.fetchRevisionPage<CloudPackSectionDto>("pack_sections", filters, from, to) },
                    { rows -> db.withTransaction { upsertSections(rows) } },
                )
            }
            ensureSyncSession()
            markSectionsBackfilled(babyId)
        }

        val itemRevisionOf = { it: CloudPackItemDto -> it.syncRevision }
        val itemsBackfilled: suspend (UUID) -> Boolean = { babyId -> isBackfilled(userId, "pack_items", babyId) }
        val markItemsBackfilled: suspend (UUID) -> Unit = { babyId -> markBackfilled(userId, "pack_items", babyId) }
        val upsertItems: suspend (List<CloudPackItemDto>) -> Unit = { rows -> applyRemotePackItems(rows) }

        pullRevisionPages(
            after,
            through,
            itemRevisionOf,
            { from, to -> cloud.fetchRevisionPage<CloudPackItemDto>("pack_items", emptyList(), from, to) },
            { rows -> db.withTransaction { upsertItems(rows) } },
        )
        // This loop works like the pack loop for "pack_items" and is the last step of the pull.
        for (babyId in memberDao.getByUser(userId).map { it.babyId }) {
            ensureSyncSession()
            if (after > 0L) {
                if (itemsBackfilled(babyId)) continue
                val filters = listOf(eqTo("baby_id", babyId.toString()))
                pullRevisionPages(
                    0L,
                    after,
                    itemRevisionOf,
                    { from, to -> cloud.fetchRevisionPage<CloudPackItemDto>("pack_items", filters, from, to) },
                    { rows -> db.withTransaction { upsertItems(rows) } },
                )
            }
            ensureSyncSession()
            markItemsBackfilled(babyId)
        }
    }

    companion object {
        @Volatile private var INSTANCE: SyncEngine? = null
    }
}
