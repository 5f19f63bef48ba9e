/*
 * Purges trashed trace records and downloads cloud media into app storage. Both purge entry points
 * feed confirmTrashPurge: purgeTraceNow first checks the record against the caller's updatedAt,
 * and purgeExpiredTrash first filters trashed records by expiry. confirmTrashPurge reads the
 * remote row by id and lets TracePurge.decideFetch pick one of three outcomes: drop the staged
 * photo deletes, adopt the remote tombstone, or apply a conditional update. ensureSyncSession is
 * called before and after the remote query.
 */
package com.cyvador.bubbook.data.sync

import android.content.Context
import com.cyvador.bubbook.data.cloud.CloudBackend
import com.cyvador.bubbook.data.cloud.eqTo
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.diagnostics.Breadcrumbs
import com.cyvador.bubbook.data.traces.PendingTracePhotoDeleteDao
import com.cyvador.bubbook.data.traces.TraceDao
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.data.traces.TraceStaleException
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException

class SyncEngine internal constructor(

    private val appContext: Context,
    private val cloud: CloudBackend,
    private val traceDao: TraceDao,
    private val pendingTracePhotoDeleteDao: PendingTracePhotoDeleteDao,
    private val auth: SyncSession,
) {
    private suspend fun materializeCloudMedia(
        bucket: String,
        subdirectory: String,
        existingLocalPath: String,
        legacyLocalName: String?,
        objectKey: String,
        legacyObjectKey: String?,
        objectKeyForBytes: (ByteArray) -> String,
    ): String {
        // The user id is read before the download starts, and the download lambda is bound to it.
        // With no signed-in user the call cancels instead of fetching.
        val expectedUserId = auth.currentUserIdOrNull()
            ?: throw CancellationException("下载媒体时账号已退出")
        val cacheDir = File(appContext.filesDir, subdirectory)
        return try {
            materializeCloudMediaFile(
                destDir = cacheDir,
                existingLocalPath = existingLocalPath,
                legacyLocalName = legacyLocalName,
                objectKey = objectKey,
                legacyObjectKey = legacyObjectKey,
                objectKeyForBytes = objectKeyForBytes,
                downloadBytes = { cloud.downloadToBytes(bucket, objectKey, expectedUserId) },
                suggestMime = { StorageImageMime.fromBytes(it) },
            )
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            AppLog.w("SyncEngine", "下载媒体失败 bucket=$bucket key=$objectKey", e)
            throw e
        }
    }

    /**
     * 在同步互斥下立即彻底删除回收站中的记录。
     * @param id 要彻底删除的记录 ID
     */
    internal suspend fun purgeTraceNow(id: UUID, baseUpdatedAt: Long) {
        withExclusiveSync {
            val trace = requireTrashSnapshot(id, baseUpdatedAt)
            // requireExpired = false lets a manual purge go ahead whether or not the record has
            // expired. The Boolean result is discarded.
            confirmTrashPurge(trace, System.currentTimeMillis(), requireExpired = false)
        }
    }

    /**
     * Fails if the record is missing, deleted, or has no positive trashedAt. It also fails if
     * updatedAt moved: a caller holding 1000 while the local row has 1200 gets TraceStaleException
     * carrying the local row.
     */
    private suspend fun requireTrashSnapshot(id: UUID, baseUpdatedAt: Long): TraceEntity {
        val local = traceDao.getById(id) ?: error("记录不存在")
        check(!local.deleted && local.trashedAt != null && local.trashedAt > 0) { "记录不在回收站" }
        if (local.updatedAt != baseUpdatedAt) {
            throw TraceStaleException("该记录已被更新，请确认最新内容后再修改", local)
        }
        return local
    }

    private suspend fun purgeExpiredTrash() {
        // One timestamp is shared, so every record is judged against the same instant.
        val now = System.currentTimeMillis()
        traceDao.getTrashed()
            .filter { TracePurge.isExpired(it.trashedAt ?: error("回收站时间为空"), now) }
            .forEach { trace ->
                ensureSyncSession()
                confirmTrashPurge(trace, now, requireExpired = true)
            }
    }

    /**
     * Returns true only when the remote tombstone is adopted and written locally. DropKeys and a
     * failed local write return false, and the Update branch returns applyConditionalTombstone's
     * result.
     */
    private suspend fun confirmTrashPurge(trace: TraceEntity, now: Long, requireExpired: Boolean): Boolean {
        val baseTrashedAt = trace.trashedAt ?: error("记录不在回收站")
        val uid = trace.id
        ensureSyncSession()
        val body = cloud.select(
            "traces",
            listOf(eqTo("id", uid.toString())),
        )
        val rows = cloud.codec.decode<List<CloudTraceDto>>(body)
        // 远端查询后再次确认同步会话
        ensureSyncSession()
        // Only the first row is used. A missing row passes nulls to decideFetch.
        val row = rows.firstOrNull()
        when (val decision = TracePurge.decideFetch(baseTrashedAt, row?.deleted, row?.trashedAt, row?.updatedAt, now, requireExpired)) {
            TracePurge.Fetch.DropKeys -> {
                AppLog.w("SyncEngine", "回收站远端未确认，不删对象: ${trace.id}")
                // Only the pending photo-delete entries for this trace are cleared.
                pendingTracePhotoDeleteDao.deleteByTrace(trace.id)
                return false
            }
            TracePurge.Fetch.AdoptRemoteTombstone -> {
                checkNotNull(row) { "远端墓碑缺少行" }
                // Photo deletes are staged before the local write, and they are removed again if
                // that write fails.
                stagePhotoDeletes(trace, row.photoPath)
                // The local tombstone time comes from the remote ISO updatedAt.
                val localTombstoneAt = SyncMappers.isoToMillis(row.updatedAt)
                if (!writeLocalTombstone(trace, localTombstoneAt)) {
                    pendingTracePhotoDeleteDao.deleteByTrace(trace.id)
                    return false
                }
                Breadcrumbs.record(
                    action = "trace_purge",
                    params = mapOf("type" to trace.type, "id" to trace.id.toString()),
                )
                return true
            }
            is TracePurge.Fetch.Update -> {
                // The update path needs both the row and its photoPath.
                check(row != null && row.photoPath != null) { "远端记录缺少行" }
                return applyConditionalTombstone(trace, decision, row.photoPath)
            }
        }
    }

}
