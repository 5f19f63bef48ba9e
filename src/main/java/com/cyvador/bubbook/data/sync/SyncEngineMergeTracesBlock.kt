/*
 * Merges a prepared batch of cloud trace rows into the local trace table one row at a time, after
 * checking the sync session.
 */
package com.cyvador.bubbook.data.sync

import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.traces.RecordDataCodec
import java.util.UUID

internal class SyncEngineMergeTracesBlock(
    private val engine: SyncEngine,
    private val prepared: ArrayList<Prepared>
) {
    suspend operator fun invoke() {
        engine.ensureSyncSession()
        prepared.forEach { p ->
                val id = UUID.fromString(p.remote.id)
                val local = engine.traceDao.getById(id)
                // A remote row is written when no local row has its UUID, or when
                // SyncMerge.shouldApplyRemote lets it win based on the local dirty flag and both
                // update times in millis.
                if (local == null || SyncMerge.shouldApplyRemote(local.dirty, local.updatedAt, SyncMappers.isoToMillis(p.remote.updatedAt))) {
                    // Sanity check: remote deleted rows with trashed_at are tombstones.
                    if (p.remote.deleted && p.remote.trashedAt != null) {
                        AppLog.w("SyncEngine", "远端墓碑仍带 trashed_at，收成墓碑: ${p.remote.id}")
                    }
                    val entity = SyncMappers.traceFromCloud(p.remote, p.localPhoto)
                    // Rows whose data cannot be decoded are skipped, unless they are tombstones.
                    if (!entity.deleted && RecordDataCodec.decodeExternal(entity) == null) {
                        // This skips only the current row, and the loop goes on to the next one.
                        return@forEach
                    }
                    engine.traceDao.insertAll(listOf(entity))
                }
            }
    }
}
