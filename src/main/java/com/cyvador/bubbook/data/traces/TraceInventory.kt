/*
 * Keeps milk-lot and household-supply stock in step with trace records as they are trashed,
 * restored, tombstoned or saved. The lifecycle methods undo a record's stock effects through
 * rollbackInventory or redo them through reapplyInventory, and only then write the trace with a
 * new stamp and syncDirty set. Any error thrown while checking or changing stock stops the call
 * before the trace row is written. A record's stock references are never stored apart from it:
 * they are always read back by decoding the trace's recordData according to its type.
 */
package com.cyvador.bubbook.data.traces

import com.cyvador.bubbook.data.babies.BabyDao
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.inventory.HouseholdSupplyDao
import com.cyvador.bubbook.data.inventory.MilkExpiry
import com.cyvador.bubbook.data.inventory.MilkInventoryDao
import com.cyvador.bubbook.data.inventory.MilkLotDeduct
import com.cyvador.bubbook.data.inventory.PumpInventoryLogic
import com.cyvador.bubbook.data.inventory.SupplyDeduct
import com.cyvador.bubbook.data.nextLocalChangeTime
import com.cyvador.bubbook.data.sync.TracePurge
import java.util.UUID

/**
 * bagExpiredMessage is only called when a bottle deduction finds its lot due to expire, to build
 * the LotExpiredException text.
 */
