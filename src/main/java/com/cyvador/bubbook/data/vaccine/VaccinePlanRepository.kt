/*
 * Manages a baby's vaccine plan rows and keeps them in step with their "vaccine" trace records.
 * Every read first checks the parent baby through BabyRepository.getBabyById, and a null result
 * hides the row or raises an error. Every write runs inside a Room transaction and marks the
 * touched rows needsSync. SyncEngine.requestSync is called only after the transaction block
 * returns. Marking, editing and revoking a dose create, rewrite or soft-delete the linked trace in
 * the same transaction as the plan row, so the row's traceId and the trace always change together.
 */
package com.cyvador.bubbook.data.vaccine

import android.content.Context
import androidx.room.withTransaction
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.diagnostics.Breadcrumbs
import com.cyvador.bubbook.data.nextLocalChangeTime
import com.cyvador.bubbook.data.sync.SyncEngine
import com.cyvador.bubbook.data.traces.RecordDataCodec
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.data.traces.VaccineRecordData
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID
import kotlinx.coroutines.flow.Flow

/**
 * 接种计划 Repository。
 *
 * - 写操作在事务内只落本地（`needs_sync=1`），有变更时调用 [SyncEngine.requestSync]。
 * - 读取经父宝宝校验：宝宝不存在或不属于当前用户时视为不可见。
 */
class VaccinePlanRepository(context: Context) {

    /**
     * Only the application context is kept, so the repository never holds on to a shorter-lived
     * Context passed in by a caller.
     */
    private val appContext = context.applicationContext
    private val db = BabyDatabase.getDatabase(appContext)
    private val dao: VaccinePlanDao = db.vaccinePlanDao()
    private val traceDao = db.traceDao()
    private val babyRepo = BabyRepository(appContext)
    private val syncEngine = SyncEngine.get(appContext)

    /** 响应式观察某宝宝的计划行；babyId 为空时返回空列表。 */
    fun observeByBaby(babyId: UUID?): Flow<List<VaccinePlanEntity>> {
        // A null id yields a one-shot Flow of an empty list, so collectors need no null handling.
        babyId ?: return kotlinx.coroutines.flow.flowOf(emptyList())
        return dao.observeByBaby(babyId)
    }

    /**
     * 按 id 读取；墓碑行或宝宝不存在 / 不属于当前用户 → null。
     */
    suspend fun getById(id: UUID): VaccinePlanEntity? {
        val entity = dao.getById(id) ?: return null
        // dao.getById also returns tombstoned rows, so the deleted flag is checked here before the
        // ownership check.
        if (entity.deleted) return null
        babyRepo.getBabyById(entity.babyId) ?: return null
        return entity
    }

    /** 按接种记录 trace id 反查计划项（无则 null）。 */
    suspend fun getByTraceId(traceId: UUID): VaccinePlanEntity? {
        val entity = dao.getByTraceId(traceId) ?: return null
        // 父宝宝不可访问时视为不存在
        babyRepo.getBabyById(entity.babyId) ?: return null
        return entity
    }

    /** 按宝宝拉取接种计划（先校验宝宝归属）。 */
    suspend fun getByBaby(babyId: UUID): List<VaccinePlanEntity> {
        // Unlike the single-row reads, an invisible baby here throws rather than returning an
        // empty list.
        babyRepo.getBabyById(babyId)
            ?: throw IllegalStateException("宝宝不存在或不属于当前用户")
        return dao.getByBaby(babyId)
    }

    /**
     * 幂等播种：按宝宝所选计划种入模板行，已存在同 id 的行（含墓碑）不动；
     * 若已有该计划的行且计划为 cn，则只补写升级项。有写入时请求同步。
     */
    suspend fun ensureSeeded(babyId: UUID) {
        // The transaction lambda returns whether anything was inserted, and each early
        // return@withTransaction false skips the sync request below.
        val changed = db.withTransaction {
            val baby = babyRepo.getBabyById(babyId)
                ?: throw IllegalStateException("宝宝不存在或不属于当前用户")
            val plan = VaccinePlanIds.require(baby.vaccinePlan)
            val existing = dao.getAllByBabyIncludingDeleted(babyId)
            // existing includes tombstones, so a plan whose rows were all soft-deleted still
            // counts as seeded and is never reseeded from scratch.
            val hasPlanRows = existing.any {
                VaccineTemplates.planOfKey(it.templateKey) == plan
            }
            val now = System.currentTimeMillis()
            if (hasPlanRows) {
                // Only the cn plan has an upgrade path, so any other plan that already has rows is
                // left alone.
                if (plan != "cn") return@withTransaction false
                // The clock function lets the upgrade give each row a change time derived from its
                // own previous updatedAt and the shared wall time now.
                val writes = cn2026UpgradeWrites(existing, babyId, baby.birthday, now) { prev, wall ->
                    nextLocalChangeTime(prev, wall)
                }
                if (writes.isEmpty()) return@withTransaction false
                dao.insertAll(writes)
                true
            } else {
                val entries = seedEntriesFor(VaccineTemplates.forPlan(plan), babyId, baby.birthday, now)
                // 幂等：已存在同 id 行（含墓碑）不动
                val toInsert = entries
                    .filter { dao.getById(it.id) == null }
                    .map { it.copy(updatedAt = 0L) }
                if (toInsert.isEmpty()) return@withTransaction false
                dao.insertAll(toInsert)
                true
            }
        }
        // This runs outside the transaction, so it fires only after a successful commit; an
        // exception thrown inside skips it.
        if (changed) syncEngine.requestSync()
    }

