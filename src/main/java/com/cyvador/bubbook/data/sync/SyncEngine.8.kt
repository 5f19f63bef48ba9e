/*
 * Repairs baby avatars at startup by pulling them from the cloud backend when no usable local file
 * exists. healMissingAvatars walks the user's local babies and skips those with a valid file or a
 * blank path already flagged. It then reads the matching cloud row by id, turns its avatar object
 * key into a local file through resolveLocalAvatarAfterPull, and writes the new path back inside a
 * Room transaction. A per-user, per-baby Avatar flag in SyncPreferences records babies that need
 * no more healing.
 */
package com.cyvador.bubbook.data.sync

import android.content.Context
import androidx.room.withTransaction
import com.cyvador.bubbook.data.babies.BabyDao
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.cloud.CloudBackend
import com.cyvador.bubbook.data.cloud.eqTo
import java.io.File
import java.util.UUID
import kotlin.reflect.typeOf

class SyncEngine private constructor(
    context: Context,
    babyDao: BabyDao,
    database: BabyDatabase,
    cloudBackend: CloudBackend
) {
    private val appContext = context.applicationContext
    private val babyDao = babyDao
    private val db = database
    private val cloud = cloudBackend

    /**
     * 启动时兜底补齐宝宝头像。
     */
    suspend fun healMissingAvatars(userId: String) {
        val localBabies = babyDao.getBabiesForUser(userId)
        for (baby in localBabies) {
            ensureSyncSession()
            // A valid file still sets the flag, so if the path later becomes blank that baby is
            // skipped rather than re-pulled.
            if (localAvatarFileOk(baby.avatarPath)) {
                if (!SyncPreferences.isFlag(appContext, userId, SyncPreferences.SyncFlag.Avatar, baby.id.toString())) {
                    SyncPreferences.markFlag(appContext, userId, SyncPreferences.SyncFlag.Avatar, baby.id.toString())
                }
                continue
            }
            // A non-blank path whose file is missing is pulled again even when flagged; only a
            // blank path honours the flag.
            if (baby.avatarPath.isBlank() &&
                SyncPreferences.isFlag(appContext, userId, SyncPreferences.SyncFlag.Avatar, baby.id.toString())
            ) {
                continue
            }

            // 只针对“没有本地头像文件”的宝宝，按需补拉云端头像。
            // 必须使用该宝宝自己的 babyId 过滤。
            ensureSyncSession()
            // Only the first decoded row is used; an empty result skips the baby without flagging
            // it, so the next run tries again.
            val json = cloud.select("babies", listOf(eqTo("id", baby.id.toString())))
            val remoteBabies = cloud.codec.decode(typeOf<List<CloudBabyDto>>(), json) as List<CloudBabyDto>
            ensureSyncSession()
            val remote = remoteBabies.firstOrNull() ?: continue

            if (remote.avatarPath.isBlank()) {
                if (SyncMappers.shouldMarkAvatarResolved(
                        healed = false,
                        archivedBabyWithoutRemoteAvatar = true
                    )
                ) {
                    SyncPreferences.markFlag(appContext, userId, SyncPreferences.SyncFlag.Avatar, baby.id.toString())
                }
                continue
            }

            val localPath = resolveLocalAvatarAfterPull(baby.avatarPath, remote.avatarPath, babyId = baby.id)
            // A blank local path throws IllegalStateException here, which ends the whole loop and
            // leaves the remaining babies unprocessed.
            check(localPath.isNotBlank()) { "云端头像没有落到本地: ${baby.id}" }

            var healed = false
            // healed becomes true only if the upsert inside the transaction completes, and the
            // flag is written after the transaction.
            db.withTransaction {
                babyDao.upsert(
                    baby.copy(avatarPath = localPath)
                )
                healed = true
            }
            ensureSyncSession()
            if (SyncMappers.shouldMarkAvatarResolved(healed, false)) {
                SyncPreferences.markFlag(appContext, userId, SyncPreferences.SyncFlag.Avatar, baby.id.toString())
            }
        }
    }

    private fun localAvatarFileOk(path: String): Boolean {
        if (path.isBlank()) return false
        val file = File(path)
        // Relative, missing or zero-length files count as absent, so a 0-byte avatar is pulled
        // again.
        return file.isAbsolute && file.exists() && file.length() > 0L
    }

    private suspend fun resolveLocalAvatarAfterPull(
        existingLocalPath: String,
        cloudPath: String,
        babyId: UUID
    ): String {
        // After this guard, the key must pass looksLikeAvatarObjectKey and its first segment must
        // equal babyId, ignoring case; "<babyId>/x.jpg" passes, a key under another id throws.
        if (cloudPath.isBlank()) return ""
        // 云端 avatar_path 必须是该宝宝自己的对象 key。
        check(SyncMappers.looksLikeAvatarObjectKey(cloudPath) && cloudPath.substringBefore('/').equals(babyId.toString(), ignoreCase = true)) { "云端头像对象键无效" }
        return materializeCloudMedia(
            bucket = "baby-avatars",
            subdirectory = "avatars",
            existingLocalPath = existingLocalPath,
            legacyLocalName = "$babyId.jpg",
            objectKey = cloudPath,
            legacyObjectKey = SyncMappers.cloudAvatarObjectKey(babyId),
            objectKeyForBytes = { bytes -> SyncMappers.cloudAvatarObjectKey(babyId, bytes) }
        )
    }
}
