/*
 * Pushes every dirty local baby record for one user to the cloud `babies` table and returns the
 * ids it touched. Records owned by another account, or whose avatar file is missing, are skipped.
 * For the rest, the existing cloud row is read, `SyncMappers.planAvatarPush` decides whether to
 * upload the avatar, and the row is written through `invokeCreateBaby` and then `pushOwnerFields`.
 * Whenever a cloud `updatedAt` is newer than the local one, the cloud row is merged in place of
 * the local push. `ensureSyncSession` runs before each cloud step.
 */
package com.cyvador.bubbook.data.sync

import com.cyvador.bubbook.data.babies.BabyDao
import com.cyvador.bubbook.data.cloud.CloudBackend
import com.cyvador.bubbook.data.cloud.eqTo
import com.cyvador.bubbook.data.diagnostics.AppLog
import java.util.UUID

class SyncEngine(
    private val babyDao: BabyDao,
    private val cloud: CloudBackend,
) {
    companion object {
        private const val TAG = "SyncEngine"

        @Volatile
        private var INSTANCE: SyncEngine? = null
    }

    private suspend fun pushBabies(userId: String): Set<UUID> {
        val dirty = babyDao.getDirty()
        // With nothing dirty, an empty set comes back without any cloud call.
        if (dirty.isEmpty()) return emptySet()
        val changedBabies = mutableSetOf<UUID>()
        for (baby in dirty) {
            ensureSyncSession()
            // 不能把其他账号的宝宝档案推到当前云端。
            if (baby.ownerUserId != userId) {
                AppLog.w(TAG, "跳过其他账号尚未上传的宝宝档案: ${baby.id}")
                continue
            }
            if (localAvatarFileMissing(baby)) {
                skipMissingFile("baby_avatar", baby.id.toString(), baby.avatarPath)
                continue
            }
            // A null file gives null bytes and a null file name, so the plan is built with no
            // avatar content.
            val avatarFile = localAvatarFileForUploadOrNull(baby)
            val avatarBytes = avatarFile?.readBytes()

            // 先查云端已有的行，再据此计算头像推送计划。
            ensureSyncSession()
            val cloudRows = cloud.select("babies", listOf(eqTo("id", baby.id.toString())))
            val decodedRows = cloud.codec.decode<List<CloudBabyDto>>(cloudRows)
            ensureSyncSession()
            // Only the first decoded row is used; an empty result means no cloud row, which
            // reaches the plan as `cloudRowExists = false` and an empty current path.
            val existing = decodedRows.firstOrNull()

            val push = SyncMappers.planAvatarPush(
                babyId = baby.id,
                localAvatarPath = baby.avatarPath,
                albumAvatarFileName = avatarFile?.name,
                avatarBytes = avatarBytes,
                cloudRowExists = existing != null,
                currentCloudAvatarPath = existing?.avatarPath ?: "",
            )

            val uploadedAvatarPath: String?
            val createdDto: CloudBabyDto
            when (push) {
                is SyncMappers.AvatarPush.Upload -> {
                    // 云端还没有这一行时，先以空头像路径建档。
                    val rowDto = if (existing == null) {
                        // The row must exist before the avatar upload; its returned DTO supplies
                        // the `updatedAt` checked just below.
                        invokeCreateBaby(baby, avatarPath = "")
                    } else {
                        existing
                    }
                    // 云端行比本地新：以云端为准合并，不再上传头像。
                    if (SyncMappers.isoToMillis(rowDto.updatedAt) > baby.updatedAt) {
                        // The id is still counted as changed even though the local push is
                        // abandoned.
                        changedBabies.add(baby.id)
                        mergeBaby(rowDto)
                        continue
                    }

                    // This throw, like the key check below, leaves the loop, so later dirty babies
                    // are not pushed and no set is returned.
                    if (avatarBytes == null) {
                        throw IllegalStateException("宝宝头像文件不存在: ${baby.id}")
                    }
                    // The planned key must equal the key derived from the actual bytes, ignoring
                    // case, so the stored object matches its content.
                    if (!push.objectKey.equals(
                            SyncMappers.cloudAvatarObjectKey(baby.id, avatarBytes),
                            ignoreCase = true,
                        )
                    ) {
                        throw IllegalStateException("头像对象键和文件内容不一致")
                    }
                    ensureSyncSession()
                    cloud.uploadObject(
                        bucket = "baby-avatars",
                        objectKey = push.objectKey,
                        bytes = avatarBytes,
                        mimeType = StorageImageMime.fromBytes(avatarBytes),
                        allowOverwrite = true,
                    )
                    ensureSyncSession()
                    // Only this branch sets `uploadedAvatarPath`; it reaches
                    // `applyBabyPushSuccess` on success.
                    uploadedAvatarPath = retainUploadedAvatar(baby.id, avatarBytes)
                    createdDto = invokeCreateBaby(baby, avatarPath = push.objectKey)
                }

                is SyncMappers.AvatarPush.Keep -> {
                    // 头像无需上传：沿用推送计划给出的路径。
                    uploadedAvatarPath = null
                    createdDto = invokeCreateBaby(baby, avatarPath = push.avatarPath)
                }
            }

            changedBabies.add(baby.id)
            // The comparison is strictly greater: a cloud time of 1000 against local 900 merges,
            // while equal times continue to the owner-field push.
            if (SyncMappers.isoToMillis(createdDto.updatedAt) > baby.updatedAt) {
                // 云端版本更新：以云端为准合并。
                mergeBaby(createdDto)
            } else {
                val updateUpdatedAt = createdDto.updatedAt
                var ownerFieldsDto = pushOwnerFields(baby, updateUpdatedAt)
                // 推送拥有者字段后，云端若更新则合并，否则记录推送成功。
                if (SyncMappers.isoToMillis(ownerFieldsDto.updatedAt) > baby.updatedAt) {
                    mergeBaby(ownerFieldsDto)
                } else {
                    applyBabyPushSuccess(baby, ownerFieldsDto, uploadedAvatarPath)
                }
            }
        }
        // Skipped babies are absent; merged and pushed babies are both present.
        return changedBabies
    }

}
