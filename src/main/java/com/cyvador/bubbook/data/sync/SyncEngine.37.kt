/*
 * Queues photo deletions for traces and later removes those photos from cloud storage and local
 * disk. Removal happens only for traces that are deleted and have no trashedAt. upsertPhotoDelete
 * records or merges pending rows and keeps the local path consistent across all rows of a trace.
 * sweepPendingTracePhotos groups the pending rows by trace and passes each qualifying group to
 * sweepOneTracePhotos. That method deletes the cloud objects, then the local file, and then clears
 * the rows. get hands out one shared instance, and resetForTest cancels and awaits the work
 * running in its IO scope.
 */
package com.cyvador.bubbook.data.sync

import android.content.Context
import com.cyvador.bubbook.data.cloud.CloudBackend
import com.cyvador.bubbook.data.cloud.ObjectDelete
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.traces.PendingTracePhotoDeleteDao
import com.cyvador.bubbook.data.traces.PendingTracePhotoDeleteEntity
import com.cyvador.bubbook.data.traces.TraceDao
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking

class SyncEngine(
    context: Context,
    private val cloud: CloudBackend = CloudBackend.create(context),
    private val auth: SyncSession = SyncSession(context),
    db: BabyDatabase = BabyDatabase.getInstance(context),
    private val onMembershipChanged: suspend () -> Unit = {}
) {
    private val traceDao: TraceDao = db.traceDao()
    private val pendingTracePhotoDeleteDao: PendingTracePhotoDeleteDao = db.pendingTracePhotoDeleteDao()

    private val syncScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Keeps at most one row per trace and object key. The trace's other rows get their localPath
    // reconciled with the new path, so all rows agree, as sweepOneTracePhotos requires.
    private suspend fun upsertPhotoDelete(traceId: UUID, objectKey: String, localPath: String) {
        val existing = pendingTracePhotoDeleteDao.getByTrace(traceId)
        existing.filter { it.objectKey != objectKey }.forEach { row ->
            val nextPath = TracePurge.reconcilePhotoDeletePath(row.localPath, localPath)
            if (nextPath != row.localPath) {
                pendingTracePhotoDeleteDao.update(row.copy(localPath = nextPath))
            }
        }
        val current = existing.filter { it.objectKey == objectKey }
        // Two rows with the same key for one trace throw IllegalStateException rather than one
        // being picked silently.
        check(current.size <= 1) { "照片删除队列重复: $traceId" }
        val previous = current.singleOrNull()
        if (previous == null) {
            pendingTracePhotoDeleteDao.insert(
                PendingTracePhotoDeleteEntity(
                    traceId = traceId,
                    objectKey = objectKey,
                    localPath = localPath
                )
            )
            return
        }
        val nextPath = TracePurge.reconcilePhotoDeletePath(previous.localPath, localPath)
        // Skips the write when reconciling leaves the stored path unchanged.
        if (nextPath == previous.localPath) {
            return
        }
        pendingTracePhotoDeleteDao.update(previous.copy(localPath = nextPath))
    }

    // A pending row whose trace is missing throws. Traces that are not deleted, or are deleted but
    // have trashedAt set, keep their rows for a later sweep.
    private suspend fun sweepPendingTracePhotos() {
        pendingTracePhotoDeleteDao.getAll()
            .groupBy { it.traceId }
            .forEach { (traceId, rows) ->
                ensureSyncSession()
                val trace = traceDao.getById(traceId)
                check(trace != null) { "待删照片没有对应记录: $traceId" }
                if (trace.deleted && trace.trashedAt == null) {
                    sweepOneTracePhotos(traceId, rows)
                }
            }
    }

    private suspend fun sweepOneTracePhotos(
        traceId: UUID,
        rows: List<PendingTracePhotoDeleteEntity>
    ) {
        // Empty paths are ignored, so rows differing only by an empty path still resolve to one
        // path. Two different non-empty paths, such as /a.jpg and /b.jpg, throw.
        val localPaths = rows.map { it.localPath }.filter { it.isNotEmpty() }.distinct()
        check(localPaths.size <= 1) { "同一记录的本地照片路径不一致" }
        val localPath = localPaths.singleOrNull().orEmpty()
        rows.forEach { row ->
            if (row.objectKey.isEmpty()) return@forEach
            ensureSyncSession()
            when (val deletion = cloud.deleteObject("trace-photos", row.objectKey)) {
                // NotFound counts as done, so a sweep repeated after a partial run can still
                // finish.
                ObjectDelete.Deleted,
                ObjectDelete.NotFound -> Unit
                is ObjectDelete.Failed -> {
                    AppLog.w(
                        "SyncEngine",
                        "删除记录照片失败 trace=$traceId key=${row.objectKey}",
                        deletion.error
                    )
                    // One failure abandons the whole trace: the local file is kept and all rows
                    // remain. The next sweep therefore retries every key, and keys already deleted
                    // then come back as NotFound.
                    return
                }
            }
        }
        if (localPath.isNotEmpty()) {
            val file = File(localPath)
            // A missing file is accepted. A file that exists but cannot be deleted throws, and the
            // rows are kept.
            if (file.exists() && !file.delete()) {
                error("无法删除记录照片: $localPath")
            }
        }
        // Rows are cleared only after every cloud delete and the local delete have succeeded.
        pendingTracePhotoDeleteDao.deleteByTrace(traceId)
    }

    companion object {
        @Volatile
        private var instance: SyncEngine? = null

        /**
         * Double-checked locking over the volatile field. The engine is built with the application
         * context, not the caller's context.
         */
        fun get(context: Context): SyncEngine {
            return instance ?: synchronized(this) {
                instance ?: run {
                    SyncEngine(
                        context = context.applicationContext,
                    ).also { instance = it }
                }
            }
        }

        // Drops the singleton, cancels its running work and waits for it to finish.
        @Throws(InterruptedException::class)
        internal fun resetForTest() {
            val engine = instance ?: return
            // Cleared before cancelling, so a concurrent get builds a fresh engine.
            instance = null
            val job = engine.syncScope.coroutineContext[Job] ?: return
            // Children are captured before cancellation so exactly those jobs can be awaited. The
            // SupervisorJob itself stays active.
            val children = job.children.toList()
            job.cancelChildren()
            // Blocks the calling thread until the cancelled children have completed.
            runBlocking {
                children.joinAll()
            }
        }
    }
}
