/*
 * Builds a single ZIP export of the baby records in an ExportScope, and checks beforehand whether
 * that scope holds unsynced local edits. exportToZip reads every table in one Room transaction
 * into an ExportSnapshot and turns each entity list into positional string rows. It checks and
 * queues avatar and trace photo files, then writes the CSVs, a manifest.json and the photos into
 * cacheDir/export. That directory is emptied at the start of each export, so only the newest ZIP
 * stays there, and deleteExportFile can remove it afterwards. Missing photo files or undeletable
 * cache files abort the export with an IllegalStateException from error().
 */
package com.cyvador.bubbook.data.export

import android.content.Context
import androidx.room.withTransaction
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.checklist.ChecklistItemEntity
import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity
import com.cyvador.bubbook.data.custom.decodeTagOptions
import com.cyvador.bubbook.data.inventory.HouseholdSupplyItemEntity
import com.cyvador.bubbook.data.inventory.MilkInventoryLotEntity
import com.cyvador.bubbook.data.pack.PackEntity
import com.cyvador.bubbook.data.pack.PackItemEntity
import com.cyvador.bubbook.data.pack.PackSectionEntity
import com.cyvador.bubbook.data.reminders.ReminderRuleEntity
import com.cyvador.bubbook.data.traces.RecordDataCodec
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.data.vaccine.VaccinePlanEntity
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 数据导出仓库：CSV + photos/ 置于单个 ZIP。导出成功/失败均不修改任何实体。 */
class ExportRepository(context: Context) {

    private val appContext = context.applicationContext
    /**
     * All DAOs below come from this one database, and exportToZip opens its transaction on it, so
     * DAO reads made inside that block share one consistent view.
     */
    private val db = BabyDatabase.getDatabase(appContext)
    private val babyDao = db.babyDao()
    /**
     * These DAOs are internal rather than private, so module code such as snapshotFrom, which is
     * handed this repository, can read them inside the export transaction.
     */
    internal val traceDao = db.traceDao()
    internal val vaccinePlanDao = db.vaccinePlanDao()
    internal val lotDao = db.milkInventoryDao()
    internal val reminderDao = db.reminderRuleDao()
    internal val supplyDao = db.householdSupplyDao()
    internal val checklistDao = db.checklistItemDao()
    internal val packDao = db.packDao()
    internal val customTypeDao = db.customRecordTypeDao()
    /**
     * Used only by resolveBabies to turn a scope into concrete baby rows.
     */
    private val babyRepo = BabyRepository(appContext)

    /** 导出文件输出目录：cacheDir/export/。 */
    fun exportCacheDir(): File = File(appContext.cacheDir, "export").apply { mkdirs() }

    // ========== 脏数据检查 ==========

    /** 导出范围内是否存在未同步的本地变更。 */
    suspend fun hasDirtyInScope(scope: ExportScope): Boolean {
        // An empty scope (no babies, or CURRENT with no current baby) returns false without
        // querying any DAO.
        val babies = resolveBabies(scope)
        if (babies.isEmpty()) return false
        val babyIds = babies.map { it.id }.toSet()
        // Supplies are keyed by owner rather than baby, so their check uses the owners of the
        // babies in scope; two babies of one owner give a single id here.
        val ownerIds = babies.map { it.ownerUserId }.toSet()

        // Checks run in a fixed order and stop at the first hit. Only for traces, vaccine plans,
        // lots and supplies are dirty rows marked deleted ignored; for the other tables any dirty
        // row in scope counts.
        if (babyDao.getDirty().any { it.id in babyIds }) return true
        if (traceDao.getDirty().any { it.babyId in babyIds && !it.deleted }) return true
        if (vaccinePlanDao.getDirty().any { it.babyId in babyIds && !it.deleted }) return true
        if (lotDao.getDirty().any { it.babyId in babyIds && !it.deleted }) return true
        if (supplyDao.getDirty().any { it.ownerUserId in ownerIds && !it.deleted }) return true
        if (reminderDao.getDirty().any { it.babyId in babyIds }) return true
        if (checklistDao.getDirty().any { it.babyId in babyIds }) return true
        if (packDao.getDirty().any { it.babyId in babyIds }) return true
        if (packDao.getDirtySections().any { it.babyId in babyIds }) return true
        if (packDao.getDirtyItems().any { it.babyId in babyIds }) return true
        if (customTypeDao.getDirty().any { it.babyId in babyIds }) return true
        return false
    }

