/*
 * Pulls trace rows from the cloud into local storage by revision range, and creates remote seed
 * rows that may already exist. pullTraces first runs one unfiltered pass over revisions from after
 * to through. It then walks the user's babies twice, once for the Traces flag and once for the
 * Diary flag. Each walk skips babies already flagged, backfills history only on incremental runs,
 * and marks the flag at the end. The flags are stored per user and baby through SyncPreferences,
 * so repeated calls only backfill babies not yet marked.
 */
package com.cyvador.bubbook.data.sync

import android.content.Context
import com.cyvador.bubbook.data.babies.BabyMemberDao
import com.cyvador.bubbook.data.cloud.CloudBackend
import com.cyvador.bubbook.data.cloud.eqTo
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

class SyncEngine(
    private val memberDao: BabyMemberDao,
    private val cloud: CloudBackend,
    private val appContext: Context
) {
    /**
     * When after is 0, no backfill runs and each baby is simply marked for both flags.
     */
    suspend fun pullTraces(userId: String, after: Long, through: Long) {
        val babyIds = memberDao.getByUser(userId).map { it.babyId }
        // 增量同步时，先记下已有 trace 基线的宝宝；这些宝宝稍后可能需要单独补拉日记历史。
        val tracedBabyIds = if (after > 0L) babyIds.filterTo(HashSet()) { babyId ->
            SyncPreferences.isFlag(appContext, userId, SyncPreferences.SyncFlag.Traces, babyId.toString())
        } else emptySet()
        pullRevisionPages(
            after = after,
            through = through,
            revisionOf = { it.syncRevision },
            pullPage = { fromRevision, toRevision ->
                fetchRevisionPage<CloudTraceDto>("traces", emptyList(), fromRevision, toRevision)
            },
            upsert = { rows -> traceDao.upsert(rows) }
        )

        // 尚无 trace 基线的宝宝：增量同步时补拉截至 after 的历史，然后标记基线。
        for (babyId in memberDao.getByUser(userId).map { it.babyId }) {
            ensureSyncSession()
            if (after > 0L &&
                SyncPreferences.isFlag(appContext, userId, SyncPreferences.SyncFlag.Traces, babyId.toString())
            ) continue
            if (after > 0L) {
                val filters = listOf(eqTo("baby_id", babyId.toString()))
                // The range stops at after because the unfiltered pass above already fetched this
                // baby's rows from after through through.
                pullRevisionPages(
                    after = 0L,
                    through = after,
                    revisionOf = { it.syncRevision },
                    pullPage = { fromRevision, toRevision ->
                        fetchRevisionPage<CloudTraceDto>("traces", filters, fromRevision, toRevision)
                    },
                    upsert = { rows -> traceDao.upsert(rows) }
                )
            }
            ensureSyncSession()
            // The flag is set even when after is 0, so later incremental runs skip this baby here.
            SyncPreferences.markFlag(appContext, userId, SyncPreferences.SyncFlag.Traces, babyId.toString())
        }

        // 日记标记尚不存在时，为已有 trace 基线的宝宝补拉一次截至 after 的日记历史。
        for (babyId in babyIds) {
            ensureSyncSession()
            val babyKey = babyId.toString()
            if (after > 0L &&
                SyncPreferences.isFlag(appContext, userId, SyncPreferences.SyncFlag.Diary, babyKey)
            ) continue
            // tracedBabyIds was captured before the loop above marked flags. A baby backfilled
            // there already received all its traces, diary included, so it is left out of this
            // diary-only pull.
            if (after > 0L && babyId in tracedBabyIds) {
                val filters = listOf(eqTo("baby_id", babyKey), eqTo("type", "diary"))
                pullRevisionPages(
                    after = 0L,
                    through = after,
                    revisionOf = { it.syncRevision },
                    pullPage = { fromRevision, toRevision ->
                        fetchRevisionPage<CloudTraceDto>("traces", filters, fromRevision, toRevision)
                    },
                    upsert = { rows -> traceDao.upsert(rows) }
                )
            }
            ensureSyncSession()
            SyncPreferences.markFlag(appContext, userId, SyncPreferences.SyncFlag.Diary, babyKey)
        }
    }

    /**
     * Sends the seed as a one-row array upsert with ignoreDuplicates. A non-empty response means
     * the row was inserted, and that row is returned. An empty response is treated as an existing
     * row, which is then read back by id; id is used only for that lookup.
     */
    private suspend inline fun <reified T> createRemoteSeedIfAbsent(
        table: String,
        id: UUID,
        seed: T
    ): T {
        ensureSyncSession()
        val seedElement = Json.decodeFromString(JsonElement.serializer(), cloud.codec.encode(seed))
        val createdBody = cloud.upsert(table, JsonArray(listOf(seedElement)), ignoreDuplicates = true)
        val created = cloud.codec.decode<List<T>>(createdBody)
        ensureSyncSession()
        // single throws if the upsert returns more than one row.
        if (created.isNotEmpty()) return created.single()
        ensureSyncSession()
        // Fall back to the row that already exists under this id.
        val existingBody = cloud.select(table, listOf(eqTo("id", id.toString())))
        val existingList = cloud.codec.decode<List<T>>(existingBody)
        ensureSyncSession()
        // If the lookup by id also finds nothing, error throws IllegalStateException.
        return existingList.firstOrNull() ?: error("初始化的云端行已不可见")
    }

    companion object {
        @Volatile
        private var INSTANCE: SyncEngine? = null
    }
}
