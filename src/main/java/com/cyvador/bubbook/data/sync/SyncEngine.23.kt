/*
 * Pushes locally changed pack sections to the cloud one at a time, skipping sections whose baby
 * the user cannot write to. For each section it first reads the remote row, and a strictly newer
 * remote copy is merged locally instead of being overwritten. Otherwise the section is upserted.
 * If the returned timestamp is newer still, that row is merged; if not, the push is recorded
 * locally inside a Room transaction. ensureSyncSession runs before every cloud step.
 */
package com.cyvador.bubbook.data.sync

import androidx.room.withTransaction
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.cloud.CloudBackend
import com.cyvador.bubbook.data.cloud.eqTo
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.pack.PackSectionEntity
import kotlin.reflect.typeOf
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

class SyncEngine(
    private val cloud: CloudBackend,
    private val db: BabyDatabase,
) {

    // Pushes local pack sections to the cloud, merging any newer remote copy
    // and writing the result back locally.
    suspend fun pushPackSections(userId: String, dirty: List<PackSectionEntity>) {
        // An empty list returns before any permission lookup or network call.
        if (dirty.isEmpty()) return
        // Looked up once per push rather than once per section.
        val writableBabyIds = writableBabyIds(userId)
        for (section in dirty) {
            ensureSyncSession()
            if (section.babyId !in writableBabyIds) {
                AppLog.w("SyncEngine", "跳过无成员权限的本地脏出门包小标题: ${section.id} baby=${section.babyId}")
                continue
            }
            val sectionId = section.id
            ensureSyncSession()
            val remoteRows = cloud.codec.decode(
                typeOf<List<CloudPackSectionDto>>(),
                cloud.select("pack_sections", listOf(eqTo("id", sectionId.toString()))),
            ) as List<CloudPackSectionDto>
            ensureSyncSession()
            val remote = remoteRows.firstOrNull()
            // Only a strictly newer remote wins: remote 1000 ms against local 1000 ms still
            // pushes, while 1001 ms merges.
            if (remote != null && SyncMappers.isoToMillis(remote.updatedAt) > section.updatedAt) {
                mergePackSection(remote)
                continue
            }
            val outgoing = SyncMappers.packSectionToCloud(section)
            ensureSyncSession()
            // The upsert body is a JSON array holding the single encoded row.
            val payload = JsonArray(
                listOf(
                    Json.decodeFromString(
                        JsonElement.serializer(),
                        cloud.codec.encode(typeOf<CloudPackSectionDto>(), outgoing),
                    ),
                ),
            )
            // first() throws if the upsert returns no rows, which ends the loop for the remaining
            // sections.
            val result = (
                cloud.codec.decode(
                    typeOf<List<CloudPackSectionDto>>(),
                    cloud.upsert("pack_sections", payload),
                ) as List<CloudPackSectionDto>
            ).first()
            ensureSyncSession()
            val updatedMillis = SyncMappers.isoToMillis(result.updatedAt)
            // The returned updatedAt can be later than the local one, and then the returned row
            // replaces the local copy.
            if (updatedMillis > section.updatedAt) {
                mergePackSection(result)
                continue
            }
            db.withTransaction {
                pushPackSectionLocal(section, result, updatedMillis)
            }
        }
    }

}