    // ========== 导出 ==========

    /** 在内存中收集全部数据后写出 ZIP。缺失的头像或照片文件会直接抛错。 */
    suspend fun exportToZip(scope: ExportScope, nowMillis: Long = System.currentTimeMillis()): ExportResult =
        withContext(Dispatchers.IO) {
            // 在单个事务中一次性收集所有数据，保证跨表快照一致性
            // （babies / traces / vaccinePlan / lots / reminders / supplies / checklist / packs / items / sections / customTypes）。
            val snapshot = db.withTransaction {
                // snapshotFrom runs inside withTransaction, so all eleven lists reflect one
                // database state even if other writes happen while it reads.
                collectExportSnapshot(scope)
            }
            // The names here must follow ExportSnapshot's field order, because destructuring goes
            // by position and not by name.
            val (babies, traces, planEntries, lots, reminderRules, checklistItems, supplies, customTypes, packs, packItems, packSections) = snapshot
            // Clearing happens before any rows are built, so a cached file that cannot be deleted
            // aborts the export before a new ZIP exists.
            clearExportCache()
            val cacheDir = exportCacheDir()
            // Every ':' and '.' is stripped from the formatted time, so a segment such as
            // '10:05:30.250' would become '100530250' in the file name.
            val fileName = "mybabysitter-export-${ExportCsv.formatEpochMillis(nowMillis)
                .replace(":", "").replace(".", "")}.zip"
            val zipFile = File(cacheDir, fileName)

            // Each row is a positional list of strings whose order must match the header later
            // passed to ExportCsv.writeCsv.
            val babyRows = mutableListOf<List<String>>()
            // Photos are only queued here and copied after all CSV entries are written, so no
            // photo content is read until the ZIP is open.
            val photoCopies = mutableListOf<PhotoCopy>()

            for (baby in babies) {
                // 宝宝头像
                val avatarZip = if (baby.avatarPath.isNotBlank()) {
                    val src = File(baby.avatarPath)
                    // A non-blank path to a missing file throws here, before the ZIP is created,
                    // and ends the whole export; a blank path just leaves the avatar cell empty.
                    if (!src.isFile) error("宝宝头像文件不存在: ${baby.nickName} → ${baby.avatarPath}")
                    val ext = fileExtension(baby.avatarPath)
                    // The ZIP path is derived from the baby id and the source extension, not from
                    // the original file name.
                    ExportCsv.avatarZipPath(baby.id, ext).also { photoCopies += PhotoCopy(src, it) }
                } else ""
                // A null dueDate becomes an empty cell, and booleans become bool01 values.
                babyRows += listOf(
                    baby.id.toString(),
                    baby.nickName,
                    baby.birthday,
                    baby.gender.toString(),
                    avatarZip,
                    ExportCsv.bool01(baby.isDefault),
                    baby.dueDate ?: "",
                    ExportCsv.bool01(baby.prematureCorrection),
                    baby.themeColor,
                    baby.shareCode,
                    baby.ownerUserId,
                    baby.fridgeTtlDays.toString(),
                    ExportCsv.formatEpochMillis(baby.createdAt),
                    ExportCsv.formatEpochMillis(baby.updatedAt),
                )
            }

            val traceRows = mutableListOf<List<String>>()
            // recordCount in the manifest and in the result is traceRows.size, so traces of
            // unsupported types are left out of both counts as well as out of photo copying.
            for (trace in traces) {
                // 仅导出支持外部导出的记录类型
                if (!RecordDataCodec.supportsExternalType(trace.type)) continue

                val photoZip = if (trace.photoPath.isNotBlank()) {
                    val src = File(trace.photoPath)
                    // Same rule as avatars, but only traces that pass the type filter need their
                    // photo file to exist.
                    if (!src.isFile) error("记录照片文件不存在: ${trace.id} → ${trace.photoPath}")
                    val ext = fileExtension(trace.photoPath)
                    ExportCsv.photoZipPath(trace.id, ext).also { photoCopies += PhotoCopy(src, it) }
                } else ""
                // traceCsvRow does the per-type column mapping; this loop only supplies the
                // photo's ZIP path or an empty string.
                traceRows += ExportCsv.traceCsvRow(trace, photoZip)
            }

