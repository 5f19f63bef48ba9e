/*
 * Sits between the record screens and the Room database for one baby's records. Reads first
 * confirm the baby belongs to the current user through BabyRepository. They then either stream DAO
 * rows, filtered to types RecordDataCodec supports, or decode the newest payload into a typed
 * snapshot. Writes validate the payload and normalize its inventory link, then commit inside
 * db.withTransaction, where TraceInventory applies stock changes and TraceRules stores the row
 * against the caller's updatedAt baseline. Only after a commit does each write request a sync and
 * tell ReminderScheduler which baby and type changed; an expired milk bag in save is discarded in
 * a second transaction and then raised as a localized error.
 */
package com.cyvador.bubbook.data.traces

import android.content.Context
import android.net.Uri
import androidx.room.withTransaction
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.LocalMedia
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.babies.BabyRelation
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.custom.requireCustomRecord
import com.cyvador.bubbook.data.datastore.forAppLanguage
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.diagnostics.Breadcrumbs
import com.cyvador.bubbook.data.import_.PiyoDraft
import com.cyvador.bubbook.data.import_.PiyoLog
import com.cyvador.bubbook.data.inventory.SupplyDeduct
import com.cyvador.bubbook.data.nextLocalChangeTime
import com.cyvador.bubbook.data.reminders.ReminderScheduler
import com.cyvador.bubbook.data.sync.SyncEngine
import com.cyvador.bubbook.ui.home.DecodedTraceCache
import com.cyvador.bubbook.ui.home.HomeTraceSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import java.io.File
import java.util.UUID

// 记录读写仓储：读视图、事务内写入与库存扣减关联校验。
class TraceRepository(context: Context) {
    /**
     * Keeping the application context rather than the caller's lets the database, sync engine and
     * string lookups outlive any screen that built the repository.
     */
    internal val appContext = context.applicationContext
    /**
     * Every DAO below comes from this one database, so a single db.withTransaction block covers
     * trace, lot and supply writes together.
     */
    internal val db = BabyDatabase.getDatabase(appContext)
    internal val dao = db.traceDao()
    private val lotDao = db.milkInventoryDao()
    private val supplyDao = db.householdSupplyDao()
    internal val babyRepo = BabyRepository(appContext)
    private val syncEngine = SyncEngine.get(appContext)

    // 库存扣减逻辑委托 TraceInventory；母乳袋过期时的提示文案按应用语言取。
    internal val inventory = TraceInventory(dao, lotDao, supplyDao, db.babyDao(),
        bagExpiredMessage = { forAppLanguage(appContext).getString(R.string.record_bag_expired) })

    /** 某宝宝的记录列表流。 */
    fun observeTraces(babyId: UUID): Flow<List<TraceEntity>> =
        dao.observeByBaby(babyId).map { traces -> traces.filter { RecordDataCodec.supportsExternalType(it.type) } }

    /** Home timeline: the baby's records decoded, through one cache for each collector. */
    internal fun babyTimelineSnapshotFlow(babyId: UUID): Flow<HomeTraceSnapshot> = flow {
        val cache = DecodedTraceCache()
        emitAll(observeTraces(babyId).map { traces -> HomeTraceSnapshot(babyId, cache.decode(traces)) })
    }

    /** 某本日记里编辑时区下对应自然日的记录；没有则 null。 */
    suspend fun findDiary(babyId: UUID, day: String): TraceEntity? {
        // The day string is validated before any query runs, and the baby lookup then rejects
        // babies the current user cannot see.
        DiaryRules.requireDay(day)
        babyRepo.getBabyById(babyId) ?: error("记录所属宝宝不存在或不属于当前用户")
        // byDay groups the baby's diaries by day key; a missing key gives null, otherwise the
        // first entry of that day's list is returned.
        return DiaryRules.byDay(babyId, dao.getDiaries(babyId))[day]?.first()
    }

    /** 回收站中的记录。 */
    fun observeTrash(babyId: UUID): Flow<List<TraceEntity>> =
        dao.observeTrash(babyId).map { traces -> traces.filter { RecordDataCodec.supportsExternalType(it.type) } }

