/*
 * Pushes locally dirty household supply rows to the cloud table and writes the resulting server
 * row back into Room. Each dirty item is first checked against the allowed owners. It is then
 * either created remotely, when its updatedAt is zero, or compared with the remote copy's
 * timestamp. A newer remote row goes to mergeSupply; otherwise the local row is upserted and the
 * returned row merged locally. ensureSyncSession runs around every network step, and local writes
 * happen inside withTransaction.
 */
package com.cyvador.bubbook.data.sync

import androidx.room.withTransaction
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.cloud.CloudBackend
import com.cyvador.bubbook.data.cloud.eqTo
import com.cyvador.bubbook.data.diagnostics.AppLog
import kotlin.reflect.typeOf
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

class SyncEngine(
    private val db: BabyDatabase,
    private val cloud: CloudBackend,
) {
    private val supplyDao = db.householdSupplyDao()

    /**
     * 推送本地脏的家庭耗材：远端较新时合并远端数据，否则上传本地数据。
     */
    private suspend fun pushSupplies(allowedOwners: Set<String>) {
        val dirty = supplyDao.getDirty()
        if (dirty.isEmpty()) return
        // Items are handled one at a time, so any exception thrown below stops the remaining items
        // in this pass.
        for (s in dirty) {
            ensureSyncSession()
            // Skipped items are only logged and not updated here, so they stay as they are in the
            // local database.
            if (s.ownerUserId !in allowedOwners) {
                AppLog.w("SyncEngine", "跳过无成员权限的本地脏耗材: ${s.id} owner=${s.ownerUserId}")
                continue
            }
            val table = "household_supply_items"
            // A zero updatedAt routes the item to an upsert called with the extra true argument,
            // with no remote timestamp comparison.
            if (s.updatedAt == 0L) {
                val id = s.id
                val localDto = SyncMappers.householdSupplyToCloud(s)
                ensureSyncSession()
                val upserted = cloud.upsert(
                    table,
                    JsonArray(
                        listOf(
                            Json.decodeFromString(
                                JsonElement.serializer(),
                                cloud.codec.encode(typeOf<CloudHouseholdSupplyDto>(), localDto),
                            )
                        )
                    ),
                    true,
                )
                @Suppress("UNCHECKED_CAST")
                val row = cloud.codec.decode(typeOf<List<CloudHouseholdSupplyDto>>(), upserted)
                    as List<CloudHouseholdSupplyDto>
                ensureSyncSession()
                // single() throws if the upsert returns more than one row.
                if (row.isNotEmpty()) db.withTransaction { supplyDao.update(s.mergeRemote(row.single())) }
                else {
                    ensureSyncSession()
                    // When the upsert returned no rows, the row is read back by id; if it is still
                    // missing, error() throws and ends the loop.
                    val selected = cloud.select(table, listOf(eqTo("id", id.toString())))
                    @Suppress("UNCHECKED_CAST")
                    val fetched = cloud.codec.decode(typeOf<List<CloudHouseholdSupplyDto>>(), selected)
                        as List<CloudHouseholdSupplyDto>
                    ensureSyncSession()
                    val remote = fetched.firstOrNull() ?: error("初始化的云端行已不可见")
                    db.withTransaction { supplyDao.update(s.mergeRemote(remote)) }
                }
                continue
            }
            val id = s.id
            ensureSyncSession()
            val selected = cloud.select(table, listOf(eqTo("id", id.toString())))
            @Suppress("UNCHECKED_CAST")
            val remote = cloud.codec.decode(typeOf<List<CloudHouseholdSupplyDto>>(), selected)
                as List<CloudHouseholdSupplyDto>
            ensureSyncSession()
            val r = remote.firstOrNull()
            // Example: remote 1700 ms against local 1500 ms means the remote row wins; equal
            // timestamps fall through to the upload.
            if (r != null && SyncMappers.isoToMillis(r.updatedAt) > s.updatedAt) {
                // 远端较新，合并远端数据
                mergeSupply(r)
                continue
            }
            val localCloudObj = SyncMappers.householdSupplyToCloud(s)
            ensureSyncSession()
            val upserted = cloud.upsert(
                table,
                JsonArray(
                    listOf(
                        Json.decodeFromString(
                            JsonElement.serializer(),
                            cloud.codec.encode(typeOf<CloudHouseholdSupplyDto>(), localCloudObj),
                        )
                    )
                ),
            )
            @Suppress("UNCHECKED_CAST")
            val rows = cloud.codec.decode(typeOf<List<CloudHouseholdSupplyDto>>(), upserted)
                as List<CloudHouseholdSupplyDto>
            // first() throws if the upsert response is empty.
            val row = rows.first()
            ensureSyncSession()
            val remoteUpdatedAt = SyncMappers.isoToMillis(row.updatedAt)
            // The timestamp returned by the server is compared again after the upload, choosing
            // mergeSupply or mergeRemote.
            if (remoteUpdatedAt > s.updatedAt) {
                // 远端较新，合并远端数据
                mergeSupply(row)
                continue
            }
            // 合并
            db.withTransaction { supplyDao.update(s.mergeRemote(row)) }
        }
    }
}
