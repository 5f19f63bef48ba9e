/*
 * Manages one household's supply rows: reads, seeding of default rows, single-item edits, and
 * batch operations on unopened formula cans. Every write runs inside a Room transaction that first
 * checks the row's owner matches the owner of some baby from BabyRepository. Only after the
 * transaction commits does it request a sync and reschedule formula expiry reminders. Batch edits
 * and deletes carry each row's updatedAt from when it was read and fail if any row has changed
 * since. Each can of formula is its own row, created from a shared template.
 */
package com.cyvador.bubbook.data.inventory

import android.content.Context
import androidx.room.withTransaction
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.nextLocalChangeTime
import com.cyvador.bubbook.data.sync.SyncEngine
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * Household supply inventory. Mutations run in a Room transaction, bump `updatedAt`
 * through the local change clock, and then ask [SyncEngine] for a sync.
 */
class HouseholdSupplyRepository(context: Context) {
    private val appContext = context.applicationContext
    private val db = BabyDatabase.getDatabase(appContext)
    private val dao = db.householdSupplyDao()
    private val babyRepo = BabyRepository(appContext)
    private val syncEngine = SyncEngine.get(appContext)

    /**
     * A null or blank owner gives a flow that emits a single empty list and never queries the DAO.
     */
    fun observeByOwner(ownerUserId: String?): Flow<List<HouseholdSupplyItemEntity>> =
        if (ownerUserId.isNullOrBlank()) flowOf(emptyList()) else dao.observeByOwner(ownerUserId)

    /**
     * Throws before querying when no baby returned by BabyRepository has this owner.
     */
    suspend fun getByOwner(ownerUserId: String): List<HouseholdSupplyItemEntity> {
        requireVisibleOwner(ownerUserId)
        return dao.getByOwner(ownerUserId)
    }

    /**
     * Returns null for a missing or soft-deleted row. Throws if the row exists but belongs to an
     * owner with no visible baby.
     */
    suspend fun getById(id: UUID): HouseholdSupplyItemEntity? =
        dao.getById(id)?.takeIf { !it.deleted }?.also { requireVisibleOwner(it.ownerUserId) }

    /**
     * Inserts the default diaper and formula rows when the household has no supplies yet.
     * The IDs are derived from the owner, so rows that already exist are skipped.
     */
    suspend fun ensureSeeded(ownerUserId: String) {
        // The emptiness check and the inserts share one transaction, so the decision is made
        // against the same rows that are written.
        val changed = db.withTransaction {
            requireVisibleOwner(ownerUserId)
            if (dao.getByOwner(ownerUserId).isNotEmpty()) return@withTransaction false
            val now = System.currentTimeMillis()
            val rows = listOf(defaultDiaper(ownerUserId, now), defaultFormula(ownerUserId, now))
            // The default IDs are name-based per owner, so a second seeding attempt finds the same
            // IDs. A row with that ID is skipped even if it is soft-deleted, because dao.getById
            // is treated elsewhere as able to return deleted rows.
            val missing = rows.filter { dao.getById(it.id) == null }
            // Seeded rows are stored with updatedAt 0 instead of now. They also skip
            // validateWritable and normalizeSize, so the diaper row has no size.
            missing.forEach { dao.insert(it.copy(updatedAt = 0L)) }
            missing.isNotEmpty()
        }
        // Sync is requested only when at least one row was inserted, and only after the
        // transaction has committed.
        if (changed) syncEngine.requestSync()
    }

    suspend fun addItem(
        ownerUserId: String,
        name: String,
        usedIn: String,
        unit: String,
        remainingQty: Double,
        gramsPerScoop: Double?,
        mlPerScoop: Double?,
        note: String,
        size: String? = null,
        unopenedExpiry: String? = null,
        openedOn: String? = null,
        openShelfDays: Int? = null,
        now: Long = System.currentTimeMillis(),
    ): HouseholdSupplyItemEntity {
        val item = db.withTransaction {
            requireVisibleOwner(ownerUserId)
            val normalizedUsedIn = SupplyUsedIn.require(usedIn)
            // required is true here, so a diaper cannot be added without a non-blank size.
            // updateItem passes false instead.
            val normalizedSize = normalizeSize(normalizedUsedIn, size, required = true)
            val item = HouseholdSupplyItemEntity(
                id = UUID.randomUUID(),
                ownerUserId = ownerUserId,
                name = name.trim(),
                usedIn = normalizedUsedIn,
                unit = SupplyUnits.forWrite(normalizedUsedIn, unit),
                remainingQty = remainingQty,
                gramsPerScoop = gramsPerScoop,
                mlPerScoop = mlPerScoop,
                note = note.trim(),
                deleted = false,
                createdAt = now,
                updatedAt = now,
                dirty = true,
                size = normalizedSize,
                unopenedExpiry = unopenedExpiry,
                openedOn = openedOn,
                openShelfDays = openShelfDays,
            )
            // Runs after the row is built, so the trimmed name is what gets checked. For example,
            // a name of "  " trims to empty and fails.
            validateWritable(item)
            dao.insert(item)
            item
        }
        // These run only if withTransaction returned normally. If the block throws, nothing is
        // inserted, no sync is requested and nothing is rescheduled.
        syncEngine.requestSync()
        // Expiry reminders are rescheduled after every add, whatever the category.
        FormulaExpiryScheduler.get(appContext).reschedule()
        return item
    }

