/*
 * Pushes locally edited baby relation labels to the cloud and wipes one baby's local data.
 * `pushRelations` needs `syncAccess` to be set before it runs. It then sends each dirty relation
 * row for this user and a writable baby through one RPC, checks the echoed value, and marks the
 * row synced in a transaction. `evictLocalBaby` first cancels schedules and clears stored flags,
 * then deletes the database rows together.
 */
package com.cyvador.bubbook.data.sync

import android.content.Context
import androidx.room.withTransaction
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.babies.BabyMemberDao
import com.cyvador.bubbook.data.checklist.ChecklistNotifiedStore
import com.cyvador.bubbook.data.checklist.ChecklistScheduler
import com.cyvador.bubbook.data.cloud.CloudBackend
import com.cyvador.bubbook.data.reminders.ReminderNotifiedStore
import com.cyvador.bubbook.data.reminders.ReminderScheduler
import java.util.UUID
import kotlin.reflect.typeOf
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

class SyncEngine(
    private val cloud: CloudBackend,
    private val db: BabyDatabase,
    private val appContext: Context,
) {
    private suspend fun pushRelations(userId: String, cloudMemberBabyIds: Set<UUID>) {
        val access = syncAccess ?: error("没有本轮同步权限")
        // Members may write to every baby they belong to in the cloud. Other users are limited to
        // babies that are both writable and cloud memberships.
        val writable = if (access.isMember) cloudMemberBabyIds else writableBabyIds(userId).intersect(cloudMemberBabyIds)
        memberDao.getRelationDirty()
            .filter { it.userId == userId && it.babyId in writable }
            .forEach { row ->
                val relation = row.relation ?: error("称呼为空不能上传")
                ensureSyncSession()
                val params = SetMyBabyRelationParams(row.babyId.toString(), relation)
                val saved = cloud.rpc(
                    "set_my_baby_relation",
                    Json.decodeFromString<JsonElement>(
                        cloud.codec.encode(typeOf<SetMyBabyRelationParams>(), params),
                    ).jsonObject,
                ).let { cloud.codec.decode(typeOf<String>(), it) as String }
                ensureSyncSession()
                // A mismatch throws, so the row is never marked synced.
                if (saved != relation) error("云端称呼与本地不一致")
                db.withTransaction {
                    // Only mark as synced if the local row was not edited meanwhile.
                    val local = memberDao.getRelationRow(row.babyId, userId)
                    // If the user edits the label during the RPC, `updatedAt` changes and the row
                    // stays dirty for the next round instead of being overwritten.
                    if (local?.relation == relation && local.updatedAt == row.updatedAt) {
                        memberDao.updateRelation(
                            babyId = row.babyId,
                            userId = userId,
                            relation = relation,
                            updatedAt = row.updatedAt,
                            syncState = SyncState.SYNCED,
                        )
                    }
                }
            }
    }

    suspend fun evictLocalBaby(userId: String, babyId: UUID) {
        ensureSession(userId)
        val scope = SyncPreferences.cachedUserIds(appContext)
        ReminderScheduler.get(appContext).cancelBaby(babyId)
        ReminderNotifiedStore(appContext).clearBaby(userId, babyId)
        ChecklistScheduler.get(appContext).cancelBabyNow(babyId)
        ChecklistNotifiedStore(appContext).clearBaby(userId, babyId)
        clearBabyBootstrap(userId, babyId)
        // Identity and baby rows are deleted together, so neither outlives the other.
        db.withTransaction {
            memberDao.deleteIdentityForBaby(babyId)
            db.babyDao().deleteLocal(babyId, userId, scope)
        }
    }
}
