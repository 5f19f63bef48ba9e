/*
 * Pulls soothe recordings from the cloud into the local Room database and merges them row by row.
 * One shared SyncEngine per process holds the database and its DAOs. A pull first reads every row
 * in the revision window, then visits each baby the user belongs to, optionally re-reads that
 * baby's older rows, and marks the baby backfilled. Each row is merged by checking whether the
 * remote copy wins, resolving its local audio file, and writing the result in a transaction.
 */
package com.cyvador.bubbook.data.sync

import android.content.Context
import androidx.room.withTransaction
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.cloud.eqTo
import java.util.UUID

class SyncEngine private constructor(context: Context) {
    /**
     * Keeps the application context instead of the caller's, since the singleton outlives any
     * single caller.
     */
    private val appContext = context.applicationContext
    private val db = BabyDatabase.get(appContext)
    private val memberDao = db.babyMemberDao()
    private val sootheRecordingDao = db.sootheRecordingDao()

    private suspend fun pullSootheRecordings(
        userId: String,
        after: Long,
        through: Long
    ) {
        val table = "soothe_recordings"
        val revisionOf: (CloudSootheRecordingDto) -> Long = { it.syncRevision }
        pullRevisionPages(
            after,
            through,
            revisionOf,
            pullBabyTable(
                table = table,
                decode = CloudSootheRecordingDto.serializer(),
                extraFilters = emptyList()
            ),
            pullBabyTableNext { mergeSootheRecording(it) }
        )
        val babyIds = memberDao.getByUser(userId).map { it.babyId }
        babyIds.forEach { babyId ->
            ensureSyncSession()
            // On incremental pulls, a baby with pending local recordings is skipped entirely, so
            // it is not marked backfilled in this pass.
            if (after > 0L && hasPendingRecordings(babyId)) return@forEach
            // Incremental pulls also re-read this baby's rows from revision 0 up to `after`.
            if (after > 0L) {
                pullRevisionPages(
                    0L,
                    after,
                    revisionOf,
                    pullBabyTable(
                        table = table,
                        decode = CloudSootheRecordingDto.serializer(),
                        extraFilters = listOf(eqTo("baby_id", babyId.toString()))
                    ),
                    pullBabyTableNext { mergeSootheRecording(it) }
                )
            }
            ensureSyncSession()
            // On a first pull, where after is 0, the baby is marked backfilled without the extra
            // read.
            markSootheBackfilled(userId, babyId)
        }
    }

    private suspend fun mergeSootheRecording(remote: CloudSootheRecordingDto) {
        ensureSyncSession()
        val id = UUID.fromString(remote.id)
        val existing = sootheRecordingDao.getById(id)
        val remoteMs = SyncMappers.isoToMillis(remote.updatedAt)
        // A remote row with no local copy is always applied; otherwise SyncMerge decides from the
        // dirty flag and both timestamps.
        if (existing != null && !SyncMerge.shouldApplyRemote(existing.dirty, existing.updatedAt, remoteMs)) {
            return
        }
        val finalLocal = resolveLocalSootheAfterPull(
            existing?.localPath.orEmpty(),
            remote.objectKey,
            UUID.fromString(remote.babyId),
            id,
            remote.deleted
        )
        db.withTransaction {
            writeMergedSoothe(id, remote, finalLocal)
        }
    }

    private suspend fun resolveLocalSootheAfterPull(
        existingLocalPath: String,
        cloudPath: String,
        babyId: UUID,
        recordingId: UUID,
        deleted: Boolean
    ): String {
        // A blank object key is accepted only for deleted rows and gives an empty local path;
        // otherwise check throws IllegalStateException.
        if (cloudPath.isBlank()) {
            check(deleted) { "云端录音缺少对象键" }
            return ""
        }
        // The key must start with "babyId/recordingId-", compared case-insensitively, so a row
        // cannot point at another baby's or recording's audio.
        check(SyncMappers.looksLikeSootheRecordingObjectKey(cloudPath) && cloudPath.startsWith("$babyId/$recordingId-", ignoreCase = true)) {
            "云端助眠录音对象键无效"
        }
        return materializeCloudAudio(
            existingLocalPath,
            cloudPath,
            recordingId,
            babyId
        )
    }

    companion object {
        @Volatile
        private var INSTANCE: SyncEngine? = null
        /**
         * Double-checked locking: the volatile read skips the lock once built, and the second
         * check inside the lock stops two threads from each constructing an engine.
         */
        fun get(context: Context): SyncEngine = INSTANCE ?: synchronized(this) {
            INSTANCE ?: SyncEngine(context).also { INSTANCE = it }
        }
    }
}
