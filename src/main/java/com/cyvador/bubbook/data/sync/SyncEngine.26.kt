/*
 * Merges cloud pack data into the local Room database and pushes locally dirty custom record types
 * to the cloud. Each merge entry point checks the sync session first, then applies the remote data
 * inside one database transaction, so a failure rolls back the whole merge. The push loop reads
 * dirty rows, skips those whose baby is not writable for the user, and compares each row with its
 * cloud copy by update time. It then either adopts the newer cloud row, or upserts the local row
 * and records the server's answer.
 */
package com.cyvador.bubbook.data.sync

import androidx.room.withTransaction
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.cloud.CloudBackend
import com.cyvador.bubbook.data.cloud.eqTo
import com.cyvador.bubbook.data.custom.CustomRecordTypeDao
import com.cyvador.bubbook.data.diagnostics.AppLog
import kotlin.reflect.typeOf
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

class SyncEngine(
    cloud: CloudBackend,
    private val db: BabyDatabase
) {
    private val cloud: CloudBackend = cloud

    private val customTypeDao: CustomRecordTypeDao = db.customRecordTypeDao()

    /**
     * The pack, section and item entry points share one pattern: the session check runs outside
     * the transaction, and only the local apply runs inside it.
     */
    suspend fun mergePack(remote: CloudPackDto) {
        ensureSyncSession()
        db.withTransaction {
            applyPackInTransaction(remote)
        }
    }

    suspend fun mergePackSection(remote: CloudPackSectionDto) {
        ensureSyncSession()
        db.withTransaction {
            applyPackSectionInTransaction(remote)
        }
    }

    suspend fun mergePackItem(remote: CloudPackItemDto) {
        ensureSyncSession()
        db.withTransaction {
            applyPackItemInTransaction(remote)
        }
    }

    /**
     * The suppression covers the casts of codec.decode results to List<CloudCustomRecordTypeDto>.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun pushCustomRecordTypes(userId: String) {
        val dirty = customTypeDao.getDirty()
        if (dirty.isEmpty()) return
        // The writable set is computed once, before the loop, and reused for every dirty row.
        val writableBabyIds = writableBabyIds(userId)
        for (entity in dirty) {
            ensureSyncSession()
            if (entity.babyId !in writableBabyIds) {
                AppLog.w("SyncEngine", "跳过无成员权限的本地脏自定义类型: ${entity.id} baby=${entity.babyId}")
                continue
            }
            ensureSyncSession()
            val existingBody = cloud.select(
                "custom_record_types",
                listOf(eqTo("id", entity.id.toString()))
            )
            val existingRows = cloud.codec.decode(
                typeOf<List<CloudCustomRecordTypeDto>>(),
                existingBody
            ) as List<CloudCustomRecordTypeDto>
            ensureSyncSession()
            val existing = existingRows.firstOrNull()
            // A newer cloud copy wins over the local dirty row.
            if (existing != null && SyncMappers.isoToMillis(existing.updatedAt) > entity.updatedAt) {
                mergeCustomRecordType(existing)
                continue
            }
            val localCloud = SyncMappers.customRecordTypeToCloud(entity)
            ensureSyncSession()
            val encoded = cloud.codec.encode(typeOf<CloudCustomRecordTypeDto>(), localCloud)
            // The encoded string is parsed back into a JsonElement and wrapped in a one-element
            // JsonArray, the row shape upsert takes.
            val rows = JsonArray(listOf(Json.decodeFromString(JsonElement.serializer(), encoded)))
            val response = cloud.upsert("custom_record_types", rows)
            val remote = (cloud.codec.decode(
                typeOf<List<CloudCustomRecordTypeDto>>(),
                response
            ) as List<CloudCustomRecordTypeDto>).first()
            ensureSyncSession()
            val remoteUpdatedAt = SyncMappers.isoToMillis(remote.updatedAt)
            // If the server returns updatedAt 1500 for a local 1000, the server copy is merged
            // locally. If it returns 1000, the row is marked pushed, because equal times count as
            // pushed.
            if (remoteUpdatedAt > entity.updatedAt) {
                mergeCustomRecordType(remote)
            } else {
                db.withTransaction {
                    markCustomRecordTypePushed(
                        local = entity,
                        localCloud = localCloud,
                        remote = remote,
                        remoteUpdatedAt = remoteUpdatedAt
                    )
                }
            }
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: SyncEngine? = null
    }
}
