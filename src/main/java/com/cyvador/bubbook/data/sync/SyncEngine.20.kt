/*
 * Uploads locally changed checklist items to the cloud checklist_items table, one item at a time.
 * For each dirty item it checks that the baby is writable for the user and fetches the cloud row
 * by id. It then either merges a newer cloud copy locally, or upserts the local copy and
 * reconciles it with the row the server returns. ensureSyncSession is called before each network
 * step.
 */
package com.cyvador.bubbook.data.sync

import androidx.room.withTransaction
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.checklist.ChecklistItemDao
import com.cyvador.bubbook.data.cloud.CloudBackend
import com.cyvador.bubbook.data.cloud.eqTo
import com.cyvador.bubbook.data.diagnostics.AppLog
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlin.reflect.typeOf

class SyncEngine(
    private val cloud: CloudBackend,
    private val db: BabyDatabase,
    private val checklistDao: ChecklistItemDao,
) {
    // Pushes dirty local checklist items for babies the user may write to; whichever side
    // (local or cloud) holds the newer copy wins.
    private suspend fun pushChecklistItems(userId: String) {
        val dirty = checklistDao.getDirty()
        // When nothing is dirty, the permission lookup and all network calls are skipped.
        if (dirty.isEmpty()) return
        // The writable set is fetched once per push, before the loop, and reused for every item.
        val writableBabies = writableBabyIds(userId)
        for (entity in dirty) {
            ensureSyncSession()
            // Skipped items are neither merged nor confirmed, so their local state stays as it is.
            if (!writableBabies.contains(entity.babyId)) {
                AppLog.w("SyncEngine", "跳过无成员权限的本地脏清单事项: ${entity.id} baby=${entity.babyId}")
                continue
            }
            ensureSyncSession()
            val remoteRaw = cloud.select("checklist_items", listOf(eqTo("id", entity.id.toString())))
            val remoteRows: List<CloudChecklistItemDto> =
                cloud.codec.decode(typeOf<List<CloudChecklistItemDto>>(), remoteRaw)
            ensureSyncSession()
            val remote = remoteRows.firstOrNull()
            // The comparison is strict, so equal timestamps (for example both 1000 ms) fall
            // through to the upsert and the local copy is pushed.
            if (remote != null && SyncMappers.isoToMillis(remote.updatedAt) > entity.updatedAt) {
                mergeChecklistItem(remote); continue
            }
            val dto = SyncMappers.checklistItemToCloud(entity)
            ensureSyncSession()
            val encoded = cloud.codec.encode(typeOf<CloudChecklistItemDto>(), dto)
            val response = cloud.upsert("checklist_items",
                JsonArray(listOf(Json.decodeFromString(JsonElement.serializer(), encoded))))
            val confirmedRows: List<CloudChecklistItemDto> =
                cloud.codec.decode(typeOf<List<CloudChecklistItemDto>>(), response)
            val confirmed = confirmedRows.first()
            ensureSyncSession()
            val confirmedMs = SyncMappers.isoToMillis(confirmed.updatedAt)
            // If the server returns a later time than the local one, the returned row is merged;
            // otherwise the item is confirmed with the server's time.
            if (confirmedMs > entity.updatedAt) {
                mergeChecklistItem(confirmed)
            } else {
                db.withTransaction {
                    checklistDao.confirmSync(id = entity.id, lastSyncedAt = confirmedMs)
                }
            }
        }
    }
}
