/*
 * Pushes locally modified reminder rules to the cloud "reminder_rules" table, one row at a time.
 * Each dirty rule is first checked against the user's writable baby ids, then compared with the
 * remote row of the same id. A strictly newer remote copy is merged locally; otherwise the local
 * copy is upserted. The server's returned updatedAt then decides between merging and marking
 * synced. ensureSyncSession runs between every network and database step.
 */
package com.cyvador.bubbook.data.sync

import androidx.room.withTransaction
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.cloud.CloudBackend
import com.cyvador.bubbook.data.cloud.eqTo
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.reminders.ReminderRuleDao
import kotlin.reflect.typeOf
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

class SyncEngine private constructor(
    private val cloud: CloudBackend,
    private val db: BabyDatabase,
    private val reminderDao: ReminderRuleDao,
) {

    // Uploads dirty local reminder rules; whichever side has the newer updatedAt wins.
    internal suspend fun pushReminderRules(userId: String) {
        val dirty = reminderDao.getDirty()
        // An empty dirty list returns before the writable ids or any cloud call are fetched.
        if (dirty.isEmpty()) return
        val writable = writableBabyIds(userId)
        for (local in dirty) {
            ensureSyncSession()
            // Skipped rules are never marked synced, so they stay dirty and come back on every
            // push.
            if (local.babyId !in writable) {
                AppLog.w("SyncEngine", "跳过无成员权限的本地脏提醒规则: ${local.id} baby=${local.babyId}")
                continue
            }

            ensureSyncSession()
            val remoteJson = cloud.select("reminder_rules", listOf(eqTo("id", local.id.toString())))
            val remoteRows = cloud.codec.decode(typeOf<List<CloudReminderRuleDto>>(), remoteJson) as List<CloudReminderRuleDto>
            ensureSyncSession()
            val remote = remoteRows.firstOrNull()
            // Strictly greater, so equal timestamps upload the local copy, e.g. remote 1000 and
            // local 1000.
            if (remote != null && SyncMappers.isoToMillis(remote.updatedAt) > local.updatedAt) {
                mergeReminderRule(remote)
                continue
            }

            val dto = SyncMappers.reminderRuleToCloud(local)
            ensureSyncSession()
            val encoded = cloud.codec.encode(typeOf<CloudReminderRuleDto>(), dto)
            // The encoded DTO is parsed back into a JsonElement and wrapped as a one-element array
            // for upsert.
            val rows = JsonArray(listOf(Json.decodeFromString<JsonElement>(encoded)))
            val savedJson = cloud.upsert("reminder_rules", rows)
            // first() throws if the upsert response holds no rows.
            val saved = (cloud.codec.decode(typeOf<List<CloudReminderRuleDto>>(), savedJson) as List<CloudReminderRuleDto>).first()
            ensureSyncSession()
            val savedMillis = SyncMappers.isoToMillis(saved.updatedAt)
            // A server stamp later than local, e.g. 2000 against 1500, is merged back; otherwise
            // the row is marked synced with savedMillis.
            if (savedMillis > local.updatedAt) {
                mergeReminderRule(saved)
            } else {
                db.withTransaction {
                    reminderDao.markSynced(local.id, savedMillis)
                }
            }
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: SyncEngine? = null
    }
}