            // A null traceId becomes an empty cell.
            val planRows = planEntries.map { e ->
                listOf(
                    e.id.toString(),
                    e.babyId.toString(),
                    e.templateKey,
                    e.vaccineName,
                    e.doseNumber.toString(),
                    e.totalDoses.toString(),
                    e.recommendedAgeMonths.toString(),
                    e.recommendedDate,
                    ExportCsv.bool01(e.included),
                    ExportCsv.bool01(e.completed),
                    e.actualDate,
                    e.traceId?.toString() ?: "",
                    ExportCsv.formatEpochMillis(e.createdAt),
                    ExportCsv.formatEpochMillis(e.updatedAt),
                )
            }

            // Millisecond timestamps such as storedAt and expiresAt all go through
            // formatEpochMillis, the same formatter used for the file name.
            val lotRows = lots.map { e ->
                listOf(
                    e.id.toString(),
                    e.babyId.toString(),
                    e.amountMl.toString(),
                    e.remainingMl.toString(),
                    e.location,
                    e.status,
                    ExportCsv.formatEpochMillis(e.storedAt),
                    ExportCsv.formatEpochMillis(e.expiresAt),
                    ExportCsv.bool01(e.thawed),
                    e.note,
                    ExportCsv.formatEpochMillis(e.createdAt),
                    ExportCsv.formatEpochMillis(e.updatedAt),
                )
            }

            val reminderRows = reminderRules.map { e ->
                listOf(
                    e.id.toString(),
                    e.babyId.toString(),
                    e.type,
                    e.intervalHours.toString(),
                    ExportCsv.formatEpochMillis(e.createdAt),
                    ExportCsv.formatEpochMillis(e.updatedAt),
                )
            }

            // 待办清单
            val checklistRows = checklistItems.map { e ->
                ExportCsv.checklistRow(e)
            }

            // Supplies belong to owners, not babies, so rows carry ownerUserId; each nullable
            // number or date is written as an empty cell when null.
            val supplyRows = supplies.map { e ->
                listOf(
                    e.id.toString(),
                    e.ownerUserId,
                    e.name,
                    e.usedIn,
                    e.unit,
                    e.remainingQty.toString(),
                    e.gramsPerScoop?.toString() ?: "",
                    e.mlPerScoop?.toString() ?: "",
                    e.note,
                    e.size ?: "",
                    e.unopenedExpiry ?: "",
                    e.openedOn ?: "",
                    e.openShelfDays?.toString() ?: "",
                    ExportCsv.formatEpochMillis(e.createdAt),
                    ExportCsv.formatEpochMillis(e.updatedAt),
                )
            }

            // 自定义记录类型
            val customTypeRows = customTypes.map { e ->
                listOf(
                    e.id.toString(),
                    e.babyId.toString(),
                    e.name,
                    e.icon,
                    e.color,
                    e.measure,
                    e.numberTitle ?: "",
                    e.numberUnit ?: "",
                    e.tagTitle ?: "",
                    decodeTagOptions(e.tagOptionsJson).joinToString("|"),
                    ExportCsv.bool01(e.hasNote),
                    e.sortOrder.toString(),
                    ExportCsv.formatEpochMillis(e.createdAt),
                    ExportCsv.formatEpochMillis(e.updatedAt),
                )
            }

            // 分类清单 · 清单
            val packRows = packs.map { e ->
                listOf(
                    e.id.toString(),
                    e.babyId.toString(),
                    e.name,
                    e.presetKey ?: "",
                    e.icon ?: "",
                    e.sortOrder.toString(),
                    ExportCsv.formatEpochMillis(e.createdAt),
                    ExportCsv.formatEpochMillis(e.updatedAt),
                )
            }

            // 清单内分区——随所属清单导出
            val packIds = packs.map { it.id }.toSet()
            // Only sections whose pack is in this export are kept; with packs {1, 2}, a section
            // with packId 3 is dropped. packItems are written without such a filter.
            val exportedSections = packSections.filter { it.packId in packIds }
            val sectionRows = exportedSections.map { e ->
                listOf(
                    e.id.toString(),
                    e.packId.toString(),
                    e.babyId.toString(),
                    e.name,
                    e.sortOrder.toString(),
                    ExportCsv.formatEpochMillis(e.createdAt),
                    ExportCsv.formatEpochMillis(e.updatedAt),
                )
            }