internal class TraceInventory(
    private val traceDao: TraceDao,
    private val lotDao: MilkInventoryDao,
    private val supplyDao: HouseholdSupplyDao,
    private val babyDao: BabyDao,
    private val bagExpiredMessage: () -> String,
) {
    /**
     * Moves a live trace into the trash: its stock is rolled back first, and the same stamp
     * becomes both trashedAt and updatedAt.
     */
    suspend fun trash(id: UUID, baseUpdatedAt: Long, ownerUserId: String, now: Long) {
        val old = requireFreshLocalTrace(traceDao.getById(id), baseUpdatedAt)
        if (old.trashedAt != null) error("记录已在回收站")
        rollbackInventory(old, ownerUserId, now)
        val stamp = nextLocalChangeTime(old.updatedAt, now)
        TracePurge.requireLegalLocal(deleted = false, trashedAt = stamp)
        traceDao.update(
            old.copy(
                trashedAt = stamp,
                deleted = false,
                dirty = true,
                updatedAt = stamp,
            )
        )
    }

    /**
     * Unlike trash and tombstone, this checks freshness itself: a mismatched updatedAt throws
     * TraceStaleException carrying the current row, so the caller can show it.
     */
    suspend fun restore(id: UUID, baseUpdatedAt: Long, ownerUserId: String, now: Long) {
        val old = traceDao.getById(id) ?: error("记录不存在或已被删除")
        if (old.deleted || old.trashedAt == null || old.trashedAt <= 0L) error("记录不在回收站")
        if (old.updatedAt != baseUpdatedAt) throw TraceStaleException("该记录已被更新，请确认最新内容后再修改", old)
        // The stored data is decoded so that exactly the deductions the record had before trashing
        // are applied again; an expired bottle lot makes this throw LotExpiredException and the
        // trace stays trashed.
        val data = RecordDataCodec.decode(old.type, old.recordData)
        reapplyInventory(old, data, ownerUserId, now)
        val stamp = nextLocalChangeTime(old.updatedAt, now)
        TracePurge.requireLegalLocal(deleted = false, trashedAt = null)
        traceDao.update(
            old.copy(
                trashedAt = null,
                deleted = false,
                dirty = true,
                updatedAt = stamp,
            )
        )
    }

    /**
     * A tombstone keeps the row but marks it deleted through softDelete; trashed records must be
     * restored first, and no purge check is made here.
     */
    suspend fun tombstone(id: UUID, baseUpdatedAt: Long, ownerUserId: String, now: Long) {
        val old = requireFreshLocalTrace(traceDao.getById(id), baseUpdatedAt)
        if (old.trashedAt != null) error("记录在回收站，先恢复再改")
        rollbackInventory(old, ownerUserId, now)
        val stamp = nextLocalChangeTime(old.updatedAt, now)
        traceDao.softDelete(id, deleted = true, dirty = true, updatedAt = stamp)
    }

    // Undoes the previous version's stock changes, then applies those of the new data.
    suspend fun applySaveInventory(
        old: TraceEntity?,
        data: RecordData,
        baby: BabyEntity,
        now: Long,
        pumpLocation: String = "fridge",
    ): RecordData {
        // Reversals run before deductions, so an edit that keeps the same lot nets out: an old 120
        // ml bottle gets 120 ml back on the lot, then the new 150 ml is taken. For a new record
        // old is null and both reverse helpers return at once.
        reverseLotIfNeeded(old, now)
        reverseSupplyIfNeeded(old, baby.ownerUserId, now)
        deductLotIfNeeded(baby.id, data, now)
        deductSupplyIfNeeded(baby.ownerUserId, data, now)
        // The pump lot is handled last and may rewrite lotId, so callers must save the returned
        // data rather than the data they passed in.
        return applyPumpLot(old, data, baby, now, pumpLocation)
    }

    /**
     * Stock side of a save inside the caller's transaction: the stored row with this id (null for
     * a new record) is undone and the new payload applied, for the baby's household.
     */
    suspend fun applyWrite(live: TraceEntity, data: RecordData, pumpLocation: String) {
        val baby = babyDao.getByIdRaw(live.babyId) ?: error("记录所属宝宝不存在或不属于当前用户")
        applySaveInventory(traceDao.getById(live.id), data, baby, System.currentTimeMillis(), pumpLocation)
    }

    /** Marks the lot that a failed save found expired as expired. */
    suspend fun discardExpiredLot(e: LotExpiredException) {
        expireLotIfNeeded(e.lotId, System.currentTimeMillis())
    }

    /**
     * Deleted lots are skipped, and nothing is written unless MilkExpiry.shouldExpire says the lot
     * is due.
     */
    suspend fun expireLotIfNeeded(lotId: UUID, now: Long) {
        val lot = lotDao.getById(lotId) ?: error("库存袋不存在")
        if (lot.deleted) return
        if (!MilkExpiry.shouldExpire(lot, now)) return
        lotDao.update(
            lot.copy(
                status = "expired",
                dirty = true,
                updatedAt = nextLocalChangeTime(lot.updatedAt, now),
            )
        )
    }

    /**
     * Looks only at the error itself and its direct cause; an expiry wrapped two levels deep
     * yields null.
     */
    fun takeLotExpired(error: Throwable): LotExpiredException? =
        error as? LotExpiredException ?: error.cause as? LotExpiredException

    /**
     * Reverses the bottle lot deduction, the supply deduction and the pump inbound lot, in that
     * order; each step returns early when the record has no such reference.
     */
    private suspend fun rollbackInventory(old: TraceEntity, ownerUserId: String, now: Long) {
        reverseLotIfNeeded(old, now)
        reverseSupplyIfNeeded(old, ownerUserId, now)
        withdrawPumpIfNeeded(old, now)
    }

    private suspend fun reapplyInventory(old: TraceEntity, data: RecordData, ownerUserId: String, now: Long) {
        deductLotIfNeeded(old.babyId, data, now)
        deductSupplyIfNeeded(ownerUserId, data, now)
        restorePumpIfNeeded(old, now)
    }

    /**
     * bottleLotRef already returns null for a null trace; the second check only gives a non-null
     * TraceEntity for its babyId.
     */
    private suspend fun reverseLotIfNeeded(old: TraceEntity?, now: Long) {
        val ref = bottleLotRef(old) ?: return
        val trace = old ?: return
        val lot = lotDao.getById(ref.first) ?: error("库存袋不存在")
        lotDao.update(MilkLotDeduct.reverse(lot, ref.second, trace.babyId, now))
    }

    private suspend fun withdrawPumpIfNeeded(old: TraceEntity?, now: Long) {
        val pump = pumpRecordOf(old) ?: return
        val lotId = pump.lotId ?: return
        val trace = old ?: return
        withdrawPumpLot(lotId, trace.babyId, now)
    }

    /**
     * The lot must exist, not be deleted, and belong to the given baby before
     * PumpInventoryLogic.withdrawLot is applied.
     */
    private suspend fun withdrawPumpLot(rawId: String, babyId: UUID, now: Long) {
        val lot = lotDao.getById(MilkLotDeduct.parseLotId(rawId)) ?: error("库存袋不存在")
        if (lot.deleted) error("库存袋不存在")
        if (lot.babyId != babyId) error("库存袋不属于当前宝宝")
        lotDao.update(PumpInventoryLogic.withdrawLot(lot, now))
    }

    /**
     * Brings back a pump lot that rollbackInventory withdrew, after checking that it belongs to
     * the trace's baby.
     */
    private suspend fun restorePumpIfNeeded(old: TraceEntity, now: Long) {
        val pump = pumpRecordOf(old) ?: return
        val lotId = pump.lotId ?: return
        val lot = lotDao.getById(MilkLotDeduct.parseLotId(lotId)) ?: error("库存袋不存在")
        if (lot.babyId != old.babyId) error("库存袋不属于当前宝宝")
        lotDao.update(PumpInventoryLogic.restoreWithdrawnLot(lot, now))
    }

    // Keeps the lot created by a pump record in step with the record: reuse, update or create it.
    private suspend fun applyPumpLot(
        old: TraceEntity?,
        data: RecordData,
        baby: BabyEntity,
        now: Long,
        pumpLocation: String = "fridge",
    ): RecordData {
        // Other record types pass through unchanged; pump payload amounts are validated before any
        // lot is touched.
        if (data !is PumpRecordData) return data
        PumpInventoryLogic.requirePayload(data.leftMl, data.rightMl, data.totalMl)
        val prevLotId = pumpRecordOf(old)?.lotId
        val rawLotId = data.lotId
        // Clearing lotId on an edit withdraws the lot the previous version created.
        if (rawLotId == null) {
            prevLotId?.let { withdrawPumpLot(it, baby.id, now) }
            return data
        }
        val lotId = MilkLotDeduct.parseLotId(rawLotId)
        val existing = lotDao.getById(lotId)
        // A live lot with this id is reused: if totalMl and time are unchanged it is not
        // rewritten, otherwise it is recomputed with the baby's fridgeTtlDays. Either way lotId is
        // returned as the parsed UUID's string.
        if (existing != null && !existing.deleted) {
            if (existing.babyId != baby.id) error("库存袋不属于当前宝宝")
            if (PumpInventoryLogic.inboundFieldsUnchanged(existing, data.totalMl, data.time)) {
                return data.copy(lotId = existing.id.toString())
            }
            lotDao.update(
                PumpInventoryLogic.updatedLot(
                    lot = existing,
                    amountMl = data.totalMl,
                    storedAt = data.time,
                    now = now,
                    fridgeTtlDays = baby.fridgeTtlDays,
                )
            )
            return data.copy(lotId = existing.id.toString())
        }
        // A deleted lot's id cannot be revived by a new insert.
        if (existing != null && existing.deleted) error("库存袋不存在")
        // Switching to a fresh id withdraws the previous lot before the new one is inserted at
        // pumpLocation.
        if (prevLotId != null && prevLotId != rawLotId) withdrawPumpLot(prevLotId, baby.id, now)
        lotDao.insert(
            PumpInventoryLogic.newLot(
                id = lotId,
                babyId = baby.id,
                amountMl = data.totalMl,
                storedAt = data.time,
                now = now,
                fridgeTtlDays = baby.fridgeTtlDays,
                location = pumpLocation,
            )
        )
        return data.copy(lotId = lotId.toString())
    }

    /**
     * Returns the decoded pump data only for traces of type "pump"; the cast fails with
     * ClassCastException if the codec returns another type.
     */
    private fun pumpRecordOf(trace: TraceEntity?): PumpRecordData? {
        if (trace == null || trace.type != "pump") return null
        return RecordDataCodec.decode(trace.type, trace.recordData) as PumpRecordData
    }

    /**
     * Only bottle records with a lotId deduct; expiry is checked before any change, so an expired
     * lot throws with its id and stays untouched.
     */
    private suspend fun deductLotIfNeeded(babyId: UUID, data: RecordData, now: Long) {
        if (data !is BottleRecordData) return
        val lotId = data.lotId ?: return
        val id = MilkLotDeduct.parseLotId(lotId)
        val lot = lotDao.getById(id) ?: error("库存袋不存在")
        if (lot.deleted) error("库存袋不存在")
        if (MilkExpiry.shouldExpire(lot, now)) throw LotExpiredException(id, bagExpiredMessage())
        lotDao.update(MilkLotDeduct.deduct(lot, data.effectivePreparedMl(), babyId, now))
    }

    /**
     * Reads the old record's item and amount the same way deduction did, so the same quantity is
     * given back.
     */
    private suspend fun reverseSupplyIfNeeded(old: TraceEntity?, ownerUserId: String, now: Long) {
        val ref = supplyRef(old) ?: return
        val item = supplyDao.getById(ref.first) ?: error("库存品类不存在")
        supplyDao.insert(SupplyDeduct.reverse(item, ref.second, ownerUserId, now))
    }

    private suspend fun deductSupplyIfNeeded(ownerUserId: String, data: RecordData, now: Long) {
        // Each record type names the usedIn category its item must carry: a diaper record pointing
        // at a "bottle_formula" item is rejected further down.
        val ref = when (data) {
            is BottleRecordData -> {
                val itemId = data.supplyItemId ?: return
                // Bottle records must state grams explicitly, while diaper counts may come from
                // SupplyDeduct.diaperDeductQty.
                val qty = data.supplyDeductQty ?: error("瓶喂扣减克数缺失")
                Triple(itemId, qty, "bottle_formula")
            }
            is DiaperRecordData -> {
                val itemId = data.supplyItemId ?: return
                val qty = SupplyDeduct.diaperDeductQty(data.supplyItemId, data.supplyDeductQty)
                    ?: error("尿布扣减片数缺失")
                Triple(itemId, qty, "diaper")
            }
            else -> return
        }
        val (itemId, qty, usedIn) = ref
        val id = SupplyDeduct.parseItemId(itemId)
        val item = supplyDao.getById(id) ?: error("库存品类不存在")
        if (item.deleted) error("库存品类不存在")
        if (item.usedIn != usedIn) error("库存品类不适用于当前记录")
        supplyDao.insert(SupplyDeduct.deduct(item, qty, ownerUserId, now))
    }

    /**
     * Mirrors deductSupplyIfNeeded for the stored record, but does not check deleted or usedIn, so
     * stock taken earlier can still be returned.
     */
    private fun supplyRef(trace: TraceEntity?): Pair<UUID, Double>? = when (trace?.type) {
        "bottle" -> {
            val data = RecordDataCodec.decode(trace.type, trace.recordData) as BottleRecordData
            val itemId = data.supplyItemId ?: return null
            val qty = data.supplyDeductQty ?: error("瓶喂扣减克数缺失")
            SupplyDeduct.parseItemId(itemId) to qty
        }
        "diaper" -> {
            val data = RecordDataCodec.decode(trace.type, trace.recordData) as DiaperRecordData
            val itemId = data.supplyItemId ?: return null
            val qty = SupplyDeduct.diaperDeductQty(data.supplyItemId, data.supplyDeductQty)
                ?: error("尿布扣减片数缺失")
            SupplyDeduct.parseItemId(itemId) to qty
        }
        else -> null
    }

    /**
     * Pairs the lot id with effectivePreparedMl recomputed from the stored data, the same amount
     * deductLotIfNeeded took.
     */
    private fun bottleLotRef(trace: TraceEntity?): Pair<UUID, Int>? {
        if (trace == null || trace.type != "bottle") return null
        val data = RecordDataCodec.decode(trace.type, trace.recordData) as BottleRecordData
        val lotId = data.lotId ?: return null
        return MilkLotDeduct.parseLotId(lotId) to data.effectivePreparedMl()
    }
}
