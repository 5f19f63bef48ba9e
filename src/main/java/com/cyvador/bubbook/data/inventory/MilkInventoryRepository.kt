/*
 * Keeps a baby's milk inventory lots in the local Room database. Every change (adding, editing,
 * discarding, sweeping expired lots) first checks that the baby is accessible, then rewrites rows
 * inside one transaction and sets dirty on them. A sync request follows only after the transaction
 * has finished. Expiry times come from MilkExpiry, and edits to the remaining amount come from
 * MilkInventoryLogic. The observe functions return a flow that emits one empty list for a null
 * baby id and never query the dao.
 */
package com.cyvador.bubbook.data.inventory

import android.content.Context
import androidx.room.withTransaction
import com.cyvador.bubbook.data.nextLocalChangeTime
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.sync.SyncEngine
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * 冰箱库存仓库。入库 / 编辑 / 丢弃 / 扫过期各在一个事务里完成改库 + 标脏；
 * 编辑把冰箱/冷冻转换与用户修改合并为一个最终状态一次写入。
 * 仓库只写本地并标脏，上传交给 SyncEngine；读写入口先校验宝宝，拒绝越权访问。
 */
class MilkInventoryRepository(context: Context) {
    /**
     * The application context is stored so the repository never holds on to the Context that was
     * passed in, such as an Activity.
     */
    private val appContext = context.applicationContext
    private val db = BabyDatabase.getDatabase(appContext)
    private val dao = db.milkInventoryDao()
    private val babyRepo = BabyRepository(appContext)
    private val syncEngine = SyncEngine.get(appContext)

    fun observeByBaby(babyId: UUID?): Flow<List<MilkInventoryLotEntity>> =
        babyId?.let { dao.observeByBaby(it) } ?: flowOf(emptyList())

    fun observeAvailableByBaby(babyId: UUID?): Flow<List<MilkInventoryLotEntity>> =
        babyId?.let { dao.observeAvailableByBaby(it) } ?: flowOf(emptyList())

    suspend fun getByBaby(babyId: UUID?): List<MilkInventoryLotEntity> {
        // checkNotNull throws IllegalStateException when the lookup returns null, so a null or
        // inaccessible baby id never reaches the dao query.
        val baby = checkNotNull(babyId?.let { babyRepo.getBabyById(it) }) { "宝宝不存在或不属于当前用户" }
        return dao.getByBaby(baby.id)
    }

    /** 按 id 读未删 lot；宝宝不可访问时按不存在处理。 */
    suspend fun getById(id: UUID?): MilkInventoryLotEntity? {
        // Missing, deleted and inaccessible lots all return null here, while requireLot throws for
        // the same cases.
        val lot = id?.let { dao.getById(it) } ?: return null
        if (lot.deleted) return null
        babyRepo.getBabyById(lot.babyId) ?: return null
        return lot
    }

    /** 扫过期：同一事务内写回 [MilkExpiry.sweepExpired] 返回的 lot，有变化时请求同步。 */
    suspend fun sweepExpired(babyId: UUID?, now: Long = System.currentTimeMillis()) {
        // The access check, the read and the write-back run in one transaction, so the swept lots
        // are written against the same rows they were computed from; the lambda returns whether
        // anything changed.
        val changed = db.withTransaction {
            val baby = checkNotNull(babyId?.let { babyRepo.getBabyById(it) }) { "宝宝不存在或不属于当前用户" }
            val lots = dao.getByBaby(baby.id)
            val swept = MilkExpiry.sweepExpired(lots, now)
            swept.forEach { dao.update(it) }
            swept.isNotEmpty()
        }
        // Sync is requested after the commit, and only when at least one lot was rewritten, so a
        // sweep that changes nothing starts no upload.
        if (changed) syncEngine.requestSync()
    }

    /** 入库新 lot：剩余量等于总量，状态为可用，过期时间按入库地点计算。 */
    suspend fun addLot(
        babyId: UUID?,
        amountMl: Int,
        location: String,
        storedAt: Long,
        note: String,
        now: Long = System.currentTimeMillis()
    ): MilkInventoryLotEntity = db.withTransaction {
        // The baby check runs before the amount check, so an inaccessible baby is reported even
        // when amountMl is also invalid.
        val baby = checkNotNull(babyId?.let { babyRepo.getBabyById(it) }) { "宝宝不存在或不属于当前用户" }
        check(amountMl > 0) { "毫升数必须大于 0" }
        val expiresAt = MilkExpiry.expiresAtForInbound(
            location = location,
            storedAt = storedAt,
            now = now,
            fridgeTtlDays = baby.fridgeTtlDays
        )
        // The new row is built, inserted inside the transaction and returned; the trailing also
        // requests sync only after the transaction returns without throwing.
        MilkInventoryLotEntity(
            id = UUID.randomUUID(),
            babyId = baby.id,
            amountMl = amountMl,
            remainingMl = amountMl,
            location = location,
            status = "available",
            storedAt = storedAt,
            expiresAt = expiresAt,
            thawed = false,
            note = note.trim(),
            deleted = false,
            updatedAt = now,
            createdAt = now,
            dirty = true
        ).also { dao.insert(it) }
    }.also { syncEngine.requestSync() }