    suspend fun updateItem(
        itemId: UUID,
        baseUpdatedAt: Long,
        baseRemainingQty: Double,
        name: String,
        usedIn: String,
        unit: String,
        remainingQty: Double,
        gramsPerScoop: Double?,
        mlPerScoop: Double?,
        note: String,
        size: String? = null,
        inboundQty: Double = 0.0,
        unopenedExpiry: String? = null,
        openedOn: String? = null,
        openShelfDays: Int? = null,
        now: Long = System.currentTimeMillis(),
    ) {
        db.withTransaction {
            val current = requireItem(itemId)
            // The stored remainingQty comes from SupplyDeduct, which is given the current row, the
            // caller's snapshot (baseUpdatedAt, baseRemainingQty), the entered quantity and
            // inboundQty. The caller's remainingQty is never written directly.
            val newRemaining = SupplyDeduct.remainingAfterEdit(
                current, baseUpdatedAt, baseRemainingQty, remainingQty, inboundQty,
            )
            val normalizedUsedIn = SupplyUsedIn.require(usedIn)
            val normalizedSize = normalizeSize(normalizedUsedIn, size, required = false)
            val updated = current.copy(
                name = name.trim(),
                usedIn = normalizedUsedIn,
                unit = SupplyUnits.forWrite(normalizedUsedIn, unit),
                remainingQty = newRemaining,
                gramsPerScoop = gramsPerScoop,
                mlPerScoop = mlPerScoop,
                note = note.trim(),
                updatedAt = nextLocalChangeTime(current.updatedAt, now),
                dirty = true,
                size = normalizedSize,
                unopenedExpiry = unopenedExpiry,
                openedOn = openedOn,
                openShelfDays = openShelfDays,
            )
            validateWritable(updated)
            // The DAO's insert is used here to write the updated copy over the existing row with
            // the same id.
            dao.insert(updated)
        }
        syncEngine.requestSync()
        FormulaExpiryScheduler.get(appContext).reschedule()
    }

    /**
     * The row is kept and marked deleted, so it stays readable by id at the DAO level but is
     * hidden from getById and requireItem.
     */
    suspend fun softDelete(itemId: UUID, now: Long = System.currentTimeMillis()) {
        db.withTransaction {
            val current = requireItem(itemId)
            dao.softDelete(itemId, deleted = true, dirty = true, updatedAt = nextLocalChangeTime(current.updatedAt, now))
        }
        syncEngine.requestSync()
        FormulaExpiryScheduler.get(appContext).reschedule()
    }

    // ───── formula batch operations ─────

    suspend fun addFormulaCans(
        ownerUserId: String,
        count: Int,
        gramsPerCan: Int,
        name: String,
        size: String? = null,
        gramsPerScoop: Double = 4.3,
        mlPerScoop: Double = 30.0,
        unopenedExpiry: String? = null,
        note: String = "",
        openedOn: String? = null,
        openShelfDays: Int? = null,
        now: Long = System.currentTimeMillis(),
    ): List<HouseholdSupplyItemEntity> {
        // The result is discarded. The call runs before any write, so anything it throws stops the
        // operation before the transaction starts.
        FormulaCanLogic.gramsFromCans(count, gramsPerCan)
        // Starts from the default formula row only for its category, unit and defaults. Each can
        // gets a new random id in newCan, so the default formula id is never written here.
        val template = defaultFormula(ownerUserId, now).copy(
            name = name.trim(),
            remainingQty = gramsPerCan.toDouble(),
            gramsPerScoop = gramsPerScoop,
            mlPerScoop = mlPerScoop,
            note = note.trim(),
            size = size?.let { FormulaStages.forWrite(it) },
            unopenedExpiry = unopenedExpiry,
            openedOn = openedOn,
            openShelfDays = openShelfDays ?: if (openedOn != null) 30 else null,
        )
        // Validated once outside the transaction, because every can is a copy of this template
        // that differs only in id, quantity and timestamps.
        validateWritable(template)
        return writeFormula {
            requireVisibleOwner(ownerUserId)
            // Creates count independent rows, each holding the full gramsPerCan. For example,
            // count 3 and gramsPerCan 800 give three rows of 800.0, not one row of 2400.
            val createdItems = List(count) { newCan(template, gramsPerCan, now) }
            createdItems.forEach { dao.insert(it) }
            createdItems
        }
    }

