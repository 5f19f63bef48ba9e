/*
 * Pushes locally dirty trace rows to the cloud one at a time and pulls cloud rows back in revision
 * ranges. For each dirty trace, the push checks write access to the baby and compares it with the
 * current remote row, so that newer remote data is merged rather than overwritten. It uploads any
 * local photo file, upserts the row, and clears the dirty flag only when the local row has not
 * changed in the meantime. ensureSyncSession is called around every remote step.
 */
package com.cyvador.bubbook.data.sync

import androidx.room.withTransaction
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.cloud.CloudBackend
import com.cyvador.bubbook.data.cloud.CloudEq
import com.cyvador.bubbook.data.cloud.eqTo
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.sync.SyncMappers.cloudPhotoObjectKey
import com.cyvador.bubbook.data.sync.SyncMappers.isoToMillis
import com.cyvador.bubbook.data.sync.SyncMappers.looksLikePhotoObjectKey
import com.cyvador.bubbook.data.sync.SyncMappers.traceToCloud
import com.cyvador.bubbook.data.traces.TraceDao
import java.io.File
import java.util.UUID
import kotlin.reflect.typeOf
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

class SyncEngine(
    private val cloud: CloudBackend,
    private val db: BabyDatabase,
    private val traceDao: TraceDao,
) {
    /** 把本地脏记录 UPSERT 到云端，并把本行 server_revision 冲成云端返回值 */
    private suspend fun pushTraces(userId: String) {
        val dirty = traceDao.getDirty()
        if (dirty.isEmpty()) return
        val writableBabyIds = writableBabyIds(userId)

        for (local in dirty) {
            ensureSyncSession()
            // Skipped rows stay dirty, so they are tried again on every later push.
            if (local.babyId !in writableBabyIds) {
                AppLog.w("SyncEngine", "跳过无成员权限的本地脏记录: ${local.id} baby=${local.babyId}")
                continue
            }
            val remoteId = local.id.toString()
            val currentRemote =
                fetchRemoteByIdOrNull<CloudTraceDto>("traces", local.id)
            // Newer timestamp wins: a remote updatedAt of 2000 ms against a local 1500 ms merges
            // the remote row and uploads nothing, while equal timestamps still push.
            if (currentRemote != null && isoToMillis(currentRemote.updatedAt) > local.updatedAt) {
                mergeTraces(listOf(currentRemote))
                continue
            }
            // A non-blank photoPath that is not an object key is treated as a local file path.
            val localPhotoMissing =
                local.photoPath.isNotBlank() &&
                    !looksLikePhotoObjectKey(local.photoPath) &&
                    !File(local.photoPath).exists()
            // Deleted rows still push with a missing file, and get an empty photo key below; live
            // rows wait until the file exists.
            if (localPhotoMissing && !local.deleted) {
                skipMissingFile("trace_photo", remoteId, local.photoPath)
                continue
            }

            // A blank path or a missing file gives an empty key, and an existing object key is
            // reused as is. Otherwise the file is uploaded under a key built from babyId, id and
            // the bytes, and overwrite lets a retry replace the same object.
            val photoObjectKey =
                if (local.photoPath.isBlank() || localPhotoMissing) {
                    ""
                } else if (looksLikePhotoObjectKey(local.photoPath)) {
                    local.photoPath
                } else {
                    val file = File(local.photoPath)
                    // This throws IllegalStateException if the file disappeared after the check
                    // above.
                    check(file.exists()) { "记录照片文件不存在: ${local.photoPath}" }
                    val bytes = file.readBytes()
                    val objectKey =
                        cloudPhotoObjectKey(local.babyId, local.id, bytes = bytes)
                    ensureSyncSession()
                    cloud.uploadObject(
                        bucket = "trace-photos",
                        objectKey = objectKey,
                        bytes = bytes,
                        mimeType = StorageImageMime.fromBytes(bytes),
                        overwrite = true,
                    )
                    ensureSyncSession()
                    objectKey
                }
            val dto = traceToCloud(local, photoObjectKey)
            ensureSyncSession()
            val encoded = cloud.codec.encode(typeOf<CloudTraceDto>(), dto)
            // The encoded string is parsed back into a JsonElement and wrapped as a single-row
            // array, because upsert takes JsonArray rows.
            val rows = JsonArray(listOf(Json.decodeFromString(JsonElement.serializer(), encoded)))
            val raw = cloud.upsert("traces", rows)
            val returned =
                (cloud.codec.decode(typeOf<List<CloudTraceDto>>(), raw) as List<CloudTraceDto>).first()
            ensureSyncSession()
            val returnedRevision = isoToMillis(returned.updatedAt)
            // A returned revision later than the local edit means the server holds a newer
            // version, so that version is merged locally.
            if (returnedRevision > local.updatedAt) {
                mergeTraces(listOf(returned))
                continue
            }
            // The row is re-read inside the transaction, and the dirty flag is cleared only if
            // updatedAt is unchanged. Edits made during the upload therefore stay dirty, and a row
            // deleted in the meantime is left alone.
            db.withTransaction {
                val current = traceDao.getById(local.id) ?: return@withTransaction
                if (current.updatedAt == local.updatedAt) {
                    traceDao.upsert(
                        current.copy(
                            syncDirty = false,
                            lastSyncError = "",
                            serverRevision = returnedRevision,
                        ),
                    )
                }
            }
        }
    }

    /** 按 id 查询云端单行，不存在时返回 null */
    private suspend inline fun <reified T> fetchRemoteByIdOrNull(
        table: String,
        id: UUID,
    ): T? {
        ensureSyncSession()
        val raw =
            cloud.select(
                table = table,
                filters =
                    listOf(
                        "id" eqTo id.toString(),
                    ),
            )
        // If no row matches the id, the list is empty and firstOrNull returns null.
        return (cloud.codec.decode(typeOf<List<T>>(), raw) as List<T>)
            .also { ensureSyncSession() }
            .firstOrNull()
    }

    /** 按 revision 区间 (after, through] 分页拉取云端表并逐页应用 */
    private suspend inline fun <reified T : Any> pullTable(
        table: String,
        after: Long,
        through: Long,
        revisionOf: (T) -> Long,
        apply: suspend (List<T>) -> Unit,
        where: List<CloudEq> = emptyList(),
    ) {
        // Paging is handed to pullRevisionPages. Each page request queries this table between the
        // given bounds with the extra equality filters.
        pullRevisionPages(
            after = after,
            through = through,
            revisionOf = revisionOf,
            fetch = { lowerBound, upperBound ->
                pullPage(table, lowerBound, upperBound, where)
            },
            apply = { rows -> apply(rows) },
        )
    }

}
