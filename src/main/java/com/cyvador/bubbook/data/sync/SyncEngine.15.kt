/*
 * Pulls a user's milk lot rows from the cloud in two stages, then sweeps the local lots. First
 * comes a table-wide pull over the revision window, then a pass over each baby the user belongs
 * to. Member rows come from memberDao, and babyDao turns them into owner ids.
 */
package com.cyvador.bubbook.data.sync

import com.cyvador.bubbook.data.babies.BabyDao
import com.cyvador.bubbook.data.babies.BabyMemberDao
import com.cyvador.bubbook.data.cloud.eqTo

class SyncEngine(
    private val babyDao: BabyDao,
    private val memberDao: BabyMemberDao,
) {
    internal suspend fun pullLots(userId: String, after: Long, through: Long) {
        // Both pullRevisionPages calls share this extractor and apply callback, so rows from both
        // windows are read and applied the same way.
        val revisionOf: (CloudMilkLotDto) -> Long = { it.syncRevision }
        val applyLots: suspend (List<CloudMilkLotDto>) -> Unit = { rows -> applyRemoteLots(rows) }
        // Table-wide pull of the revision window first, then a pass over each of the user's member babies.
        pullRevisionPages(after, through, revisionOf, pullBabyTable<CloudMilkLotDto>("milk_inventory_lots"), applyLots)
        // This membership list is read once before the loop; the sweep reads membership again
        // afterwards.
        val membership = memberDao.getByUser(userId).map { it.babyId }
        for (babyId in membership) {
            ensureSyncSession()
            // Delta flow: skip the backfill when the delta already covers this baby; otherwise backfill its rows up to `after`.
            if (after > 0L && pullDeltaForBaby(userId, babyId)) continue
            // When after is 0, the table-wide pull already covers revisions 0 through through, so
            // no backfill is needed.
            if (after > 0L) {
                val babyFilter = listOf(eqTo("baby_id", babyId.toString()))
                // The backfill reads only this baby's rows, matching baby_id against its string
                // form, over revisions 0 to after.
                pullRevisionPages(0L, after, revisionOf, pullBabyTable<CloudMilkLotDto>("milk_inventory_lots", babyFilter), applyLots)
            }
            ensureSyncSession()
            pullLotsForBaby(userId, babyId)
        }
        // Sweep the local lots against the user's current member babies.
        sweepLocalLots(memberDao.getByUser(userId).map { it.babyId })
    }

    /** Owner ids of the user's member babies that exist locally. */
    internal suspend fun membershipOwnerIds(userId: String): Set<String> =
        memberDao.getByUser(userId).map { it.babyId }.toSet()
            .mapNotNull { babyDao.getByIdRaw(it)?.ownerUserId }
            .toSet()

    companion object {
        @Volatile
        private var INSTANCE: SyncEngine? = null
    }
}