    /** Apply a complete plan-derived national-vaccine bundle to one baby. */
    suspend fun applyCnBundle(
        babyId: UUID,
        targetCombo: CnComboMode?,
        changedOptionals: Map<CnOptionalSeries, Boolean>,
    ) {
        val changed = db.withTransaction {
            babyRepo.getBabyById(babyId)
                ?: throw IllegalStateException("宝宝不存在或不属于当前用户")
            val now = System.currentTimeMillis()
            // The write list is computed from the baby's current rows and the requested combo and
            // optional changes. An empty list means nothing differs, and then nothing is written
            // or synced.
            val writes = cnBundleWrites(
                dao.getByBaby(babyId),
                targetCombo,
                changedOptionals,
                now,
            ) { prev, wall -> nextLocalChangeTime(prev, wall) }
            if (writes.isEmpty()) return@withTransaction false
            dao.insertAll(writes)
            true
        }
        if (changed) syncEngine.requestSync()
    }

    /**
     * 计划切换（仅创建宝宝的人）：更新 baby.vaccine_plan，并写入切换计划所需的计划行变更。
     */
    suspend fun switchPlan(babyId: UUID, planId: String) {
        // The plan id is validated before the transaction opens, so an unknown id fails without
        // touching the database.
        VaccinePlanIds.require(planId)
        val changed = db.withTransaction {
            babyRepo.requireCurrentOwner(babyId, "只有创建宝宝的人能换疫苗计划")
            // The raw baby read is used here, so the deleted flag has to be checked explicitly on
            // the next line.
            val baby = db.babyDao().getByIdRaw(babyId)
                ?: throw IllegalStateException("宝宝不存在")
            if (baby.deleted) throw IllegalStateException("宝宝已被删除")
            // Switching to the plan already set is a no-op, with no writes and no sync.
            if (baby.vaccinePlan == planId) return@withTransaction false
            val now = System.currentTimeMillis()
            // nextTs binds one wall time, so the baby row and every plan-row write in this switch
            // derive from the same now.
            fun nextTs(prev: Long) = nextLocalChangeTime(prev, now)
            val existing = dao.getAllByBabyIncludingDeleted(babyId)
            val writes = planSwitchWrites(existing, planId, babyId, baby.birthday, now, ::nextTs)
            // The baby row itself is marked needsSync because its vaccinePlan changes along with
            // the plan rows.
            val babyNow = baby.copy(updatedAt = nextTs(baby.updatedAt), dirty = true, vaccinePlan = planId)
            db.babyDao().update(babyNow)
            dao.insertAll(writes)
            true
        }
        if (changed) syncEngine.requestSync()
    }

    /** 修改推荐接种日期；自定义行按新日期重新推算月龄。 */
    suspend fun updateRecommendedDate(entryId: UUID, recommendedYmd: String) {
        db.withTransaction {
            val entry = requireEntry(entryId)
            // The parsed value is discarded; parsing only validates the string, and a malformed
            // date throws and rolls back the transaction.
            LocalDate.parse(recommendedYmd, ChinaVaccineTemplate.DATE_FMT)
            val baby = babyRepo.getBabyById(entry.babyId)
                ?: throw IllegalStateException("宝宝不存在或不属于当前用户")
            // Custom rows recompute their age in months from the birthday and the new date, while
            // template rows keep their template age.
            val ages = if (ChinaVaccineTemplate.isCustomKey(entry.templateKey)) {
                ChinaVaccineTemplate.inferAgeMonths(baby.birthday, recommendedYmd)
            } else {
                entry.recommendedAgeMonths
            }
            val updated = entry.copy(
                recommendedAgeMonths = ages,
                recommendedDate = recommendedYmd,
                updatedAt = nextLocalChangeTime(entry.updatedAt),
                dirty = true
            )
            dao.update(updated)
        }
        // A sync is requested even when the date was set to its current value.
        syncEngine.requestSync()
    }