    suspend fun openFormulaCan(itemId: UUID, openedOn: String = LocalDate.now().toString(),
        openShelfDays: Int = 30, now: Long = System.currentTimeMillis()) {
        writeFormula {
            // Only an active formula row with no openedOn passes, so opening the same can twice
            // fails the second time.
            val current = requireUnopenedFormula(itemId)
            requireVisibleOwner(current.ownerUserId)
            // Fails for a can whose remainingQty is zero or below.
            check(current.remainingQty > 0.0) { "没有余量的奶粉不能开封" }
            val updated = current.copy(
                updatedAt = nextLocalChangeTime(current.updatedAt, now),
                dirty = true,
                openedOn = openedOn,
                openShelfDays = openShelfDays,
            )
            validateWritable(updated)
            dao.insert(updated)
        }
    }

    suspend fun updateFormulaBatch(
        itemIds: List<UUID>,
        baseUpdatedAts: Map<UUID, Long>,
        name: String,
        size: String?,
        gramsPerScoop: Double,
        mlPerScoop: Double,
        unopenedExpiry: String?,
        note: String,
        restockCans: Int = 0,
        restockPerCanGrams: Int? = null,
        updateNote: Boolean = true,
        now: Long = System.currentTimeMillis(),
    ) {
        require(restockCans in 0..FormulaCanLogic.COUNT_RANGE.last) { "补货罐数须在 0–99 之间" }
        // Despite its name, restockCount holds the grams per restocked can. It is null when
        // restockCans is 0, so no restock rows are written.
        val restockCount = if (restockCans > 0) {
            requireNotNull(restockPerCanGrams) { "请填写每罐克数" }.also {
                FormulaCanLogic.gramsFromCans(restockCans, it)
            }
        } else null
        // Every id needs exactly one base timestamp and no extra keys are allowed. Duplicate ids
        // collapse in toSet here, but requireFormulaBatch rejects them.
        require(baseUpdatedAts.keys == itemIds.toSet()) { "每罐都须提供编辑前版本" }
        val normalizedSize = size?.let { FormulaStages.forWrite(it) }
        val trimmedNote = note.trim()
        writeFormula {
            val currentRows = requireFormulaBatch(itemIds)
            val updatedRows = currentRows.map { current ->
                check(current.updatedAt == baseUpdatedAts.getValue(current.id)) { "库存已更新，请重新打开后再保存" }
                current.copy(
                    name = name.trim(),
                    gramsPerScoop = gramsPerScoop,
                    mlPerScoop = mlPerScoop,
                    note = if (updateNote) trimmedNote else current.note,
                    updatedAt = nextLocalChangeTime(current.updatedAt, now),
                    dirty = true,
                    size = normalizedSize,
                    unopenedExpiry = unopenedExpiry,
                ).also(::validateWritable)
            }
            updatedRows.forEach { dao.insert(it) }
            restockCount?.let { grams ->
                val template = updatedRows.first().copy(note = trimmedNote)
                repeat(restockCans) { dao.insert(newCan(template, grams, now)) }
            }
        }
    }

    suspend fun softDeleteItems(
        itemIds: List<UUID>,
        baseUpdatedAts: Map<UUID, Long>,
        now: Long = System.currentTimeMillis(),
    ) {
        // Same version check as updateFormulaBatch: the key set of baseUpdatedAts must match the
        // ids exactly.
        require(baseUpdatedAts.keys == itemIds.toSet()) { "每罐都须提供删除前版本" }
        writeFormula {
            val currentRows = requireFormulaBatch(itemIds)
            // All rows are checked before any is deleted, so a single stale row leaves the whole
            // batch untouched.
            currentRows.forEach { check(it.updatedAt == baseUpdatedAts.getValue(it.id)) { "库存已更新，请重新确认后再删除" } }
            currentRows.forEach {
                dao.softDelete(it.id, deleted = true, dirty = true,
                    updatedAt = nextLocalChangeTime(it.updatedAt, now))
            }
        }
    }

    /**
     * Shared tail for formula writes. Sync and expiry rescheduling happen once per call, after
     * commit, and are skipped if the block throws.
     */
    private suspend fun <T> writeFormula(block: suspend () -> T): T {
        val result = db.withTransaction { block() }
        syncEngine.requestSync()
        FormulaExpiryScheduler.get(appContext).reschedule()
        return result
    }