    /** 通用单类型 Flow，页面自行解码。 */
    fun observeByType(babyId: UUID, type: String): Flow<List<TraceEntity>> =
        dao.observeByBabyAndType(babyId, type)

    /** 辅食页专用：每餐的原始载荷与时刻。 */
    fun observeFoodMeals(babyId: UUID): Flow<List<Pair<String, Long>>> =
        dao.observeByBabyAndType(babyId, "food").map { traces -> traces.map { it.recordData to it.time } }

    /** 回收站详情专用：只返回处于回收站中的记录。 */
    suspend fun getTrashed(id: UUID): TraceEntity {
        val e = dao.getById(id) ?: error("记录不存在或已被删除")
        // A row counts as trashed only when trashedAt is set and deleted is false, so a
        // hard-deleted row is refused even if it still has a trash timestamp.
        if (e.deleted || e.trashedAt == null) error("记录不在回收站")
        return e
    }

    /**
     * Returns null for a row that is missing, deleted, in the trash, owned through an unreachable
     * baby or of an unsupported type; softDelete and trash rely on this to refuse rows that are
     * not live.
     */
    suspend fun getTrace(id: UUID): TraceEntity? {
        val e = dao.getById(id) ?: return null
        if (e.deleted || e.trashedAt != null) return null  // 已删除或在回收站中的记录不可见
        babyRepo.getBabyById(e.babyId) ?: return null      // 宝宝须存在且属于当前用户
        return if (RecordDataCodec.supportsExternalType(e.type)) e else null
    }

    /**
     * 写入单个记录（新增或更新）。目标宝宝须存在且属于当前用户；相册照片先收养为本地文件。
     * 若事务中母乳袋已过期，则在另一事务中处理过期母乳袋并报错。
     * @param baseUpdatedAt 乐观并发基线
     */
    suspend fun save(trace: TraceEntity, data: RecordData, isNew: Boolean,
                     baseUpdatedAt: Long = 0, pumpLocation: String = "fridge"): TraceEntity {
        // Validation runs in a fixed order before any I/O: declared type, baby ownership, custom
        // pairing, medicine dose, then diary consistency.
        check(trace.type in TraceTypes.declared) { "未知记录类型：${trace.type}" }
        babyRepo.getBabyById(trace.babyId) ?: error("记录所属宝宝不存在或不属于当前用户")
        // 自定义载荷与 custom 类型必须成对出现。
        val customData = data as? CustomRecordData
        if (customData != null) {
            check(trace.type == "custom") { "自定义载荷的 type 必须是 custom" }
            requireCustomRecord(trace.time, customData)
        } else {
            check(trace.type != "custom") { "custom 记录缺少自定义载荷" }
        }
        if (data is MedicineRecordData) data.requireDoseForSave()
        val diary = (data as? DiaryRecordData)?.normalized()
        // The payload is a diary exactly when the type is "diary"; for example type "diary" with a
        // BottleRecordData gives diary == null, and the check fails.
        check((trace.type == "diary") == (diary != null)) { "日记类型与载荷不一致" }
        if (diary != null) {
            // A diary must keep the time its normalized payload carries and may not carry a photo.
            check(trace.time == diary.time && trace.photoPath.isEmpty()) { "日记时刻或照片无效" }
        }
        // The photo is copied before the transaction opens, so the row written below always stores
        // the app-local path rather than the picker's URI.
        val persistedPhotoPath = persistPhotoIfNeeded(trace.photoPath, trace.id)
        // The owner id is read once, outside the transaction, and is used only for the household
        // checks in normalizeInventoryLink.
        val ownerUserId = babyRepo.requireCurrentUserId()
        val saved = try {
            db.withTransaction {
                // An update needs a row that still exists and is not hard-deleted; a new record
                // skips this lookup.
                if (!isNew) {
                    val existing = dao.getById(trace.id)
                    check(existing != null && !existing.deleted) { "记录不存在或已被删除" }
                }
                // The inventory link is normalized inside the transaction, so the category reads
                // here and the deductions in applyWrite see the same database state.
                val linked = normalizeInventoryLink(data, ownerUserId)
                val live = trace.copy(
                    recordData = RecordDataCodec.encode(diary ?: linked),
                    photoPath = persistedPhotoPath,
                )
                // Stock changes come before the row write, and both share the transaction, so a
                // failure in either rolls back the other.
                inventory.applyWrite(live, linked, pumpLocation)
                TraceRules.writeByState(db, live, isNew, baseUpdatedAt)
            }
        } catch (e: Exception) {
            // Only the expired-lot failure is handled here; takeLotExpired returns null for any
            // other exception, which is then rethrown unchanged.
            val lotExpired = inventory.takeLotExpired(e) ?: throw e
            // The first transaction has already rolled back, so the expired lot is discarded in a
            // fresh one that commits even though the save itself fails.
            db.withTransaction { inventory.discardExpiredLot(lotExpired) }
            syncEngine.requestSync()
            // Even after the cleanup the caller always gets an error, and the record is not saved.
            error(forAppLanguage(appContext).getString(R.string.record_bag_expired))
        }
        // Sync and reminder updates run only after a successful commit, using the saved row's baby
        // and type.
        syncEngine.requestSync()
        ReminderScheduler.get(appContext).onTraceChanged(saved.babyId, saved.type)
        // 面包屑：只记录类型（无 id/值）。
        Breadcrumbs.record("trace_save", mapOf("type" to saved.type))
        return saved
    }

