/*
 * Purges a trashed trace in two phases: photo objects are first staged as pending deletes, then a
 * conditional remote update writes the tombstone only if the row is still undeleted and still
 * trashed at the expected time. The rows returned by that update, or by a fallback select by id,
 * go to TracePurge to decide whether storage objects may be removed. Only a confirmed remote
 * tombstone leads to the local tombstone transaction; every other path discards the staged deletes
 * and returns false.
 */
package com.cyvador.bubbook.data.sync

import androidx.room.withTransaction
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.cloud.CloudBackend
import com.cyvador.bubbook.data.cloud.eqTo
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.diagnostics.Breadcrumbs
import com.cyvador.bubbook.data.traces.PendingTracePhotoDeleteDao
import com.cyvador.bubbook.data.traces.TraceEntity
import java.io.File
import kotlin.jvm.Volatile
import kotlin.reflect.typeOf
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

class SyncEngine(
    val db: BabyDatabase,
    private val pendingTracePhotoDeleteDao: PendingTracePhotoDeleteDao,
    private val cloud: CloudBackend,
) {
    companion object {
        @Volatile private var INSTANCE: SyncEngine? = null
    }

    /**
     * 登记待删照片对象后，按 id / deleted / trashed_at 条件写远端墓碑；读回未确认时再按 id 查一次。
     * 确认可删对象时写本机墓碑并返回 true；否则清掉该 trace 的待删登记并返回 false。
     */
    internal suspend fun applyConditionalTombstone(
        trace: TraceEntity,
        decision: TracePurge.Fetch.Update,
        remotePhotoPath: String,
    ): Boolean {
        // Staging runs before any remote write, so if a later step throws, the staged rows stay in
        // place; the paths that return false clear them with deleteByTrace.
        stagePhotoDeletes(trace, remotePhotoPath)
        val sentUpdatedAtIso = SyncMappers.millisToIso(decision.sentUpdatedAt)
        ensureSyncSession()
        // The filter on trashed_at below means a row that was restored or trashed again since the
        // decision matches nothing, and the update returns no rows.
        val patch = CloudTraceTombstonePatch(trashedAt = null, updatedAt = sentUpdatedAtIso)
        val encodedPatch = cloud.codec.encode(typeOf<CloudTraceTombstonePatch>(), patch)
        // The codec's string output is parsed back into a JsonElement because update takes a JSON
        // body.
        val body = Json.decodeFromString(JsonElement.serializer(), encodedPatch)
        val updateResponse = cloud.update(
            "traces",
            body,
            listOf(
                eqTo("id", trace.id.toString()),
                eqTo("deleted", false),
                eqTo("trashed_at", decision.trashedAtRaw),
            ),
        )
        val updatedRows: List<CloudTraceDto> =
            cloud.codec.decode(typeOf<List<CloudTraceDto>>(), updateResponse)
        ensureSyncSession()
        // singleOrNull leaves dto null for zero or several returned rows, so confirmedByUpdate is
        // false and the select by id runs.
        var dto: CloudTraceDto? = updatedRows.singleOrNull()
        val confirmedByUpdate = dto != null &&
            TracePurge.readbackConfirms(
                dto.deleted,
                dto.trashedAt,
                SyncMappers.isoToMillis(dto.updatedAt),
                decision.sentUpdatedAt,
            )
        if (!confirmedByUpdate) {
            // 条件更新没有读回确认：按 id 重新查远端行
            ensureSyncSession()
            val selectResponse = cloud.select("traces", listOf(eqTo("id", trace.id.toString())))
            val selectedRows: List<CloudTraceDto> =
                cloud.codec.decode(typeOf<List<CloudTraceDto>>(), selectResponse)
            ensureSyncSession()
            // If no row exists, dto stays null and confirmWrite receives null fields.
            dto = selectedRows.firstOrNull()
        }
        val confirm = TracePurge.confirmWrite(
            confirmedByUpdate,
            dto?.deleted,
            dto?.trashedAt,
            dto?.let { SyncMappers.isoToMillis(it.updatedAt) },
            decision.sentUpdatedAt,
        )
        if (!TracePurge.deletesStorageObjects(confirm)) {
            AppLog.w("SyncEngine", "条件更新未确认墓碑，不删对象: ${trace.id}")
            pendingTracePhotoDeleteDao.deleteByTrace(trace.id)
            return false
        }
        // Ordinal 0 keeps the timestamp this call sent, ordinal 1 takes updated_at from the
        // read-back row, and ordinal 2 raises an error.
        val tombstoneUpdatedAt = when (confirm.ordinal) {
            0 -> decision.sentUpdatedAt
            1 -> SyncMappers.isoToMillis((dto ?: error("远端墓碑缺少行")).updatedAt)
            2 -> error("丢队列时不能删对象")
            else -> throw NoWhenBranchMatchedException()
        }
        if (writeLocalTombstone(trace, tombstoneUpdatedAt)) {
            Breadcrumbs.record("trace_purge", mapOf("type" to trace.type, "id" to trace.id.toString()))
            return true
        }
        // The local tombstone was refused even though the remote side confirmed it, so the staged
        // object deletes are dropped and nothing is removed.
        pendingTracePhotoDeleteDao.deleteByTrace(trace.id)
        return false
    }

    private suspend fun writeLocalTombstone(trace: TraceEntity, updatedAt: Long): Boolean {
        // The caller must pass a trace that is in the trash; a null trashedAt throws before any
        // transaction opens.
        val previousTrashedAt = trace.trashedAt ?: error("记录不在回收站")
        // The upsert and the three deletes share one Room transaction, so the tombstone, the trash
        // metadata removal and the queue cleanup commit together or not at all.
        return db.withTransaction {
            if (!TracePurge.shouldDeleteLocalAfterTombstone(previousTrashedAt = previousTrashedAt)) {
                false
            } else {
                db.traceDao().upsert(TracePurge.tombstoneEntity(trace, updatedAt = updatedAt))
                db.traceTrashMetaDao().delete(trace.id)
                pendingTracePhotoDeleteDao.deleteByTrace(trace.id)
                db.pendingSyncOutboxDao().deleteForTrace(trace.id)
                true
            }
        }
    }

    /** 读取本机 `photo_path` 所指文件的字节；路径为空或不是文件时为 null。 */
    private fun localPhotoBytesOrNull(path: String): ByteArray? {
        if (path.isBlank()) return null
        val file = File(path)
        // A path that is missing or names a directory yields null, so no object key is derived
        // from local content.
        return if (file.isFile) file.readBytes() else null
    }

    /** 按 remote 读回路径与本机内容派生的对象键逐个登记待清理对象。
     *  没有任何对象键但有 photo_path 时，以空对象键登记，使本机文件仍会被清理。 */
    internal suspend fun stagePhotoDeletes(
        trace: TraceEntity,
        remotePhotoPath: String,
    ) {
        val localPhotoPath = trace.photoPath
        val localPhotoBytes = localPhotoBytesOrNull(localPhotoPath)
        val derivedKey =
            if (localPhotoBytes != null) {
                SyncMappers.cloudPhotoObjectKey(trace.babyId, trace.id, localPhotoBytes)
            } else {
                null
            }
        // Keys come from the remote read-back path and from the key derived from the local bytes,
        // which is null when the file could not be read.
        val objectKeys = TracePurge.photoDeleteObjectKeys(remotePhotoPath, derivedKey)
        if (objectKeys.isEmpty()) {
            if (localPhotoPath.isNotBlank()) {
                upsertPhotoDelete(trace.id, "", localPhotoPath)
            }
            return
        }
        objectKeys.forEach { objectKey ->
            upsertPhotoDelete(trace.id, objectKey, localPhotoPath)
        }
    }

}
