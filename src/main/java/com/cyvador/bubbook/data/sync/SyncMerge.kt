/*
 * Pure decisions for merging remote sync data into local state.
 */
package com.cyvador.bubbook.data.sync

object SyncMerge {

    /**
     * Clean local data always takes the remote copy; dirty data only when remote is strictly
     * newer, so equal timestamps keep local.
     */
    fun shouldApplyRemote(localDirty: Boolean, localUpdatedAt: Long, remoteUpdatedAt: Long): Boolean =
        !localDirty || localUpdatedAt < remoteUpdatedAt

    fun shouldKeepSharedCache(
        remainingMemberUserIds: Set<String>,
        cachedUserIds: Set<String>,
        hasDirtyData: Boolean,
    ): Boolean = if (hasDirtyData) {
        true
    } else {
        remainingMemberUserIds.any(cachedUserIds::contains)
    }
}