    /**
     * 编辑 lot。终态袋只有已用袋可改，且只能通过 [remainingMl] 校准实际余量；
     * 已扣过的袋不能改量和入库时间。[remainingMl]/[baseUpdatedAt] 交给
     * [MilkInventoryLogic.calibrateRemaining]，与其它修改合并一次落库。
     */
    suspend fun updateLot(
        lotId: UUID?,
        amountMl: Int,
        location: String,
        storedAt: Long,
        note: String,
        now: Long = System.currentTimeMillis(),
        remainingMl: Int? = null,
        baseUpdatedAt: Long? = null
    ) = db.withTransaction {
        // Throws for a missing, deleted or inaccessible lot before any field is compared.
        val current = requireLot(lotId)
        // A terminal lot passes only if its status is "used" and a remainingMl is given, and only
        // if amount, storedAt, location and note all equal the stored values; the note is compared
        // untrimmed here.
        if (MilkInventoryLogic.isTerminal(current)) {
            if (current.status != "used" || remainingMl == null) {
                throw IllegalStateException("终态袋不能修改")
            }
            if (amountMl != current.amountMl || storedAt != current.storedAt ||
                location != current.location || note != current.note
            ) {
                throw IllegalStateException("已用袋只能校准实际余量")
            }
        }
        check(amountMl > 0) { "毫升数必须大于 0" }
        val baby = checkNotNull(babyRepo.getBabyById(current.babyId)) { "宝宝不存在或不属于当前用户" }
        // When isUntouched is false, amount and stored time are locked. For example, asking for
        // 150 on a 120 ml lot fails the check.
        val untouchedUsed = MilkInventoryLogic.isUntouched(current)
        if (!untouchedUsed) {
            check(amountMl == current.amountMl) { "已扣过的袋不能改量" }
            check(storedAt == current.storedAt) { "已扣过的袋不能改入库时间" }
        }
        // 未扣过的袋按编辑结果重算；已扣过的只做地点转换。
        val converted = if (untouchedUsed) {
            MilkExpiry.resolveForEdit(
                currentLocation = current.location,
                currentStoredAt = current.storedAt,
                currentExpiresAt = current.expiresAt,
                currentThawed = current.thawed,
                newLocation = location,
                newStoredAt = storedAt,
                now = now,
                fridgeTtlDays = baby.fridgeTtlDays
            )
        } else {
            MilkExpiry.applyLocationChange(
                currentLocation = current.location,
                newLocation = location,
                thawed = current.thawed,
                expiresAt = current.expiresAt,
                changeAt = now,
                fridgeTtlDays = baby.fridgeTtlDays
            )
        }
        // In this branch remainingMl is reset to the new amount, so editing 100 to 150 leaves 150
        // remaining.
        val base = if (untouchedUsed) {
            current.copy(
                location = converted.location,
                expiresAt = converted.expiresAt,
                thawed = converted.thawed,
                note = note.trim(),
                amountMl = amountMl,
                remainingMl = amountMl,
                storedAt = storedAt
            )
        } else {
            // Amount, remainingMl and storedAt are carried over from current unchanged.
            current.copy(
                location = converted.location,
                expiresAt = converted.expiresAt,
                thawed = converted.thawed,
                note = if (current.status == "used") {
                    current.note // 已用袋不接受备注修改。
                } else {
                    note.trim()
                }
            )
        }
        // remainingMl and baseUpdatedAt may be null; calibrateRemaining decides what happens to
        // the merged lot in that case.
        var next = MilkInventoryLogic.calibrateRemaining(
            lot = base,
            remainingMl = remainingMl,
            baseUpdatedAt = baseUpdatedAt,
            now = now
        )
        // updatedAt and dirty are applied last, so they hold whatever calibrateRemaining returned;
        // nextLocalChangeTime derives the timestamp from the previous updatedAt and now.
        next = next.copy(updatedAt = nextLocalChangeTime(current.updatedAt, now), dirty = true)
        dao.update(next)
    }.also { syncEngine.requestSync() }

    /** 丢弃可用 lot：status → discarded。 */
    suspend fun discard(lotId: UUID?, now: Long = System.currentTimeMillis()) {
        db.withTransaction {
            val current = requireLot(lotId)
            // Lots with any status other than "available" are rejected, including "used" and
            // "discarded" lots.
            if (current.status != "available") {
                throw IllegalStateException("只有可用袋能丢弃")
            }
            dao.update(
                current.copy(
                    status = "discarded",
                    updatedAt = nextLocalChangeTime(current.updatedAt, now),
                    dirty = true
                )
            )
        }
        // This runs only if the transaction did not throw.
        syncEngine.requestSync()
    }

    /**
     * Called inside the updateLot and discard transactions, so the lookup and access check share
     * their snapshot.
     */
    private suspend fun requireLot(lotId: UUID?): MilkInventoryLotEntity {
        val lot = lotId?.let { dao.getById(it) }
        if (lot == null || lot.deleted) throw IllegalStateException("库存袋不存在")
        checkNotNull(babyRepo.getBabyById(lot.babyId)) { "宝宝不存在或不属于当前用户" }
        return lot
    }
}
