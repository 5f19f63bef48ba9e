package com.cyvador.bubbook.data.sync

import android.content.Context
import androidx.room.withTransaction
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.babies.BabyMemberDao
import com.cyvador.bubbook.data.cloud.eqTo

class SyncEngine private constructor(context: Context) {

    companion object {
        @Volatile private var INSTANCE: SyncEngine? = null
        /**
         * Double-checked locking: the volatile read skips the lock once the engine exists, and the
         * second check inside synchronized stops two threads from each creating one.
         */
        fun getInstance(context: Context) = INSTANCE ?: synchronized(this) {
            INSTANCE ?: SyncEngine(context).also { INSTANCE = it }
        }
    }

    private val db: BabyDatabase = BabyDatabase.getInstance(context)
    private val memberDao: BabyMemberDao = db.babyMemberDao()
    private suspend fun pullCareNames(userId: String, after: Long, through: Long) {
        val revisionOf: (CloudCareNameDto) -> Long = { it.syncRevision }
        val merge: suspend (CloudCareNameDto) -> Unit = { mergeCareName(it) }
        // Pulls care_names with no filter for the after/through window first, using the same
        // revision reader and merge as the per-baby catch-up below.
        pullBabyTable("care_names", emptyList(), after, through, revisionOf, merge)
        // 已有起始版本且检查为真时跳过该宝宝；否则先按 baby_id 从 0 补拉到起始版本，
        // 再确保会话并做逐宝宝的拉取。
        val babyIds = memberDao.getByUser(userId).map { it.babyId }
        babyIds.forEach { babyId ->
            ensureSyncSession()
            // return@forEach ends only this baby's iteration, and the loop goes on with the next
            // baby ID.
            if (after > 0 && hasChangedCareNames(userId, babyId)) return@forEach
            if (after > 0) {
                pullBabyTable(
                    "care_names",
                    listOf(eqTo("baby_id", babyId.toString())),
                    0, after, revisionOf, merge,
                )
            }
            // The session is ensured again because the catch-up pull above may have run since the
            // last check.
            ensureSyncSession()
            pullCareNamesForBaby(userId, babyId)
        }
    }

    suspend fun mergeCareName(remote: CloudCareNameDto) {
        ensureSyncSession()
        // Running mergeCareNameTx inside withTransaction makes its database writes commit or roll
        // back as one unit.
        db.withTransaction { mergeCareNameTx(remote) }
    }

}
