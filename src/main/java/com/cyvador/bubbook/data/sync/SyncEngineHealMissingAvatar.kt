/*
 * Sets a baby row's local avatar path, but skips the write if the row has changed or disappeared
 * since it was read.
 */
package com.cyvador.bubbook.data.sync

import com.cyvador.bubbook.data.babies.BabyEntity
import kotlin.jvm.internal.Ref

internal suspend fun SyncEngine.healMissingAvatar(local: BabyEntity, path: String, wrotePath: Ref.BooleanRef) {
    ensureSyncSession()
    // Only write the avatar path if the stored row is still identical to the one read earlier.
    if (babyDao.getByIdRaw(local.id) == local) {
        babyDao.insert(local.copy(avatarPath = path))
        // Left unchanged when nothing was written.
        wrotePath.element = true
    }
}
