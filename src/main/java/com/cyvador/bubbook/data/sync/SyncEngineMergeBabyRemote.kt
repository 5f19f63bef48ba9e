/*
 * Overwrites a local baby row with its cloud version when the merge rule allows, keeping the
 * avatar path the caller passes in.
 */
package com.cyvador.bubbook.data.sync

import java.util.UUID

internal suspend fun SyncEngine.mergeBabyRemote(id: UUID, remoteMs: Long, remote: CloudBabyDto, localAvatar: String?) {
    ensureSyncSession()
    val local = babyDao.getByIdRaw(id)
    // With no local row, the remote copy is always written.
    if (local != null && !SyncMerge.shouldApplyRemote(local.dirty, local.updatedAt, remoteMs)) return
    babyDao.insert(
        SyncMappers.babyFromCloud(
            remote,
            localAvatarPath = localAvatar.orEmpty(),
            isDefault = SyncMappers.localIsDefaultOnMerge(local),
        ),
    )
}
