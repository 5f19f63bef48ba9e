/*
 * Holds the pure decision rules for records that stay in the trash for seven days before being
 * purged: local validity checks, expiry, normalizing remote rows, reconciling a fetched remote row
 * and confirming a tombstone write by reading it back. A caller runs decideFetch and, on Update,
 * writes with the returned sentUpdatedAt. It then passes that same value to confirmWrite. The
 * resulting Confirm goes to deletesStorageObjects, which decides whether the keys from
 * photoDeleteObjectKeys are removed. Broken preconditions throw IllegalStateException through
 * check.
 */
package com.cyvador.bubbook.data.sync

import com.cyvador.bubbook.data.nextLocalChangeTime

/**
 * 回收站记录保留 7 天后清除的判定逻辑。
 *
 * 纯判定函数遇非法参数抛 [IllegalStateException]（契约违反，快速失败）。
 */
object TracePurge {
    /** 回收站保留期：7 天。 */
    const val TRASH_RETENTION_MS: Long = 7L * 24 * 60 * 60 * 1000

    /**
     * 本地回收站过期：删除时间 ≥ 7 天前（含边界）。
     *
     * @throws IllegalStateException 回收站时间无效。
     */
    fun isExpired(trashedAt: Long, now: Long): Boolean {
        check(trashedAt > 0) { "回收站时间无效" }
        // Math.addExact throws ArithmeticException instead of wrapping on overflow. Example:
        // trashedAt 1000 is expired once now reaches 604,801,000.
        return now >= Math.addExact(trashedAt, TRASH_RETENTION_MS)
    }

    /**
     * 本地状态校验：回收站时间须为正，墓碑不能带回收站时间。
     */
    fun requireLegalLocal(deleted: Boolean, trashedAt: Long?) {
        if (trashedAt != null) check(trashedAt > 0L) { "回收站时间无效" }
        // A tombstone may not also carry a trash time, which matches the shape that
        // normalizeRemote produces.
        check(!(deleted && trashedAt != null)) { "墓碑不能带回收站时间" }
    }

    /**
     * 记录是否仍为原先那条回收站记录（未成墓碑，回收时间与 `updatedAt` 均未变）。
     */
    fun stillOriginalTrash(
        deleted: Boolean,
        trashedAt: Long?,
        updatedAt: Long,
        expectedTrashedAt: Long,
        expectedUpdatedAt: Long,
    ): Boolean {
        check(expectedTrashedAt > 0L) { "回收站时间无效" }
        return !deleted &&
            trashedAt != null &&
            trashedAt == expectedTrashedAt &&
            updatedAt == expectedUpdatedAt
    }

    /**
     * 规范化远端形态，得 `(deleted, trashedAt 毫秒)` 二元组。
     */
    fun normalizeRemote(
        deleted: Boolean,
        trashedAtIso: String?,
    ): Pair<Boolean, Long?> {
        check(trashedAtIso == null || trashedAtIso.isNotBlank()) { "回收站时间无效" }
        // A tombstone wins over a trash time, so a deleted row that still has a timestamp
        // normalizes to (true, null).
        if (deleted && trashedAtIso != null) return true to null
        if (trashedAtIso == null) return deleted to null
        val trashedAtMs = SyncMappers.isoToMillis(trashedAtIso)
        check(trashedAtMs > 0L) { "回收站时间无效" }
        return false to trashedAtMs
    }

    /**
     * 保存前校验：新建记录不得在回收站；已有记录在回收站时须先恢复。
     */
    fun requireCanSave(isNew: Boolean, incomingTrashedAt: Long?, existingTrashedAt: Long?) {
        if (isNew) {
            check(incomingTrashedAt == null) { "新建记录不能在回收站" }
        } else {
            check(existingTrashedAt == null) { "记录在回收站，先恢复再改" }
        }
    }

    /**
     * 拉取对账的结果。
     *
     * - [Update]：以 `sentUpdatedAt` 写入，并带远端回收时间原文。
     * - [AdoptRemoteTombstone]：远端已是墓碑，采纳远端行。
     * - [DropKeys]：丢弃。
     */
    sealed class Fetch {
        data class Update(val sentUpdatedAt: Long, val trashedAtRaw: String) : Fetch()

        data object AdoptRemoteTombstone : Fetch()

        data object DropKeys : Fetch()
    }