            // 分类清单事项
            val packItemRows = packItems.map { e ->
                listOf(
                    e.id.toString(),
                    e.packId.toString(),
                    e.babyId.toString(),
                    e.name,
                    ExportCsv.bool01(e.checked),
                    e.sortOrder.toString(),
                    ExportCsv.formatEpochMillis(e.createdAt),
                    ExportCsv.formatEpochMillis(e.updatedAt),
                    e.sectionId?.toString() ?: "",
                )
            }

            // 各 CSV 均以 UTF-8 BOM 开头
            val babyCsv = "\uFEFF" + ExportCsv.writeCsv(ExportCsv.BABIES_HEADER, babyRows)
            val traceCsv = "\uFEFF" + ExportCsv.writeCsv(ExportCsv.TRACES_HEADER, traceRows)
            val planCsv = "\uFEFF" + ExportCsv.writeCsv(ExportCsv.VACCINE_PLAN_HEADER, planRows)
            val lotCsv = "\uFEFF" + ExportCsv.writeCsv(ExportCsv.LOTS_HEADER, lotRows)
            val reminderCsv = "\uFEFF" + ExportCsv.writeCsv(ExportCsv.REMINDER_RULES_HEADER, reminderRows)
            val supplyCsv = "\uFEFF" + ExportCsv.writeCsv(ExportCsv.SUPPLIES_HEADER, supplyRows)
            val checklistCsv = "\uFEFF" + ExportCsv.writeCsv(ExportCsv.CHECKLIST_ITEMS_HEADER, checklistRows)
            val customTypeCsv = "\uFEFF" + ExportCsv.writeCsv(ExportCsv.CUSTOM_RECORD_TYPES_HEADER, customTypeRows)
            val packCsv = "\uFEFF" + ExportCsv.writeCsv(ExportCsv.PACKS_HEADER, packRows)
            val sectionCsv = "\uFEFF" + ExportCsv.writeCsv(ExportCsv.PACK_SECTIONS_HEADER, sectionRows)
            val packItemCsv = "\uFEFF" + ExportCsv.writeCsv(ExportCsv.PACK_ITEMS_HEADER, packItemRows)
            // The manifest counts rows actually written, not snapshot sizes, and no separate count
            // is passed for pack sections.
            val manifest = ExportCsv.buildManifestJson(
                exportedAtMillis = nowMillis,
                babyCount = babies.size,
                recordCount = traceRows.size,
                scope = scope,
                vaccinePlanCount = planRows.size,
                lotCount = lotRows.size,
                reminderRuleCount = reminderRows.size,
                supplyItemCount = supplyRows.size,
                checklistItemCount = checklistRows.size,
                customTypeCount = customTypeRows.size,
                packCount = packRows.size,
                packItemCount = packItemRows.size,
            )

            // use closes the stream even when a write throws, and closing finishes the archive. A
            // photo can vanish after the earlier check, so writeFileEntry can still fail here and
            // leave a partial ZIP in the cache until the next clearExportCache.
            ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { zos ->
                writeEntry(zos, "babies.csv", babyCsv.toByteArray(Charsets.UTF_8))
                writeEntry(zos, "traces.csv", traceCsv.toByteArray(Charsets.UTF_8))
                writeEntry(zos, "vaccine_plan_entries.csv", planCsv.toByteArray(Charsets.UTF_8))
                writeEntry(zos, "milk_inventory_lots.csv", lotCsv.toByteArray(Charsets.UTF_8))
                writeEntry(zos, "reminder_rules.csv", reminderCsv.toByteArray(Charsets.UTF_8))
                writeEntry(zos, "household_supply_items.csv", supplyCsv.toByteArray(Charsets.UTF_8))
                writeEntry(zos, "checklist_items.csv", checklistCsv.toByteArray(Charsets.UTF_8))
                writeEntry(zos, "custom_record_types.csv", customTypeCsv.toByteArray(Charsets.UTF_8))
                writeEntry(zos, "packs.csv", packCsv.toByteArray(Charsets.UTF_8))
                writeEntry(zos, "pack_sections.csv", sectionCsv.toByteArray(Charsets.UTF_8))
                writeEntry(zos, "pack_items.csv", packItemCsv.toByteArray(Charsets.UTF_8))
                writeEntry(zos, "manifest.json", manifest.toByteArray(Charsets.UTF_8))
                // photos/ 目录
                zos.putNextEntry(ZipEntry("photos/"))
                // The trailing slash in 'photos/' makes the entry just opened a directory entry,
                // so the folder exists even when no photos are copied; closeEntry ends it with no
                // data.
                zos.closeEntry()
                // 文件复制
                photoCopies.forEach { (src, target) ->
                    writeFileEntry(zos, target, src)
                }
            }

