/*
 * Pushes locally changed pack items to the cloud "pack_items" table under last-writer-wins. For
 * each dirty item it skips babies outside the user's writable set and reads the remote row by id.
 * A newer remote row is merged locally. Otherwise the item is upserted, and the returned row
 * decides whether to merge or write back inside a database transaction. The database and cloud
 * backend are fixed at construction.
 */
package com.cyvador.bubbook.data.sync

import android.content.Context
import androidx.room.withTransaction
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.cloud.CloudBackend
import com.cyvador.bubbook.data.cloud.eqTo
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.pack.PackItemEntity
import kotlin.reflect.typeOf
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

class SyncEngine private constructor(context: Context) {
    private val db = BabyDatabase.get(context)
    private val cloud = CloudBackend.current()

    /**
     * 上传本地被改过 [dirty] 的条目——跳过无成员权限的宝宝，
     * 其余套 LWW：云端更新则本地让步，否则覆盖。
     */
    private suspend fun pushPackItems(userId: String, dirty: List<PackItemEntity>) {
        if (dirty.isEmpty()) return
        // The writable baby ids are read once per call, before the loop, and reused for every
        // item.
        val writable = writableBabyIds(userId)
        for (local in dirty) {
            ensureSyncSession()
            if (local.babyId !in writable) {
                AppLog.w("SyncEngine", "跳过无成员权限的本地脏出门包物品: ${local.id} baby=${local.babyId}")
                continue
            }
            ensureSyncSession()
            val found = cloud.codec.decode<List<CloudPackItemDto>>(
                typeOf<List<CloudPackItemDto>>(),
                cloud.select("pack_items", listOf(eqTo("id", local.id.toString()))),
            )
            ensureSyncSession()
            val remote = found.firstOrNull()
            // Only a strictly newer remote row wins; with remote and local both at 1000 ms, the
            // local item is still pushed.
            if (remote != null && SyncMappers.isoToMillis(remote.updatedAt) > local.updatedAt) {
                mergePackItem(remote)
                continue
            }
            // 以 upsert 的响应作为回写本地的依据。
            val dto = SyncMappers.packItemToCloud(local)
            ensureSyncSession()
            // The DTO is encoded to text, parsed back into a JsonElement and wrapped in a
            // one-element array as the upsert body.
            val body = JsonArray(
                listOf(Json.decodeFromString(JsonElement.serializer(), cloud.codec.encode(typeOf<CloudPackItemDto>(), dto)))
            )
            val written = cloud.codec.decode<List<CloudPackItemDto>>(
                typeOf<List<CloudPackItemDto>>(),
                cloud.upsert("pack_items", body),
            ).first()
            ensureSyncSession()
            // LWW：服务端返回的行更新则合并，否则在事务内回写本地。
            val remoteMillis = SyncMappers.isoToMillis(written.updatedAt)
            if (remoteMillis > local.updatedAt) mergePackItem(written)
            else db.withTransaction { updatePackItemAfterCompare(local, written, remoteMillis) }
        }
    }

}