    /**
     * 批量导入 PiyoLog 解析草稿：按 dedupKey 跳过本宝宝已有的记录，其余组装为新记录在一个事务内写入。
     * 归属取当前用户在该宝宝下的成员关系。
     */
    suspend fun importPiyo(babyId: UUID, records: List<PiyoDraft>): PiyoImportResult {
        babyRepo.getBabyById(babyId) ?: error("记录所属宝宝不存在或不属于当前用户")
        val author = babyRepo.requireCurrentUserId()
        // Importing needs an actual membership row for this user and baby, which is stricter than
        // the baby merely being visible.
        val membership = db.babyMemberDao().getMembership(babyId, author)
            ?: error("不是该宝宝的成员")
        val stamp = try {
            // BabyRelation.stamp may throw IllegalStateException for the relation; the message
            // resource chosen for it is shown in the app language instead.
            BabyRelation.stamp(author, membership.relation)
        } catch (e: IllegalStateException) {
            error(forAppLanguage(appContext).getString(BabyRelation.messageRes(e)))
        }
        // stamp.first becomes attributedTo on every imported row and stamp.second becomes its
        // attributionNote.
        val attributionNote = stamp.second
        // 去重：仅与本宝宝存量比对。
        val existingKeys = dao.getByBabyIds(listOf(babyId)).mapNotNull { PiyoLog.keyOf(it) }
        val newIndexes = PiyoLog.newIndexes(records.map { it.dedupKey }, existingKeys)
        // With nothing new, every draft counts as skipped; for example five drafts that are all
        // present give imported 0 and skipped 5.
        if (newIndexes.isEmpty()) return PiyoImportResult(imported = 0, alreadyThere = records.size)

        val now = System.currentTimeMillis()
        var lastUpdatedAt = 0L
        // Each new draft gets a fresh id, no photo, a shared createdAt and is marked dirty so it
        // is picked up by sync.
        val entities = newIndexes.map { idx ->
            val d = records[idx]
            TraceEntity(
                id = UUID.randomUUID(),
                babyId = babyId,
                type = d.type,
                time = d.time,
                recordData = RecordDataCodec.encode(d.data),
                note = d.note,
                photoPath = "",
                createdAt = now,
                // 批次内 updatedAt 保持单调递增。
                updatedAt = nextLocalChangeTime(lastUpdatedAt, now).also { lastUpdatedAt = it },
                dirty = true,
                recordedByUserId = stamp.first,
                recordedByLabel = attributionNote
            )
        }
        // All imported rows are written in one transaction, so the import lands completely or not
        // at all.
        db.withTransaction {
            for (e in entities) TraceRules.writeByState(db, e, true, 0)
        }
        syncEngine.requestSync()
        val scheduler = ReminderScheduler.get(appContext)
        // Reminders are notified once per distinct type; three bottle drafts and two diaper drafts
        // give two calls.
        for (type in entities.map { it.type }.distinct()) scheduler.onTraceChanged(babyId, type)
        return PiyoImportResult(imported = entities.size, alreadyThere = records.size - entities.size)
    }

