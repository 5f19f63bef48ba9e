package com.cyvador.bubbook.data.sync

import androidx.room.withTransaction
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.cloud.CloudBackend
import com.cyvador.bubbook.data.cloud.eqTo
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.pack.PackEntity
import kotlin.reflect.typeOf
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

/**
 * Syncs local packs with the cloud "packs" table, converting rows through the backend's codec and
 * writing the results into the local database.
 */
class SyncEngine(
    private val cloud: CloudBackend,
    private val db: BabyDatabase,
) {
    // Pushes the dirty local packs to the cloud, merging with the remote copy when the remote one is newer.
    suspend fun pushPacks(userId: String, dirty: List<PackEntity>) {
        // An empty list returns before any cloud or database call.
        if (dirty.isEmpty()) return
        // Computed once per push, so every pack in the batch is checked against the same set of
        // baby ids.
        val allowed = writableBabyIds(userId)
        for (local in dirty) {
            // Called again before each cloud step, so every network call in the loop is preceded
            // by this check.
            ensureSyncSession()
            if (local.babyId !in allowed) {
                AppLog.w("SyncEngine", "跳过无成员权限的本地脏出门包: ${local.id} baby=${local.babyId}")
                continue
            }
            ensureSyncSession()
            val selected = cloud.select("packs", listOf(eqTo("id", local.id.toString())))
            // The select filters on the pack id, so only the first row is used; no row gives null
            // and the local pack is pushed.
            val remote = (cloud.codec.decode(typeOf<List<CloudPackDto>>(), selected) as List<CloudPackDto>)
                .firstOrNull()
            ensureSyncSession()
            // cloud.updatedAt>local.updatedAt 才拉覆盖,否则本地为真
            if (remote != null && SyncMappers.isoToMillis(remote.updatedAt) > local.updatedAt) {
                mergePack(remote)
                continue
            }
            val outgoing = SyncMappers.packToCloud(local)
            ensureSyncSession()
            val encoded = cloud.codec.encode(typeOf<CloudPackDto>(), outgoing)
            // The encoded string is parsed back into a JSON element and wrapped in a one-row array
            // for upsert.
            val rows = JsonArray(listOf(Json.decodeFromString(JsonElement.serializer(), encoded)))
            val upserted = cloud.upsert("packs", rows)
            val uploaded = (cloud.codec.decode(typeOf<List<CloudPackDto>>(), upserted) as List<CloudPackDto>)
                .first()
            ensureSyncSession()
            val updatedAt = SyncMappers.isoToMillis(uploaded.updatedAt)
            // A server-stamped time later than the local one means the returned row is merged
            // rather than stored directly.
            if (updatedAt > local.updatedAt) {
                // 云端返回的 updated_at 比本地新则用云端
                mergePack(uploaded)
                continue
            }
            // 仅当本地版本未变时写回云端结果
            db.withTransaction {
                // A pack with both web-import fields set keeps its local content, and only the
                // cloud metadata is applied.
                val preservedWebImport = local.webImport != null && local.originalDeliverableSpecJson != null
                if (preservedWebImport) {
                    db.packDao().applyCloudMetadataIfUnchanged(local.id, local.updatedAt, uploaded.updatedAt)
                } else {
                    val updated = uploaded.toEntity()
                    // pushedAt is cleared, and the local updatedAt the push started from is passed
                    // along as the version to check.
                    db.packDao().upsertIfVersionUnchanged(updated.copy(pushedAt = null), local.updatedAt)
                }
            }
        }
    }
}
