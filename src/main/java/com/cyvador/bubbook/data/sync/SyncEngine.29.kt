/*
 * Pulls food marks from the cloud by revision range and merges single remote marks into the local
 * Room database, calling ensureSyncSession before each stage.
 */
package com.cyvador.bubbook.data.sync

import android.content.Context
import androidx.room.withTransaction
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.babies.BabyMemberDao
import com.cyvador.bubbook.data.cloud.eqTo

class SyncEngine private constructor(context: Context) {
    private val db: BabyDatabase
    private val memberDao: BabyMemberDao

    private suspend fun pullFoodMarks(userId: String, after: Long, through: Long) {
        // Pages every mark whose syncRevision lies between after and through, with no baby filter.
        pullRevisionPages(after, through, CloudFoodMarkDto::syncRevision, pullFoodMarksPage(emptyList()), pullFoodMarksApply())
        val babyIds = memberDao.getByUser(userId).map { it.babyId }
        babyIds.forEach { babyId ->
            ensureSyncSession()
            // When after is 0 no baby is skipped; otherwise pullFoodMarksCheck returning true
            // skips the backfill and the retry.
            if (after > 0 && pullFoodMarksCheck(userId, babyId)) return@forEach
            // Marks of this baby older than the last pull are fetched once from revision 0.
            if (after > 0) {
                val babyIdValue = babyId.toString()
                pullRevisionPages(0, after, CloudFoodMarkDto::syncRevision, pullFoodMarksPage(listOf(eqTo("baby_id", babyIdValue))), pullFoodMarksApply())
            }
            ensureSyncSession()
            pullFoodMarksRetry(userId, babyId)
        }
    }

    private suspend fun mergeFoodMark(remote: CloudFoodMarkDto) {
        ensureSyncSession()
        // Runs the merge in one Room transaction so its writes commit or roll back together.
        db.withTransaction { mergeFoodMarkTransaction(remote) }
    }

    companion object {
        @Volatile
        private var INSTANCE: SyncEngine? = null
    }
}