    /** 软删记录。 */
    suspend fun softDelete(id: UUID, baseUpdatedAt: Long) {
        // The row is read before deletion so its baby and type are still known for the reminder
        // update afterwards.
        val e = getTrace(id) ?: error("记录不存在或已被删除")
        db.withTransaction {
            TraceRules.deleteTrace(db, id, baseUpdatedAt)
        }
        syncEngine.requestSync()
        ReminderScheduler.get(appContext).onTraceChanged(e.babyId, e.type)
    }

    /** 移入回收站。 */
    suspend fun trash(id: UUID, baseUpdatedAt: Long) {
        // Like softDelete, only a live record passes getTrace, so a row already in the trash
        // cannot be trashed again here.
        val e = getTrace(id) ?: error("记录不存在或已被删除")
        db.withTransaction {
            TraceRules.trashTrace(db, id, baseUpdatedAt)
        }
        syncEngine.requestSync()
        ReminderScheduler.get(appContext).onTraceChanged(e.babyId, e.type)
        Breadcrumbs.record("trace_trash", mapOf("type" to e.type, "id" to id.toString()))
    }

    suspend fun restore(id: UUID, baseUpdatedAt: Long) {
        val e = dao.getById(id) ?: error("记录不存在或已被删除")
        // 回收站中的记录对 getTrace 不可见，因此直接按 id 读取并只承认回收站态。
        if (e.deleted || e.trashedAt == null) error("记录不在回收站")
        // Ownership is checked only after the trash state is confirmed, since getTrace cannot be
        // used for trashed rows.
        babyRepo.getBabyById(e.babyId) ?: error("记录所属宝宝不存在或不属于当前用户")
        db.withTransaction {
            TraceRules.restoreTrace(db, id, baseUpdatedAt)
        }
        syncEngine.requestSync()
        ReminderScheduler.get(appContext).onTraceChanged(e.babyId, e.type)
        Breadcrumbs.record("trace_restore", mapOf("type" to e.type, "id" to id.toString()))
    }

    /** 立即永久清除一条记录。 */
    suspend fun purgeNow(id: UUID, baseUpdatedAt: Long) {
        // The purge and its baseline are handed entirely to SyncEngine.
        syncEngine.purgeTraceNow(id, baseUpdatedAt)
    }

