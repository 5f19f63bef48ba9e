/*
 * Pushes baby profiles to the cloud backend and writes the accepted result back into the Room
 * database. New babies are created through the create_baby RPC. Owner-only fields are patched
 * under an updated_at guard, and that push falls back to reading the current cloud row. Uploaded
 * avatar bytes are kept under a content-derived file name in the app's avatars directory.
 * ensureSyncSession is called before and after every cloud call, so each network step is bracketed
 * by the same session check.
 */
package com.cyvador.bubbook.data.sync

import android.content.Context
import androidx.room.withTransaction
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.cloud.CloudBackend
import com.cyvador.bubbook.data.cloud.eqTo
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.diagnostics.Breadcrumbs
import com.cyvador.bubbook.data.inventory.MilkExpiry
import com.cyvador.bubbook.data.persistMediaVersion
import com.cyvador.bubbook.data.vaccine.VaccinePlanIds
import java.io.ByteArrayInputStream
import java.io.File
import java.util.UUID
import kotlin.reflect.typeOf
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

class SyncEngine(
    internal val db: BabyDatabase,
    internal val cloud: CloudBackend,
    internal val appContext: Context,
) {
    companion object {
        @Volatile
        private var INSTANCE: SyncEngine? = null
    }

    /**
     * Returns true only for a non-blank path that is not a cloud avatar key and is either relative
     * or absent on disk. A blank path or an object key counts as not missing.
     */
    private fun localAvatarFileMissing(baby: BabyEntity): Boolean {
        val path = baby.avatarPath
        if (path.isBlank() || SyncMappers.looksLikeAvatarObjectKey(path)) return false
        val localFile = File(path)
        return !localFile.isAbsolute || !localFile.exists()
    }

    /**
     * The breadcrumb records only the kind and id, while the local path goes to the log message
     * alone.
     */
    private fun skipMissingFile(kind: String, id: String, path: String) {
        AppLog.w("SyncEngine", "本机文件不存在，跳过同步: $kind $id → $path")
        Breadcrumbs.record("sync_skip_missing_file", mapOf("kind" to kind, "id" to id))
    }

    /**
     * Follows the same rules as localAvatarFileMissing, but a relative or absent file throws
     * IllegalStateException instead of returning a flag. Blank paths and object keys yield null
     * because there is nothing local to upload.
     */
    private fun localAvatarFileForUploadOrNull(baby: BabyEntity): File? {
        val path = baby.avatarPath
        if (path.isBlank() || SyncMappers.looksLikeAvatarObjectKey(path)) return null
        val localFile = File(path)
        check(localFile.isAbsolute && localFile.exists()) {
            "宝宝头像文件不存在: ${baby.id} → $path"
        }
        return localFile
    }

    internal suspend fun invokeCreateBaby(
        baby: BabyEntity,
        cloudAvatarPath: String,
    ): CloudBabyDto {
        ensureSyncSession()
        val params = CreateBabyParams(
            p_id = baby.id.toString(),
            p_nick_name = baby.nickName,
            p_birthday = baby.birthday,
            p_gender = baby.gender,
            p_avatar_path = cloudAvatarPath,
            p_theme_color = baby.themeColor,
            p_due_date = baby.dueDate,
            p_premature_correction = baby.prematureCorrection,
            p_is_default = baby.isDefault,
            p_share_code = baby.shareCode,
            p_deleted = baby.deleted,
            p_created_at = SyncMappers.millisToIso(baby.createdAt),
            p_updated_at = SyncMappers.millisToIso(baby.updatedAt),
        )
        // The params are encoded with the backend's codec and re-parsed into a JsonObject because
        // rpc takes JSON. The jsonObject call throws if the encoding is not a JSON object.
        val paramsJson = Json.decodeFromString(
            JsonElement.serializer(),
            cloud.codec.encode(typeOf<CreateBabyParams>(), params),
        ).jsonObject
        val response = cloud.rpc("create_baby", paramsJson)
        val created: CloudBabyDto = cloud.codec.decode(typeOf<CloudBabyDto>(), response)
        ensureSyncSession()
        return created
    }

    internal suspend fun pushOwnerFields(
        baby: BabyEntity,
        updatedAtRaw: String,
    ): CloudBabyDto {
        ensureSyncSession()
        val ttlDays = MilkExpiry.requireFridgeTtlDays(baby.fridgeTtlDays)
        val vaccineId = VaccinePlanIds.require(baby.vaccinePlan)
        val patch = Json.decodeFromString(
            JsonElement.serializer(),
            cloud.codec.encode(
                typeOf<CloudBabyOwnerPatch>(),
                CloudBabyOwnerPatch(ttlDays, vaccineId, baby.title),
            ),
        )
        val response = cloud.update(
            "babies",
            patch,
            listOf(
                eqTo("id", baby.id.toString()),
                eqTo("updated_at", updatedAtRaw),
            ),
        )
        val rows: List<CloudBabyDto> = cloud.codec.decode(typeOf<List<CloudBabyDto>>(), response)
        ensureSyncSession()
        // Zero matching rows, or more than one, gives null and drops into the fallback read below.
        val saved = rows.singleOrNull()
        if (saved != null) {
            // A matched row must echo the sent TTL, vaccine plan and title, so a silently ignored
            // column is still caught.
            check(
                saved.fridgeTtlDays == ttlDays &&
                    saved.vaccinePlan == vaccineId &&
                    saved.title == baby.title
            ) { "宝宝档案补充字段没有写上云端" }
            return saved
        }
        // No row matched the updated_at guard: read the current cloud row instead.
        ensureSyncSession()
        val selected = cloud.select("babies", listOf(eqTo("id", baby.id.toString())))
        val visible: List<CloudBabyDto> = cloud.codec.decode(typeOf<List<CloudBabyDto>>(), selected)
        ensureSyncSession()
        val current = visible.firstOrNull() ?: error("宝宝档案已不可见")
        // The visible row is accepted only if its updated_at is strictly newer than the local one.
        // For example, local 1000 ms against cloud 1000 ms fails the check.
        check(SyncMappers.isoToMillis(current.updatedAt) > baby.updatedAt) {
            "宝宝档案补充字段没有写上云端"
        }
        return current
    }

    private fun retainUploadedAvatar(
        babyId: UUID,
        bytes: ByteArray,
    ): String {
        // The key is derived from the baby id and the bytes, and the target file name is derived
        // from that key.
        val key = SyncMappers.cloudAvatarObjectKey(babyId, bytes)
        val avatarDir = File(appContext.filesDir, "avatars")
        val target = File(avatarDir, key.contentAddressedMediaName())
        // An existing non-empty file is reused only when its own bytes hash to the same key,
        // compared case-insensitively.
        if (target.isFile && target.length() > 0L) {
            val sameAvatar = SyncMappers.cloudAvatarObjectKey(babyId, target.readBytes())
                .equals(key, ignoreCase = true)
            if (sameAvatar) return target.absolutePath
        }
        // The bytes are first written as a pending version, then handed to
        // retainContentAddressedFile together with the target.
        val pending = persistMediaVersion(
            avatarDir,
            target.name,
            ByteArrayInputStream(bytes),
        )
        retainContentAddressedFile(pending, target)
        return target.absolutePath
    }

    internal suspend fun applyBabyPushSuccess(
        local: BabyEntity,
        remote: CloudBabyDto,
        syncedAvatarPath: String,
    ) {
        ensureSyncSession()
        // The cloud row is stored with syncPending cleared and syncUpdatedAt reset to 0. The row
        // under local.id is then read back and must equal the snapshot taken before the push. A
        // missing or differing row throws inside withTransaction, which rolls back the insert.
        db.withTransaction {
            db.babyDao().insert(
                remote.toDomain(syncedAvatarPath)
                    .copy(
                        syncPending = false,
                        syncUpdatedAt = 0,
                    ),
            )
            val preserved = db.babyDao().getById(local.id)
                ?: error("宝宝档案在同步提交前已被删除")
            check(preserved == local) { "宝宝档案更改过，本轮同步稍后重试" }
        }
    }
}