    /** 计划内开关（用户抉择通道）。 */
    suspend fun setIncluded(entryId: UUID, included: Boolean) {
        val changed = db.withTransaction {
            val entry = requireEntry(entryId)
            // An unchanged flag returns early, so its change time is not bumped and no sync is
            // triggered.
            if (entry.included == included) return@withTransaction false
            val updated = entry.copy(
                included = included,
                updatedAt = nextLocalChangeTime(entry.updatedAt),
                dirty = true
            )
            dao.update(updated)
            true
        }
        if (changed) syncEngine.requestSync()
    }

    /** 用户自加自定义行（非模板，可软删）。 */
    suspend fun addCustom(
        babyId: UUID,
        vaccineName: String,
        doseNumber: Int,
        totalDoses: Int,
        recommendedYmd: String
    ): VaccinePlanEntity {
        val entry = db.withTransaction {
            val baby = babyRepo.getBabyById(babyId)
                ?: throw IllegalStateException("宝宝不存在或不属于当前用户")
            val name = vaccineName.trim()
            if (name.isEmpty()) throw IllegalStateException("请填写疫苗名称")
            // Dose bounds must satisfy 1 ≤ doseNumber ≤ totalDoses. For example, 2/3 passes, while
            // 0/1 and 3/2 are rejected.
            if (doseNumber < 1 || totalDoses < doseNumber) {
                throw IllegalStateException("剂次不合法: $doseNumber/$totalDoses")
            }
            // 校验日期格式
            LocalDate.parse(recommendedYmd, ChinaVaccineTemplate.DATE_FMT)
            // The id is generated first because the custom template key is derived from it.
            val id = UUID.randomUUID()
            val now = System.currentTimeMillis()
            val entry = VaccinePlanEntity(
                id = id,
                babyId = babyId,
                templateKey = ChinaVaccineTemplate.customTemplateKey(id),
                vaccineName = name,
                doseNumber = doseNumber,
                totalDoses = totalDoses,
                recommendedAgeMonths = ChinaVaccineTemplate.inferAgeMonths(baby.birthday, recommendedYmd),
                recommendedDate = recommendedYmd,
                included = true,
                completed = false,
                actualDate = "",
                traceId = null,
                deleted = false,
                createdAt = now,
                updatedAt = now,
                dirty = true
            )
            dao.insert(entry)
            entry
        }
        syncEngine.requestSync()
        return entry
    }

    /** 移除自定义计划行（仅未种行，软删）。模板生成行不可删除。 */
    suspend fun softDeleteCustom(entryId: UUID) {
        db.withTransaction {
            val entry = requireEntry(entryId)
            // Template rows cannot be deleted; they can only be excluded through setIncluded.
            if (!ChinaVaccineTemplate.isCustomKey(entry.templateKey)) {
                throw IllegalStateException("模板行不能删除，只能移出计划")
            }
            // A completed row still links a trace, so it must be revoked first to keep that trace
            // from being orphaned.
            if (entry.completed) {
                throw IllegalStateException("已种行请先撤销再删除")
            }
            val updated = entry.copy(
                deleted = true,
                updatedAt = nextLocalChangeTime(entry.updatedAt),
                dirty = true
            )
            dao.update(updated)
        }
        syncEngine.requestSync()
    }