    /**
     * 奶瓶/尿布的库存关联校验：母乳袋与耗材互斥，奶粉按品类算出克数写进载荷，
     * 其余瓶喂类型不得扣库存；所选品类须存在、适用于当前记录且属于当前家庭。
     */
    internal suspend fun normalizeInventoryLink(data: RecordData, ownerUserId: String): RecordData = when {
        // Branch order matters: a bottle carrying both a lot and a supply item is refused before
        // its bottle type is looked at.
        data is BottleRecordData && data.lotId != null && data.supplyItemId != null ->
            error("母乳袋与耗材不能同时扣减")
        // A 母乳袋 bottle keeps only its lotId; supply and formula fields are cleared.
        data is BottleRecordData && data.bottleType == "母乳袋" -> {
            check(data.supplyItemId == null) { "母乳袋不能扣耗材" }
            data.copy(
                supplyItemId = null,
                supplyDeductQty = null,
                formulaDeducted = false,
            )
        }
        data is BottleRecordData && data.bottleType == "奶粉" -> {
            if (data.lotId != null) error("奶粉不能扣母乳袋")
            // A 奶粉 bottle without a supply item returns straight from the function with all links
            // cleared, so the also block below does not run.
            val supplyId = data.supplyItemId
                ?: return data.copy(
                    lotId = null,
                    supplyItemId = null,
                    supplyDeductQty = null,
                    formulaDeducted = false,
                )
            // The category must exist, must not be deleted and must be meant for bottle_formula
            // before grams are derived from it and the effective prepared millilitres.
            val category = supplyDao.getById(SupplyDeduct.parseItemId(supplyId)) ?: error("库存品类不存在")
            check(!category.deleted) { "库存品类不存在" }
            check(category.usedIn == "bottle_formula") { "库存品类不适用于当前记录" }
            val grams = SupplyDeduct.formulaGrams(category, data.effectivePreparedMl())
            // The link keeps the supply id and the computed grams, and formulaDeducted is reset to
            // false.
            data.copy(lotId = null, supplyItemId = supplyId, supplyDeductQty = grams, formulaDeducted = false)
        }
        data is BottleRecordData -> {
            // Any other bottle type may not carry a lot or supply link at all.
            check(data.lotId == null && data.supplyItemId == null) { "该瓶喂类型不能扣库存" }
            data.copy(lotId = null, supplyItemId = null, supplyDeductQty = null, formulaDeducted = false)
        }
        // A diaper without a supply item drops any leftover deduction quantity.
        data is DiaperRecordData && data.supplyItemId == null ->
            data.copy(supplyItemId = null, supplyDeductQty = null)
        data is DiaperRecordData ->
            data.copy(
                supplyItemId = data.supplyItemId,
                supplyDeductQty = SupplyDeduct.diaperDeductQty(data.supplyItemId, data.supplyDeductQty)
                    ?: error("尿布扣减片数缺失"),
            )
        else -> data
    }.also { normalized ->
        // 品类归属校验：只能扣当前家庭的库存。
        if (normalized is BottleRecordData && normalized.supplyItemId != null) {
            val item = supplyDao.getById(SupplyDeduct.parseItemId(normalized.supplyItemId))
                ?: error("库存品类不存在")
            check(item.ownerUserId == ownerUserId) { "库存品类不属于当前家庭" }
        }
        // Diaper categories get their full check here: present, not deleted, meant for diapers and
        // owned by this household.
        if (normalized is DiaperRecordData && normalized.supplyItemId != null) {
            val item = supplyDao.getById(SupplyDeduct.parseItemId(normalized.supplyItemId))
                ?: error("库存品类不存在")
            check(!item.deleted) { "库存品类不存在" }
            check(item.usedIn == "diaper") { "库存品类不适用于当前记录" }
            check(item.ownerUserId == ownerUserId) { "库存品类不属于当前家庭" }
        }
    }

    /** 查询某宝宝最近一次亲喂记录的强类型快照。 */
    suspend fun latestBreast(babyId: UUID): BreastRecordData? {
        babyRepo.getBabyById(babyId) ?: error("宝宝不存在或不属于当前用户")
        val e = dao.getLatestByBabyAndType(babyId, "breast") ?: return null
        // The unchecked cast throws ClassCastException if the stored payload decodes to another
        // record type.
        return RecordDataCodec.decode(e.type, e.recordData) as BreastRecordData
    }

    /** 查询某宝宝最近一次奶瓶记录的强类型快照。 */
    suspend fun latestBottle(babyId: UUID): BottleRecordData? {
        babyRepo.getBabyById(babyId) ?: error("宝宝不存在或不属于当前用户")
        val e = dao.getLatestByBabyAndType(babyId, "bottle") ?: return null
        return RecordDataCodec.decode(e.type, e.recordData) as BottleRecordData
    }