            // Counts match the manifest: babies from the snapshot and the exported trace rows.
            ExportResult(zipFile = zipFile, babyCount = babies.size, recordCount = traceRows.size)
        }

    // ========== 导出成功后清理 ==========

    /** 删除导出 ZIP，删除失败时报错。 */
    fun deleteExportFile(file: File) {
        // A file that no longer exists is not an error; only a failed delete of an existing file
        // throws.
        if (file.exists() && !file.delete()) {
            error("无法删除临时导出文件: ${file.absolutePath}")
        }
    }

    /** 清空临时导出目录中的旧文件。 */
    fun clearExportCache() {
        // listFiles returns null if the directory cannot be listed, which makes this a no-op;
        // exportCacheDir recreates the directory first.
        exportCacheDir().listFiles()?.forEach { file ->
            when {
                file.isFile && !file.delete() -> {
                    error("无法清理旧导出文件: ${file.name}")
                }
                // Subdirectories are removed recursively and, unlike files, a failure there is not
                // reported.
                file.isDirectory -> {
                    file.deleteRecursively()
                }
            }
        }
    }

    // ========== 内部工具 ==========

    internal suspend fun resolveBabies(scope: ExportScope): List<BabyEntity> = when (scope) {
        ExportScope.ALL -> babyRepo.getBabies()
        // CURRENT yields an empty list when there is no current baby, and hasDirtyInScope then
        // returns false.
        ExportScope.CURRENT -> listOfNotNull(babyRepo.resolveCurrentBaby())
    }

    /**
     * Holds one transaction's worth of rows; its field order defines the component order that
     * exportToZip destructures.
     */
    internal data class ExportSnapshot(
        val babies: List<BabyEntity>,
        val traces: List<TraceEntity>,
        val planEntries: List<VaccinePlanEntity>,
        val lots: List<MilkInventoryLotEntity>,
        val reminderRules: List<ReminderRuleEntity>,
        val checklistItems: List<ChecklistItemEntity>,
        val supplies: List<HouseholdSupplyItemEntity>,
        val customTypes: List<CustomRecordTypeEntity>,
        val packs: List<PackEntity>,
        val packItems: List<PackItemEntity>,
        val packSections: List<PackSectionEntity>,
    )

    /**
     * Pairs a source file on disk with its path inside the ZIP; entries are queued while rows are
     * built and consumed when the ZIP is written.
     */
    private data class PhotoCopy(val source: File, val zipPath: String)

    /**
     * Writes an in-memory byte array as one entry; putNextEntry must come before the write, and
     * closeEntry must follow before the next entry starts.
     */
    private fun writeEntry(zos: ZipOutputStream, name: String, bytes: ByteArray) {
        zos.putNextEntry(ZipEntry(name))
        zos.write(bytes)
        zos.closeEntry()
    }

    private fun writeFileEntry(zos: ZipOutputStream, zipPath: String, source: File) {
        // Rechecks the file at copy time, since it was only checked while rows were built and
        // could have been removed in between.
        if (!source.isFile) error("照片文件不存在: ${source.absolutePath}")
        zos.putNextEntry(ZipEntry(zipPath))
        // copyTo streams the file in chunks into the current entry; only the input stream is
        // closed here, and the ZIP stream stays open for further entries.
        source.inputStream().use { input -> input.copyTo(zos) }
        zos.closeEntry()
    }

    /** 从文件路径提取小写扩展名（不含点），如 "uuid.jpg" → "jpg"；无扩展名时为 "jpg"。 */
    private fun fileExtension(path: String): String {
        // File.extension reads only after the last dot of the final name segment: 'IMG.JPEG' gives
        // 'jpeg', 'x.tar.gz' gives 'gz', and a dot only in a directory name gives blank.
        val name = File(path).extension.lowercase()
        // A blank extension falls back to 'jpg', so the ZIP path always has an extension, even for
        // source files without one.
        return name.ifBlank { "jpg" }
    }
}