    /**
     * 拉取对账：决定如何处理本地回收站记录对应的远端行。
     *
     * [requireExpired] 为 true 时要求本地记录已过保留期。
     *
     * @param localTrashedAt 本地回收时间（>0）。
     * @throws IllegalStateException 本地回收时间无效、未到保留期、远端回收时间为空白或远端记录缺少 `updated_at`。
     */
    fun decideFetch(
        localTrashedAt: Long,
        remoteDeleted: Boolean?,
        remoteTrashedAtRaw: String?,
        remoteUpdatedAtIso: String?,
        now: Long,
        requireExpired: Boolean,
    ): Fetch {
        check(localTrashedAt > 0L) { "回收站时间无效" }
        if (requireExpired) {
            check(isExpired(localTrashedAt, now)) { "记录未到保留期" }
        }
        // 远端行不存在。
        if (remoteDeleted == null) {
            return Fetch.DropKeys
        }
        if (remoteDeleted) return Fetch.AdoptRemoteTombstone
        // A live remote row with no trash time yields DropKeys rather than Update.
        if (remoteTrashedAtRaw == null) return Fetch.DropKeys
        check(remoteTrashedAtRaw.isNotBlank()) { "回收站时间无效" }
        val agreedTrashedAt = SyncMappers.isoToMillis(remoteTrashedAtRaw)
        if (agreedTrashedAt != localTrashedAt) {
            // 远端回收时间与本地不一致。
            return Fetch.DropKeys
        }
        val remoteUpdatedAt = remoteUpdatedAtIso ?: error("远端记录缺少 updated_at")
        // The updatedAt to send is derived from the remote updated_at and now. confirmWrite later
        // compares the readback against this same value.
        val sentUpdatedAt = nextLocalChangeTime(SyncMappers.isoToMillis(remoteUpdatedAt), now)
        return Fetch.Update(sentUpdatedAt = sentUpdatedAt, trashedAtRaw = remoteTrashedAtRaw)
    }

    /** 写入后的确认结果。 */
    enum class Confirm {
        Tombstone,
        AdoptRemoteTombstone,
        DropKeys,
    }

    /**
     * 写入确认：仅更新一行且读回确认时为 [Confirm.Tombstone]；读回为墓碑时采纳远端；否则 [Confirm.DropKeys]。
     */
    fun confirmWrite(
        updatedRowCount: Int,
        readbackDeleted: Boolean?,
        readbackTrashedAtRaw: String?,
        readbackUpdatedAtMillis: Long?,
        sentUpdatedAt: Long,
    ): Confirm {
        // Both a single updated row and a matching readback are required. Example: a count of 1
        // with a readback updatedAt that differs from sentUpdatedAt falls through, and it becomes
        // AdoptRemoteTombstone only if the readback row is deleted.
        if (updatedRowCount == 1 &&
            readbackConfirms(readbackDeleted, readbackTrashedAtRaw, readbackUpdatedAtMillis, sentUpdatedAt)
        ) {
            return Confirm.Tombstone
        }
        if (readbackDeleted == true) return Confirm.AdoptRemoteTombstone
        return Confirm.DropKeys
    }

    /** 读回为墓碑、无回收时间，且 `updatedAt` 等于本次发送值。 */
    fun readbackConfirms(
        deleted: Boolean?,
        trashedAtRaw: String?,
        updatedAtMillis: Long?,
        sentUpdatedAt: Long,
    ): Boolean =
        deleted == true && trashedAtRaw == null && updatedAtMillis != null && updatedAtMillis == sentUpdatedAt

    /** 除 [Confirm.DropKeys] 外都需删除存储对象。 */
    fun deletesStorageObjects(confirm: Confirm): Boolean = confirm != Confirm.DropKeys

    /**
     * Merges the photo path stored for one record: when one side is empty, the other side is used,
     * and two different non-empty paths throw IllegalStateException through error. When both are
     * empty, the incoming empty string is returned.
     */
    fun reconcilePhotoDeletePath(existingPath: String?, incomingPath: String): String =
        when {
            existingPath.isNullOrEmpty() -> incomingPath
            incomingPath.isEmpty() -> existingPath
            existingPath != incomingPath -> error("同一记录的本地照片路径不一致")
            else -> existingPath
        }

    /** 照片对象键集合（去重，保持顺序）；空白的 [remotePhotoPath] 跳过。 */
    fun photoDeleteObjectKeys(
        remotePhotoPath: String,
        contentKey: String?,
    ): List<String> = buildList {
        // A blank remote path is skipped, but a non-null blank content key throws. distinct
        // removes the content key when it equals the path.
        if (remotePhotoPath.isNotBlank()) add(remotePhotoPath)
        if (contentKey != null) {
            check(contentKey.isNotBlank()) { "照片对象键为空" }
            add(contentKey)
        }
    }.distinct()
}