    /**
     * 每个预设奶瓶类型最近一次的奶瓶记录；不在预设里的类型归到 null 键下。
     * 类型为空或毫升数不为正的历史记录被跳过并记日志。
     */
    suspend fun latestBottlesByCategory(
        babyId: UUID,
        presets: List<String>,
    ): Map<String?, BottleRecordData> {
        babyRepo.getBabyById(babyId) ?: error("宝宝不存在或不属于当前用户")
        // Rows arrive newest first, so for each key the first row that survives the filters is the
        // latest one.
        val external = dao.bottleHistoryNewestFirst(babyId)
        return external.asSequence()
            .mapNotNull { trace ->
                val d = RecordDataCodec.decodeExternal(trace) as? BottleRecordData ?: return@mapNotNull null
                // Only a non-blank bottle type with a positive amount counts; other rows are
                // logged with their id and skipped.
                if (d.bottleType.isNotBlank() && d.amountMl > 0) {
                    d
                } else {
                    AppLog.w(
                        "TraceRepository", "跳过异常奶瓶历史 ${trace.id}: " +
                            "type='${d.bottleType}', ml=${d.amountMl}"
                    )
                    null
                }
            }
            .map { (if (it.bottleType in presets) it.bottleType else null) to it }
            .distinctBy { it.first }
            .take(presets.size + 1)
            .toMap()
    }

    /** 查询某宝宝最近一次吸奶记录的强类型快照。 */
    suspend fun latestPump(babyId: UUID): PumpRecordData? {
        babyRepo.getBabyById(babyId) ?: error("宝宝不存在或不属于当前用户")
        val e = dao.getLatestByBabyAndType(babyId, "pump") ?: return null
        return RecordDataCodec.decode(e.type, e.recordData) as PumpRecordData
    }

    /** 查询某宝宝最近一次黄疸记录的强类型快照。 */
    suspend fun latestJaundice(babyId: UUID): JaundiceRecordData? {
        babyRepo.getBabyById(babyId) ?: error("宝宝不存在或不属于当前用户")
        val e = dao.getLatestByBabyAndType(babyId, "jaundice") ?: return null
        return RecordDataCodec.decode(e.type, e.recordData) as JaundiceRecordData
    }

    /** 某宝宝最近一次奶瓶记录。 */
    fun observeLatestBottle(babyId: UUID): Flow<BottleRecordData?> =
        dao.observeLatestByBabyAndType(babyId, "bottle")
            .map { e -> e?.let { RecordDataCodec.decodeExternal(it) as? BottleRecordData } }

    /**
     * These entity flows pass DAO results through unchanged, and decoding is left to the caller.
     */
    fun observeLatestBottleEntity(babyId: UUID): Flow<TraceEntity?> =
        dao.observeLatestByBabyAndType(babyId, "bottle")

    fun observeLatestBreastEntity(babyId: UUID): Flow<TraceEntity?> =
        dao.observeLatestByBabyAndType(babyId, "breast")

    fun observeLatestDiaperEntity(babyId: UUID): Flow<TraceEntity?> =
        dao.observeLatestByBabyAndType(babyId, "diaper")

    /**
     * The count flow uses the DAO's range query for one type and the given bounds.
     */
    fun observeCountInRange(babyId: UUID, type: String, dayStartMs: Long, dayEndMs: Long): Flow<Int> =
        dao.observeCountInRange(babyId, type, dayStartMs, dayEndMs)

    /** 某宝宝最近一次尿布记录的强类型快照。 */
    suspend fun latestDiaper(babyId: UUID): DiaperRecordData? {
        babyRepo.getBabyById(babyId) ?: error("宝宝不存在或不属于当前用户")
        val e = dao.getLatestByBabyAndType(babyId, "diaper") ?: return null
        return RecordDataCodec.decode(e.type, e.recordData) as DiaperRecordData
    }

    /** 最近一次用药记录；无则 null。 */
    suspend fun latestMedicine(babyId: UUID): MedicineRecordData? {
        babyRepo.getBabyById(babyId) ?: error("宝宝不存在或不属于当前用户")
        val e = dao.getLatestByBabyAndType(babyId, "medicine") ?: return null
        return RecordDataCodec.decode(e.type, e.recordData) as MedicineRecordData
    }

