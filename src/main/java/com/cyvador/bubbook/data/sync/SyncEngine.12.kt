/*
 * Pushes locally dirty vaccine plan rows to the cloud "vaccine_plan_entries" table one row at a
 * time, skipping rows whose baby is not in the user's writable set. A row never uploaded is
 * inserted, and the cloud row it returns is applied locally in a transaction. Any other row is
 * compared with the cloud copy's updated_at to decide between merging the remote row and uploading
 * the local one. ensureSyncSession is called around every cloud call.
 */
package com.cyvador.bubbook.data.sync

import androidx.room.withTransaction
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.cloud.CloudBackend
import com.cyvador.bubbook.data.cloud.eqTo
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.vaccine.VaccinePlanDao
import kotlin.reflect.typeOf
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

class SyncEngine(
    private val cloud: CloudBackend,
    private val db: BabyDatabase,
    private val vaccinePlanDao: VaccinePlanDao
) {
    companion object {
        @Volatile private var INSTANCE: SyncEngine? = null
    }

    suspend fun pushVaccinePlan(userId: String) {
        val dirty = vaccinePlanDao.getDirty()
        // Returning early skips the writable-baby lookup when nothing is dirty.
        if (dirty.isEmpty()) return
        val writableBabies = writableBabyIds(userId)

        for (d in dirty) {
            ensureSyncSession()
            if (d.babyId !in writableBabies) {
                AppLog.w("SyncEngine", "跳过无成员权限的本地脏计划行: ${d.id} baby=${d.babyId}")
                continue
            }

            // A zero updatedAt marks a row that was never uploaded, so it is inserted instead of
            // compared.
            if (d.updatedAt == 0L) {
                // 首次上传：写入后取回远端行；回弹为空时按 id 重新查询远端行
                val clientId = d.id
                // The codec output is parsed back into a JsonElement and wrapped in a one-element
                // array, which is the shape passed to upsert.
                val insertJson = Json.decodeFromString(JsonElement.serializer(), cloud.codec.encode(typeOf<CloudVaccinePlanDto>(), SyncMappers.vaccinePlanToCloud(d))).let { elem -> JsonArray(listOf(elem)) }
                ensureSyncSession()
                val writeJson = cloud.upsert("vaccine_plan_entries", insertJson, true)
                val written = cloud.codec.decode(typeOf<List<CloudVaccinePlanDto>>(), writeJson) as List<CloudVaccinePlanDto>
                ensureSyncSession()
                val remoteRow = if (written.isNotEmpty()) {
                    // single() throws if the write echoes more than one row.
                    written.single()
                } else {
                    ensureSyncSession()
                    val rows = cloud.codec.decode(typeOf<List<CloudVaccinePlanDto>>(), cloud.select("vaccine_plan_entries", listOf(eqTo("id", clientId.toString())))) as List<CloudVaccinePlanDto>
                    ensureSyncSession()
                    // error() throws, which stops the loop for every remaining dirty row.
                    rows.firstOrNull() ?: error("初始化的云端行已不可见")
                }
                db.withTransaction { applyCloudPlan(d, remoteRow) }
            } else {
                // 行在本地存在：与云端当前 updated_at 比较
                ensureSyncSession()
                val curRows = cloud.codec.decode(typeOf<List<CloudVaccinePlanDto>>(), cloud.select("vaccine_plan_entries", listOf(eqTo("id", d.id.toString())))) as List<CloudVaccinePlanDto>
                ensureSyncSession()
                val cloudRow = curRows.firstOrNull()
                // A missing cloud row counts as 0, so the local row is uploaded.
                val cloudMs = cloudRow?.let { SyncMappers.isoToMillis(it.updatedAt) } ?: 0L
                // Example: cloud 2000 ms and local 1500 ms leads to a merge, while equal
                // timestamps upload the local row.
                if (cloudRow != null && cloudMs > d.updatedAt) {
                    // 云端更新：合并远端行
                    mergeVaccinePlan(cloudRow)
                } else {
                    val uploadJson = Json.decodeFromString(JsonElement.serializer(), cloud.codec.encode(typeOf<CloudVaccinePlanDto>(), SyncMappers.vaccinePlanToCloud(d))).let { elem -> JsonArray(listOf(elem)) }
                    ensureSyncSession()
                    val writeJson = cloud.upsert("vaccine_plan_entries", uploadJson)
                    // first() throws if the upsert echoes no rows.
                    val echo = (cloud.codec.decode(typeOf<List<CloudVaccinePlanDto>>(), writeJson) as List<CloudVaccinePlanDto>).first()
                    ensureSyncSession()
                    val ts = SyncMappers.isoToMillis(echo.updatedAt)
                    if (ts > d.updatedAt) {
                        // 回弹带回的云端行比本地新 → 合并
                        mergeVaccinePlan(echo)
                    } else {
                        // The local row takes the echoed cloud timestamp ts, not its own.
                        db.withTransaction { applyLocalPlan(d, ts) }
                    }
                }
            }
        }
    }

}
