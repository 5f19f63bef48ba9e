/*
 * Pushes locally dirty milk inventory lots to the cloud table, resolving conflicts by updatedAt.
 * Only lots whose baby the user may write are handled. For each of these, the remote row is read
 * first, and a newer remote copy is merged locally. Otherwise the lot is encoded and upserted, and
 * the returned row is either merged or has its timestamp stored through a Room transaction.
 * ensureSyncSession is called between the cloud steps throughout.
 */
package com.cyvador.bubbook.data.sync

import androidx.room.withTransaction
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.cloud.CloudBackend
import com.cyvador.bubbook.data.cloud.eqTo
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.inventory.MilkInventoryDao
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlin.reflect.typeOf

class SyncEngine private constructor(
    private val db: BabyDatabase,
    private val cloud: CloudBackend,
) {
    private val lotDao: MilkInventoryDao = db.milkInventoryDao()

    /**
     * Pushes dirty milk inventory lots to the cloud. A lot whose remote copy is newer
     * is merged back locally instead of being overwritten.
     */
    private suspend fun pushLots(userId: String) {
        val dirty = lotDao.getDirty()
        if (dirty.isEmpty()) return
        // Fetched once before the loop, so every lot in this pass is checked against the same set.
        val writableBabyIds = writableBabyIds(userId)
        for (entity in dirty) {
            ensureSyncSession()
            if (entity.babyId !in writableBabyIds) {
                AppLog.w("SyncEngine", "跳过无成员权限的本地脏库存袋: ${entity.id} baby=${entity.babyId}")
                continue
            }
            ensureSyncSession()
            val selected = cloud.select("milk_inventory_lots", listOf(eqTo("id", entity.id.toString())))
            val remoteRows = cloud.codec.decode(typeOf<List<CloudMilkLotDto>>(), selected) as List<CloudMilkLotDto>
            ensureSyncSession()
            val remote = remoteRows.firstOrNull()
            // Only a strictly newer remote copy wins: remote 2000 ms against local 1500 ms merges,
            // while equal timestamps fall through to the upsert.
            if (remote != null && SyncMappers.isoToMillis(remote.updatedAt) > entity.updatedAt) {
            mergeLot(remote)
            } else {
                val dto = SyncMappers.milkLotToCloud(entity)
                ensureSyncSession()
                val encoded = cloud.codec.encode(typeOf<CloudMilkLotDto>(), dto)
                // The upsert body is a one-element JSON array built from the encoded DTO.
                val body = JsonArray(listOf(Json.decodeFromString<JsonElement>(encoded)))
                val upserted = cloud.upsert("milk_inventory_lots", body)
                // first() throws if the upsert response decodes to an empty list.
                val saved = (cloud.codec.decode(typeOf<List<CloudMilkLotDto>>(), upserted) as List<CloudMilkLotDto>).first()
                ensureSyncSession()
                val savedUpdatedAt = SyncMappers.isoToMillis(saved.updatedAt)
                if (savedUpdatedAt > entity.updatedAt) {
                    mergeLot(saved)
                } else {
                    // 服务端副本不比本地新：在事务中以服务端 updatedAt 更新本地记录
                    db.withTransaction {
                        pushLotTransaction(entity, savedUpdatedAt)
                    }
                }
            }
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: SyncEngine? = null

    }
}
