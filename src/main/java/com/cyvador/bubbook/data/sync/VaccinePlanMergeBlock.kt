/*
 * Merges one cloud vaccine plan into the local table after a session check, inserting it when no
 * local row exists or SyncMerge decides the remote version should win.
 */
package com.cyvador.bubbook.data.sync

import java.util.UUID

internal class VaccinePlanMergeBlock(
    private val engine: SyncEngine,
    private val remote: CloudVaccinePlanDto
) {
    suspend operator fun invoke() {
        engine.ensureSyncSession()
        val id = UUID.fromString(remote.id)
        val local = engine.vaccinePlanDao.getById(id)
        if (local == null || SyncMerge.shouldApplyRemote(local.dirty, local.updatedAt, SyncMappers.isoToMillis(remote.updatedAt))) {
            val entity = SyncMappers.vaccinePlanFromCloud(remote)
            engine.vaccinePlanDao.insert(entity)
        }
    }
}
