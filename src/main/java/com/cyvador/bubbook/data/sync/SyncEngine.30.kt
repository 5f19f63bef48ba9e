/*
 * Pushes locally dirty care names to the cloud one at a time and writes the cloud's answer back
 * into the local Room database. Rows whose baby is not in the user's writable set are skipped with
 * a warning. A row with updatedAt 0 is inserted remotely, while any other row is first compared
 * with its remote copy so that the newer side wins. ensureSyncSession runs around every cloud
 * call, and each local write is wrapped in a database transaction.
 */
package com.cyvador.bubbook.data.sync

import androidx.room.withTransaction
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.care.CareNameDao
import com.cyvador.bubbook.data.cloud.CloudBackend
import com.cyvador.bubbook.data.cloud.eqTo
import com.cyvador.bubbook.data.diagnostics.AppLog
import kotlin.reflect.typeOf
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

class SyncEngine(
    private val db: BabyDatabase,
    private val careNameDao: CareNameDao,
    private val cloud: CloudBackend,
) {

    // Pushes the locally dirty care names to the cloud, merges newer remote rows,
    // and writes back the rows returned by the cloud.
    private suspend fun pushCareNames(userId: String) {
        val dirty = careNameDao.getDirty()
        if (dirty.isEmpty()) return
        // The writable set is fetched once, so the whole batch is checked against a single
        // snapshot.
        val writableBabyIds = writableBabyIds(userId)
        for (name in dirty) {
            ensureSyncSession()
            // Nothing is written for a skipped row, so its local syncState stays as it was.
            if (name.babyId !in writableBabyIds) {
                AppLog.w("SyncEngine", "跳过无成员权限的本地脏常用名: ${name.id} baby=${name.babyId}")
                continue
            }
            if (name.updatedAt == 0L) {
                // Never synced: insert while ignoring duplicates, then read the row back if nothing was returned.
                val dto = SyncMappers.careNameToCloud(name)
                ensureSyncSession()
                val inserted = cloud.codec.decode(
                    typeOf<List<CloudCareNameDto>>(),
                    cloud.upsert(
                        "care_names",
                        JsonArray(listOf(Json.decodeFromString<JsonElement>(cloud.codec.encode(typeOf<CloudCareNameDto>(), dto)))),
                        true,
                    ),
                ) as List<CloudCareNameDto>
                ensureSyncSession()

                val remote = if (inserted.isNotEmpty()) {
                    // single() throws if the insert returns more than one row.
                    inserted.single()
                } else {
                    ensureSyncSession()
                    val rows = cloud.codec.decode(
                        typeOf<List<CloudCareNameDto>>(),
                        cloud.select("care_names", listOf(eqTo("id", name.id.toString()))),
                    ) as List<CloudCareNameDto>
                    ensureSyncSession()
                    // If neither the insert nor the read by id returns a row, error() throws and
                    // the remaining dirty rows are not pushed.
                    rows.firstOrNull() ?: error("初始化的云端行已不可见")
                }
                db.withTransaction {
                    careNameDao.insert(
                        listOf(
                            SyncMappers.careNameToEntity(remote)
                                .copy(syncState = 1, updatedAt = SyncMappers.isoToMillis(remote.updatedAt))
                        )
                    )
                }
                continue
            }
            ensureSyncSession()
            val rows = cloud.codec.decode(
                typeOf<List<CloudCareNameDto>>(),
                cloud.select("care_names", listOf(eqTo("id", name.id.toString()))),
            ) as List<CloudCareNameDto>
            ensureSyncSession()
            val existing = rows.firstOrNull()

            // Example: the remote row is 2000 ms and the local row is 1500 ms, so the remote wins,
            // mergeCareName takes it, and nothing is uploaded. At equal times the code falls
            // through to the upload.
            if (existing != null && SyncMappers.isoToMillis(existing.updatedAt) > name.updatedAt) {
                mergeCareName(existing)
                continue
            }

            val dto = SyncMappers.careNameToCloud(name)
            ensureSyncSession()
            val res = (cloud.codec.decode(
                typeOf<List<CloudCareNameDto>>(),
                cloud.upsert(
                    "care_names",
                    JsonArray(listOf(Json.decodeFromString<JsonElement>(cloud.codec.encode(typeOf<CloudCareNameDto>(), dto)))),
                ),
            ) as List<CloudCareNameDto>).first()
            ensureSyncSession()
            val remoteUpdatedAt = SyncMappers.isoToMillis(res.updatedAt)
            // A remote row newer than the local edit is merged; otherwise the local row is stored as synced.
            if (remoteUpdatedAt > name.updatedAt) {
                mergeCareName(res)
            } else {
                db.withTransaction {
                    // The local fields are kept, and only the timestamp comes from the cloud
                    // response, e.g. local 1500 and returned 1500 stores 1500.
                    careNameDao.insert(listOf(name.copy(syncState = 1, updatedAt = remoteUpdatedAt)))
                }
            }
        }
    }

}