    /**
     * 标记已种：新建一条接种 trace，并把计划行置为已种、关联该 trace。
     *
     * [administeredAt] 为本地时间；计划行存其日期 [VaccinePlanEntity.administeredDate]，
     * trace 存对应的毫秒时间戳。
     */
    suspend fun markCompleted(entryId: UUID, administeredAt: LocalDateTime, note: String) {
        db.withTransaction {
            val entry = requireEntry(entryId)
            if (entry.completed) throw IllegalStateException("该针已标记已种")
            // The stored date is derived back from the millisecond value, so the row's
            // administeredDate always matches the local date of the trace timestamp.
            val at = ChinaVaccineTemplate.administeredAtMillis(administeredAt)
            val dateStr = ChinaVaccineTemplate.administeredLocal(at)
                .toLocalDate().format(ChinaVaccineTemplate.DATE_FMT)
            val now = System.currentTimeMillis()
            val traceId = UUID.randomUUID()
            val data = RecordDataCodec.encode(
                VaccineRecordData(
                    vaccineName = entry.vaccineName,
                    doseNumber = entry.doseNumber,
                    totalDoses = entry.totalDoses,
                    administeredAt = at
                )
            )
            // The trace is inserted before the row update so the traceId written below refers to a
            // row from the same transaction.
            val trace = TraceEntity(
                traceId,
                entry.babyId,
                "vaccine",
                at,
                data,
                note.trim(),
                "",
                false,
                now,
                now,
                true
            )
            traceDao.insert(trace)
            val updated = entry.copy(
                included = true,
                completed = true,
                actualDate = dateStr,
                traceId = traceId,
                updatedAt = nextLocalChangeTime(entry.updatedAt, now),
                dirty = true
            )
            dao.update(updated)
        }
        syncEngine.requestSync()
        // The breadcrumb is recorded only after the transaction has committed.
        Breadcrumbs.record("trace_save", mapOf("type" to "vaccine"))
    }

    /** 编辑已种信息并联动更新对应 trace。 */
    suspend fun updateCompleted(entryId: UUID, administeredAt: LocalDateTime, note: String) {
        db.withTransaction {
            val entry = requireEntry(entryId)
            if (!entry.completed) throw IllegalStateException("未种行请用标记已种")
            val traceId = entry.traceId
                ?: throw IllegalStateException("已种行缺少 trace_id")
            val trace = traceDao.getById(traceId)
                ?: throw IllegalStateException("对应接种记录不存在")
            // A trace that is already tombstoned is refused rather than revived, which keeps the
            // plan row and trace consistent.
            if (trace.deleted) throw IllegalStateException("对应接种记录已被删除")
            val at = ChinaVaccineTemplate.administeredAtMillis(administeredAt)
            val dateStr = ChinaVaccineTemplate.administeredLocal(at)
                .toLocalDate().format(ChinaVaccineTemplate.DATE_FMT)
            val now = System.currentTimeMillis()
            // The payload is rebuilt from the plan row's name and dose numbers, so the trace picks
            // up any current values along with the new time.
            val data = RecordDataCodec.encode(
                VaccineRecordData(
                    vaccineName = entry.vaccineName,
                    doseNumber = entry.doseNumber,
                    totalDoses = entry.totalDoses,
                    administeredAt = at
                )
            )
            // The trace and the plan row each advance from their own previous updatedAt, using the
            // same now.
            val updatedTrace = trace.copy(
                time = at,
                recordData = data,
                note = note.trim(),
                updatedAt = nextLocalChangeTime(trace.updatedAt, now),
                dirty = true
            )
            traceDao.update(updatedTrace)
            val updated = entry.copy(
                actualDate = dateStr,
                updatedAt = nextLocalChangeTime(entry.updatedAt, now),
                dirty = true
            )
            dao.update(updated)
        }
        syncEngine.requestSync()
        Breadcrumbs.record("trace_save", mapOf("type" to "vaccine"))
    }

    /** 撤销已种：恢复为未种、清空日期与 trace 关联，并软删对应 trace。 */
    suspend fun revoke(entryId: UUID) {
        db.withTransaction {
            val entry = requireEntry(entryId)
            if (!entry.completed) throw IllegalStateException("未种行不能撤销")
            val traceId = entry.traceId
                ?: throw IllegalStateException("已种行缺少 trace_id")
            val now = System.currentTimeMillis()
            // A missing trace is tolerated and an already deleted one is left untouched; in both
            // cases only the plan row is reset.
            traceDao.getById(traceId)?.let { trace ->
                if (!trace.deleted) {
                    traceDao.softDelete(traceId, true, true, nextLocalChangeTime(trace.updatedAt, now))
                }
            }
            val updated = entry.copy(
                completed = false,
                actualDate = "",
                traceId = null,
                updatedAt = nextLocalChangeTime(entry.updatedAt, now),
                dirty = true
            )
            dao.update(updated)
        }
        syncEngine.requestSync()
    }

    /**
     * This is the shared precondition for every mutator: the row exists, is not tombstoned, and
     * its baby is visible. Because callers run it inside their transaction, a failure aborts the
     * whole write.
     */
    private suspend fun requireEntry(entryId: UUID): VaccinePlanEntity {
        val entry = dao.getById(entryId)
            ?: throw IllegalStateException("计划行不存在")
        if (entry.deleted) throw IllegalStateException("计划行已被删除")
        babyRepo.getBabyById(entry.babyId)
            ?: throw IllegalStateException("宝宝不存在或不属于当前用户")
        return entry
    }
}
