/*
 * Writes a baby's food safety marks through a Room DAO: save validates its input and then writes a
 * full row, while clear flips an existing row to deleted. Both look up the row by foodMarkId,
 * check inside the transaction that the baby exists, mark the row dirty and ask the sync engine
 * for a sync once the transaction has returned. Reads go through observeActiveByBaby as a Flow.
 */
package com.cyvador.bubbook.data.food

import android.content.Context
import androidx.room.withTransaction
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.nextLocalChangeTime
import com.cyvador.bubbook.data.sync.SyncEngine
import java.util.UUID
import kotlinx.coroutines.flow.Flow

/**
 * 辅食安全标记本地仓库。
 * 标级为 upsert、清除为软删；同一事务内用 nextLocalChangeTime 推进修改时间。
 */
class FoodMarkRepository(context: Context) {

    private val appContext = context.applicationContext
    private val db = BabyDatabase.getDatabase(appContext)
    private val dao = db.foodMarkDao()
    private val babyRepo = BabyRepository(appContext)
    private val syncEngine = SyncEngine.get(appContext)

    fun observeActiveByBaby(babyId: UUID): Flow<List<FoodMarkEntity>> =
        dao.observeActiveByBaby(babyId)

    /** 标级 upsert（可覆盖改反应/备注/等级；名称不规范拒） */
    suspend fun save(babyId: UUID, name: String, level: String, reactions: List<String>, note: String) {
        FoodLevels.require(level)
        // The name must already be trimmed, because the id is hashed from the exact string.
        check(name.isNotBlank() && name == name.trim()) { "食物名不规范: $name" }
        // Duplicates are found by size, so ["a", "a"] has size 2 against a set size of 1 and
        // fails.
        check(reactions.all { it.isNotBlank() } && reactions.size == reactions.toSet().size) {
            "反应不能为空或重复"
        }
        val cleanNote = note.trim()
        check(cleanNote.length <= FOOD_MARK_NOTE_MAX) { "备注太长" }
        db.withTransaction {
            check(babyRepo.getBabyById(babyId) != null) { "宝宝不存在或不属于当前用户" }
            val mark = foodMarkId(babyId, name)
            val existing = dao.getById(mark)
            // An existing row, even a cleared one, gets its time from its previous updatedAt
            // through nextLocalChangeTime, and a new row uses the wall clock.
            val stamp = if (existing != null) nextLocalChangeTime(existing.updatedAt)
            else System.currentTimeMillis()
            dao.insert(
                FoodMarkEntity(
                    id = mark,
                    babyId = babyId,
                    name = name,
                    level = level,
                    reactionsJson = encodeFoodReactions(reactions),
                    note = cleanNote,
                    deleted = false,
                    dirty = true,
                    createdAt = existing?.createdAt ?: stamp,
                    updatedAt = stamp
                )
            )
        }
        // This runs only when the transaction finished without throwing.
        syncEngine.requestSync()
    }

    /** 清除标记（软删）。已清除时幂等；无标记时报错 */
    suspend fun clear(babyId: UUID, name: String) {
        db.withTransaction {
            check(babyRepo.getBabyById(babyId) != null) { "宝宝不存在或不属于当前用户" }
            val existing = dao.getById(foodMarkId(babyId, name))
                ?: error("这种食物没有标记")
            // An already cleared mark is left unwritten, yet requestSync below still runs.
            if (existing.deleted) return@withTransaction
            dao.insert(
                existing.copy(
                    deleted = true,
                    dirty = true,
                    updatedAt = nextLocalChangeTime(existing.updatedAt)
                )
            )
        }
        syncEngine.requestSync()
    }
}