    /** 某宝宝最近一次辅食记录的强类型快照。 */
    suspend fun latestFood(babyId: UUID): FoodRecordData? {
        babyRepo.getBabyById(babyId) ?: error("宝宝不存在或不属于当前用户")
        val e = dao.getLatestByBabyAndType(babyId, "food") ?: return null
        return RecordDataCodec.decode(e.type, e.recordData) as FoodRecordData
    }

    /** 最近一次洗澡记录；无则 null。 */
    suspend fun latestBath(babyId: UUID): BathRecordData? {
        babyRepo.getBabyById(babyId) ?: error("宝宝不存在或不属于当前用户")
        val e = dao.getLatestByBabyAndType(babyId, "bath") ?: return null
        return RecordDataCodec.decode(e.type, e.recordData) as BathRecordData
    }

    /** 最近一次营养品记录；无则 null。 */
    suspend fun latestTonic(babyId: UUID): TonicRecordData? {
        babyRepo.getBabyById(babyId) ?: error("宝宝不存在或不属于当前用户")
        val e = dao.getLatestByBabyAndType(babyId, "tonic") ?: return null
        return RecordDataCodec.decode(e.type, e.recordData) as TonicRecordData
    }

    /** 某自定义类型最近一次记录；无则 null。 */
    suspend fun latestCustom(babyId: UUID, customTypeId: UUID): CustomRecordData? {
        babyRepo.getBabyById(babyId) ?: error("宝宝不存在或不属于当前用户")
        // The custom type id is matched as a string in the query, and the decoded payload must
        // carry the same id or the call fails.
        val cid = customTypeId.toString()
        val e = dao.getLatestCustom(babyId, "custom", cid) ?: return null
        val d = RecordDataCodec.decode(e.type, e.recordData) as CustomRecordData
        check(d.customTypeId == cid) { "自定义记录类型对不上" }
        return d
    }

    /**
     * The reified T lets the final cast be checked at runtime against the requested payload type.
     */
    private suspend inline fun <reified T : RecordData> latestOf(babyId: UUID, type: String): T? {
        babyRepo.getBabyById(babyId) ?: error("宝宝不存在或不属于当前用户")
        val e = dao.getLatestByBabyAndType(babyId, type) ?: return null
        return RecordDataCodec.decode(e.type, e.recordData) as T
    }

    /**
     * 某宝宝最近一次成长记录，排除 [excludeId]（编辑中的自身记录）；无则 null。
     */
    suspend fun latestGrowth(babyId: UUID, excludeId: UUID?): Pair<TraceEntity, GrowthRecordData>? {
        babyRepo.getBabyById(babyId) ?: error("宝宝不存在或不属于当前用户")
        // excludeId lets an edit screen find the previous growth record without getting back the
        // record it is editing.
        val e = dao.getLatestByBabyAndType(babyId, "growth", excludeId) ?: return null
        return e to RecordDataCodec.decode(e.type, e.recordData) as GrowthRecordData
    }

    /**
     * content/file 形式的照片复制进 trace-photos 目录并返回新路径；
     * 已在该目录下的文件和其他路径原样返回，空白路径返回空串。
     */
    private suspend fun persistPhotoIfNeeded(path: String, traceId: UUID): String {
        // Blank paths become an empty string, so the stored photo field is either empty or a real
        // path.
        if (path.isBlank()) return ""
        val f = File(path)
        // An existing absolute file already under trace-photos is kept as is, so saving the same
        // record again does not copy it a second time.
        if (f.isAbsolute && f.exists() && path.contains("/trace-photos/")) return path
        val uri = Uri.parse(path)
        // Only content and file URIs are copied; a path with any other scheme, such as http, is
        // returned unchanged.
        if (uri.scheme?.lowercase() !in setOf("content", "file")) return path
        // The copy is named after the trace id, so the same record always targets the same file
        // name, and the unreadable-photo message is passed in the app language.
        return LocalMedia.persistInto(
            appContext, uri, "trace-photos", "$traceId.jpg",
            forAppLanguage(appContext).getString(R.string.record_photo_unreadable),
        )
    }

}
