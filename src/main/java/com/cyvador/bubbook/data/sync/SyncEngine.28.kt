/*
 * Uploads dirty local food marks to the cloud one row at a time, and whichever copy has the later
 * timestamp wins. For each mark it checks that the user may write to that baby, reads the remote
 * row, and then either merges a newer remote copy or upserts the local one. The server's result is
 * then recorded inside a Room transaction. ensureSyncSession is called between every network and
 * database step. The companion keeps one shared instance.
 */
package com.cyvador.bubbook.data.sync

import androidx.room.withTransaction
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.cloud.CloudBackend
import com.cyvador.bubbook.data.cloud.eqTo
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.food.FoodMarkDao
import kotlin.reflect.typeOf
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

class SyncEngine private constructor(
    private val cloud: CloudBackend,
    private val db: BabyDatabase,
    private val foodMarkDao: FoodMarkDao,
) {

    // Pushes locally dirty food marks to the cloud; a remote copy that is newer than the
    // local one is merged back instead of being overwritten.
    private suspend fun pushFoodMarks(userId: String) {
        val dirty = foodMarkDao.getDirty()
        if (dirty.isEmpty()) return
        // The writable baby ids are fetched once per push and reused for every dirty mark.
        val writable = writableBabyIds(userId)
        for (food in dirty) {
            ensureSyncSession()
            if (food.babyId !in writable) {
                AppLog.w("SyncEngine", "跳过无成员权限的本地脏食物标记: ${food.id} baby=${food.babyId}")
                continue
            }
            ensureSyncSession()
            val remoteJson = cloud.select(
                "food_marks",
                listOf(eqTo("id", food.id.toString())),
            )
            val remote = (cloud.codec.decode(typeOf<List<CloudFoodMarkDto>>(), remoteJson) as List<CloudFoodMarkDto>)
                .firstOrNull()
            ensureSyncSession()
            // Timestamps are compared in epoch millis: a remote 2000 against a local 1500 merges
            // and skips the upload, while equal values fall through to the upsert.
            if (remote != null && SyncMappers.isoToMillis(remote.updatedAt) > food.updatedAt) {
                mergeFoodMark(remote)
                continue
            }
            val dto = SyncMappers.foodMarkToCloud(food)
            ensureSyncSession()
            // The codec output is re-parsed as a JsonElement so it can be sent as a one-row array.
            val encoded = Json.decodeFromString(JsonElement.serializer(), cloud.codec.encode(typeOf<CloudFoodMarkDto>(), dto))
            val upserted = cloud.upsert("food_marks", JsonArray(listOf(encoded)))
            val returned = (cloud.codec.decode(typeOf<List<CloudFoodMarkDto>>(), upserted) as List<CloudFoodMarkDto>)
                .first()
            ensureSyncSession()
            val returnedUpdatedAt = SyncMappers.isoToMillis(returned.updatedAt)
            // The server may stamp a later updatedAt than the one sent, and if it does the
            // returned row is merged rather than saved.
            if (returnedUpdatedAt > food.updatedAt) {
                mergeFoodMark(returned)
                continue
            }
            db.withTransaction {
                syncFoodMarkInTransaction(food, dto, returned, returnedUpdatedAt)
            }
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: SyncEngine? = null

        /**
         * Double-checked locking builds one instance, so later calls return it and ignore their
         * arguments.
         */
        fun get(cloud: CloudBackend, db: BabyDatabase, foodMarkDao: FoodMarkDao): SyncEngine =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: SyncEngine(cloud, db, foodMarkDao).also { INSTANCE = it }
            }
    }
}
