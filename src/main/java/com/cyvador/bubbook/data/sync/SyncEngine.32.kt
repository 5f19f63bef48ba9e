/*
 * Pushes locally modified soothe recordings to the cloud table, one at a time. For each dirty row
 * it checks that the user may write to that baby and compares it with the cloud row. A newer cloud
 * row is merged back instead of being overwritten. Otherwise the audio file is uploaded when the
 * row has no object key yet, then the row is upserted. The row is marked synced only when the
 * returned server timestamp is not newer than the local one.
 */
package com.cyvador.bubbook.data.sync

import androidx.room.withTransaction
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.cloud.CloudBackend
import com.cyvador.bubbook.data.cloud.eqTo
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.soothe.SootheRecordingDao
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlin.reflect.typeOf

class SyncEngine(
    private val cloud: CloudBackend,
    private val db: BabyDatabase,
    private val sootheRecordingDao: SootheRecordingDao,
) {
    companion object {
        @Volatile
        private var INSTANCE: SyncEngine? = null
    }

    /** 推送本地脏助眠录音：云端版本更新时合并云端，否则上传录音文件并写入云端记录。 */
    private suspend fun pushSootheRecordings(userId: String) {
        val dirty = sootheRecordingDao.getDirty()
        if (dirty.isEmpty()) return
        // The writable set is read once before the loop, so every row is checked against
        // membership as it stood when the push started.
        val writable = writableBabyIds(userId)
        for (local in dirty) {
            // ensureSyncSession is called again around every cloud call, so each network step of a
            // long loop starts after a fresh check.
            ensureSyncSession()
            if (local.babyId !in writable) {
                AppLog.w(
                    "SyncEngine",
                    "跳过无成员权限的本地脏助眠录音: ${local.id} baby=${local.babyId}",
                )
                continue
            }
            ensureSyncSession()
            val remote = cloud.select(
                "soothe_recordings",
                listOf(eqTo("id", local.id.toString())),
            ).let { text ->
                cloud.codec.decode(typeOf<List<CloudSootheRecordingDto>>(), text) as List<CloudSootheRecordingDto>
            }
                .firstOrNull()
            ensureSyncSession()
            // 云端版本更新时以云端为准
            if (remote != null) {
                val remoteMs = SyncMappers.isoToMillis(remote.updatedAt)
                // Equal timestamps fall through to the push, so the local copy wins a tie.
                if (remoteMs > local.updatedAt) {
                    mergeSootheRecording(remote)
                    continue
                }
            }

            // Only live rows that still need an upload are skipped when the file is gone; deleted
            // rows and rows that already hold a cloud key need no local file.
            if (!local.deleted &&
                !SyncMappers.looksLikeSootheRecordingObjectKey(local.objectKey) &&
                !File(local.localPath).isFile
            ) {
                skipMissingFile("soothe_recording", local.id.toString(), local.localPath)
                continue
            }

            val objectKey =
                if (local.deleted) {
                    local.objectKey
                } else if (SyncMappers.looksLikeSootheRecordingObjectKey(local.objectKey)) {
                    local.objectKey
                } else {
                    val file = File(local.localPath)
                    check(file.isFile) { "录音文件不存在: ${local.localPath}" }
                    val bytes = file.readBytes()
                    StorageAudioMime.fromBytes(bytes)
                    // The key depends on the baby id, the recording id and the bytes, so
                    // re-uploading identical audio yields the same key.
                    val key = SyncMappers.cloudSootheRecordingObjectKey(local.babyId, local.id, bytes)
                    ensureSyncSession()
                    cloud.uploadObject("soothe-recordings", key, bytes, StorageAudioMime.fromBytes(bytes), true)
                    ensureSyncSession()
                    key
                }

            val dto = SyncMappers.sootheRecordingToCloud(local.copy(objectKey = objectKey))
            ensureSyncSession()
            val encoded = cloud.codec.encode(typeOf<CloudSootheRecordingDto>(), dto)
            val up = cloud.upsert(
                "soothe_recordings",
                JsonArray(listOf(Json.decodeFromString(JsonElement.serializer(), encoded))),
            )
            val remoteRow = (cloud.codec.decode(typeOf<List<CloudSootheRecordingDto>>(), up) as List<CloudSootheRecordingDto>)
                .first()
            ensureSyncSession()
            val remoteMs = SyncMappers.isoToMillis(remoteRow.updatedAt)
            // The server's returned updatedAt decides the outcome: if it is later than the local
            // one, the server row is merged; otherwise the local row is marked synced with
            // remoteMs.
            if (remoteMs > local.updatedAt) {
                mergeSootheRecording(remoteRow)
            } else {
                db.withTransaction {
                    sootheRecordingDao.markSynced(listOf(local.id), listOf(remoteMs))
                }
            }
        }
    }

}