    /**
     * Only id, remainingQty and the two timestamps differ from the template. Name, size, expiry
     * and opening fields are inherited.
     */
    private fun newCan(template: HouseholdSupplyItemEntity,
                       gramsPerCan: Int,
                       now: Long): HouseholdSupplyItemEntity =
        template.copy(id = UUID.randomUUID(),
            remainingQty = gramsPerCan.toDouble(), createdAt = now, updatedAt = now)

    private suspend fun requireUnopenedFormula(id: UUID): HouseholdSupplyItemEntity {
        val item = requireActiveItem(id)
        // Besides the category check, any row with openedOn set is rejected, so batch operations
        // only ever touch unopened cans.
        check(item.usedIn == "bottle_formula" && item.openedOn == null) { "只能操作未开封的奶粉" }
        return item
    }

    private suspend fun requireFormulaBatch(ids: List<UUID>): List<HouseholdSupplyItemEntity> {
        // Rejects an empty list or one with repeated ids.
        require(ids.isNotEmpty() && ids.toSet().size == ids.size) { "奶粉批次须包含不同的罐" }
        val items = ids.map { requireUnopenedFormula(it) }
        val owner = items.first().ownerUserId
        // All cans must share one owner, and that owner must be visible, so a batch cannot mix
        // households.
        check(items.all { it.ownerUserId == owner }) { "奶粉批次须属于同一家庭" }
        requireVisibleOwner(owner)
        return items
    }

    /**
     * Diapers treat a blank size as missing. Formula sizes pass through FormulaStages even when
     * blank. Any other category must have a null size, or the call throws.
     */
    private fun normalizeSize(usedIn: String, size: String?, required: Boolean): String? = when (usedIn) {
        "diaper" -> size?.takeIf(String::isNotBlank)?.let(SupplySizes::forWrite)
            ?: if (required) error("请选择尿布尺码") else null
        "bottle_formula" -> size?.let(FormulaStages::forWrite)
        else -> {
            check(size == null) { "其他品类不能填写尺码或段位" }
            null
        }
    }

    private fun validateWritable(item: HouseholdSupplyItemEntity) {
        check(item.name.isNotBlank()) { "请填写品类名称" }
        SupplyDeduct.requireValid(item)
    }

    private suspend fun requireItem(itemId: UUID): HouseholdSupplyItemEntity =
        requireActiveItem(itemId).also { requireVisibleOwner(it.ownerUserId) }

    /** Returns the row, failing when it is missing or soft-deleted. */
    private suspend fun requireActiveItem(itemId: UUID): HouseholdSupplyItemEntity {
        val item = dao.getById(itemId)
        if (item == null || item.deleted) error("库存品类不存在")
        return item
    }

    private suspend fun requireVisibleOwner(ownerUserId: String) {
        // An owner is visible when at least one baby returned by BabyRepository has it. With no
        // babies at all, every owner is rejected.
        if (babyRepo.getBabies().none { it.ownerUserId == ownerUserId }) {
            error("库存品类不属于当前家庭")
        }
    }

    companion object {
        /**
         * nameUUIDFromBytes gives the same UUID for the same owner every time, which lets
         * ensureSeeded detect rows it already created.
         */
        fun defaultDiaperId(ownerUserId: String): UUID =
            UUID.nameUUIDFromBytes("$ownerUserId:default:diaper".toByteArray(Charsets.UTF_8))

        fun defaultFormulaId(ownerUserId: String): UUID =
            UUID.nameUUIDFromBytes("$ownerUserId:default:bottle_formula".toByteArray(Charsets.UTF_8))

        fun defaultDiaper(ownerUserId: String, now: Long) = HouseholdSupplyItemEntity(
            id = defaultDiaperId(ownerUserId),
            ownerUserId = ownerUserId,
            name = "纸尿裤",
            usedIn = "diaper",
            unit = "piece",
            remainingQty = 0.0,
            gramsPerScoop = null, mlPerScoop = null, note = "", deleted = false,
            createdAt = now, updatedAt = now, dirty = true, size = null,
        )

        /**
         * Starts at 0.0 grams with the same scoop defaults that addFormulaCans uses when none are
         * given.
         */
        fun defaultFormula(ownerUserId: String, now: Long) = HouseholdSupplyItemEntity(
            id = defaultFormulaId(ownerUserId),
            ownerUserId = ownerUserId,
            name = "配方奶粉",
            usedIn = "bottle_formula",
            unit = "gram",
            remainingQty = 0.0,
            gramsPerScoop = 4.3,
            mlPerScoop = 30.0,
            note = "", deleted = false, createdAt = now, updatedAt = now, dirty = true, size = null,
        )
    }
}
