/*
 * Merges one cloud reminder rule into the local reminder table, after ensureSyncSession runs.
 */
package com.cyvador.bubbook.data.sync

import java.util.UUID

internal suspend fun SyncEngine.mergeReminderRuleBlock(remote: CloudReminderRuleDto) {
    ensureSyncSession()
    val id = UUID.fromString(remote.id)
    val local = reminderDao.getById(id)
    // Converts the remote ISO updatedAt for comparison with the local updatedAt.
    val remoteT = SyncMappers.isoToMillis(remote.updatedAt)
    if (local == null || SyncMerge.shouldApplyRemote(local.dirty, local.updatedAt, remoteT)) {
        reminderDao.insert(SyncMappers.reminderRuleFromCloud(remote))
    }
}
