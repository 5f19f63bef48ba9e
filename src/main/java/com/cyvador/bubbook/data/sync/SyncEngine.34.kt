/*
 * Pulls cloud records and their media into the local Room database. Per-record checks and media
 * downloads run first, outside any transaction. Only the rows that pass are then written inside
 * one `db.withTransaction` call. The sync session is re-checked around each network step, so
 * signing out partway through aborts the pull.
 */
package com.cyvador.bubbook.data.sync

import android.content.Context
import androidx.room.withTransaction
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.cloud.CloudBackend
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.persistMediaVersion
import com.cyvador.bubbook.data.traces.RecordDataCodec
import com.cyvador.bubbook.data.traces.TraceDao
import java.io.ByteArrayInputStream
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException

internal class SyncEngine(
    private val appContext: Context,
    private val db: BabyDatabase,
    private val cloud: CloudBackend,
    private val auth: SyncSession,
) {

    private val traceDao: TraceDao = db.traceDao()

    private data class Prepared(val dto: CloudTraceDto, val localPhotoPath: String)

    /**
     * Returns the absolute local path for a recording. It first tries a cached file that
     * `matchingCloudMediaCache` accepts for `objectKey`. Otherwise it downloads the object and
     * saves it as `<recordingId>.m4a` under `soothe-recordings`.
     */
    private suspend fun materializeCloudAudio(
        existingLocalPath: String,
        objectKey: String,
        recordingId: UUID,
        babyId: UUID,
    ): String {
        // The uid is read once so that both `ensureSession(uid)` calls compare against the same
        // account. No signed-in user cancels the download.
        val uid = auth.currentUserIdOrNull() ?: throw CancellationException("下载媒体时账号已退出")
        val dir = File(appContext.filesDir, "soothe-recordings")
        val matchingCloudKey = { bytes: ByteArray ->
            SyncMappers.cloudSootheRecordingObjectKey(babyId, recordingId, bytes)
        }
        // A blank stored path gives an empty candidate list, so the cache lookup checks no local
        // file.
        val localPath = existingLocalPath.takeIf { it.isNotBlank() }
        matchingCloudMediaCache(
            objectKey,
            listOfNotNull(localPath?.let(::File)),
            matchingCloudKey,
        )?.let { return it.absolutePath }
        return try {
            ensureSession(uid)
            val bytes = cloud.downloadObject("soothe-recordings", objectKey)
            ensureSession(uid)
            StorageAudioMime.fromBytes(bytes)
            // The key derived from the downloaded bytes must equal `objectKey`, ignoring case.
            // Otherwise `check` throws before anything is written to disk.
            check(matchingCloudKey(bytes).equals(objectKey, ignoreCase = true)) { "云端录音内容与对象键不一致" }
            persistMediaVersion(dir, "$recordingId.m4a", ByteArrayInputStream(bytes)).absolutePath
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLog.w("SyncEngine", "下载助眠录音失败 key=$objectKey", e)
            throw e
        }
    }

    private suspend fun mergeLot(remote: CloudMilkLotDto) {
        ensureSyncSession()
        db.withTransaction { mergeLotRows(remote) }
    }

    private suspend fun sweepLocalLots(babyIds: List<UUID>) {
        // One timestamp is taken before the transaction, so every row swept in this call gets the
        // same time.
        val now = System.currentTimeMillis()
        db.withTransaction { sweepLocalLotRows(babyIds, now) }
    }

    private suspend fun mergeTraces(remotes: List<CloudTraceDto>) {
        ensureSyncSession()
        if (remotes.isEmpty()) return
        val prepared = remotes.mapNotNull { dto ->
            ensureSyncSession()
            // Unsupported record types are dropped without touching the database.
            if (!RecordDataCodec.supportsExternalType(dto.type)) return@mapNotNull null
            val id = UUID.fromString(dto.id)
            val existing = traceDao.getById(id)
            val remoteUpdatedAt = SyncMappers.isoToMillis(dto.updatedAt)
            // An existing row is replaced only when `shouldApplyRemote` allows it. Remote ids with
            // no local row always go through.
            if (existing != null &&
                !SyncMerge.shouldApplyRemote(
                    localDirty = existing.dirty,
                    localUpdatedAt = existing.updatedAt,
                    remoteUpdatedAt = remoteUpdatedAt,
                )
            ) {
                return@mapNotNull null
            }
            // Photo resolution may download, so it runs here rather than inside the transaction
            // below.
            val localPhoto = resolveLocalPhotoAfterPull(
                existing?.photoPath.orEmpty(),
                dto.photoPath,
                UUID.fromString(dto.babyId),
                id,
            )
            Prepared(dto = dto, localPhotoPath = localPhoto)
        }
        if (prepared.isEmpty()) return
        // All accepted records are written together, or none are if the transaction fails.
        db.withTransaction { mergeTraceRows(prepared) }
    }

    private suspend fun resolveLocalPhotoAfterPull(
        existingLocalPath: String,
        cloudPath: String,
        babyId: UUID,
        traceId: UUID,
    ): String {
        // A blank cloud path clears the local photo path to an empty string.
        if (cloudPath.isBlank()) return ""
        val matchingPhotoKey = SyncMappers.cloudPhotoObjectKey(babyId, traceId)
        // The cloud path must be exactly the expected key or that key followed by `-`, ignoring
        // case. For example, `K` and `K-2` pass, while `Kx` throws.
        check(SyncMappers.looksLikePhotoObjectKey(cloudPath) && (
            cloudPath.equals(matchingPhotoKey, ignoreCase = true) ||
                cloudPath.startsWith("$matchingPhotoKey-", ignoreCase = true)
            )
        ) { "云端记录照片对象键无效" }
        return materializeCloudMedia(
            bucket = "trace-photos",
            subdirectory = "trace-photos",
            existingLocalPath = existingLocalPath,
            legacyLocalName = "$traceId.jpg",
            objectKey = cloudPath,
            legacyObjectKey = matchingPhotoKey,
            objectKeyForBytes = { SyncMappers.cloudPhotoObjectKey(babyId, traceId, it) },
        )
    }

    companion object {
        @Volatile
        private var INSTANCE: SyncEngine? = null
    }

}
