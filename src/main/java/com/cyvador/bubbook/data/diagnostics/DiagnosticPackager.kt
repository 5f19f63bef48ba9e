/*
 * Builds diagnostic zip archives in the app cache directory for feedback reports. build gathers
 * device and app metadata, row counts from the local database, sync engine state, logs,
 * breadcrumbs, crash text and up to three screenshots, then passes them to
 * DiagnosticArchive.entries and writes them with writeZip. buildCrashOnly writes a narrower
 * package with no database or sync data, and runs every text part through redactCrashText. Both
 * call prepareZip first, and both delete the partial file and rethrow on any failure.
 */
package com.cyvador.bubbook.data.diagnostics

import android.content.Context
import android.os.Build
import androidx.sqlite.db.SupportSQLiteDatabase
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.datastore.BabyDataStore
import com.cyvador.bubbook.data.redactSecrets
import com.cyvador.bubbook.data.sync.SyncEngine
import com.cyvador.bubbook.data.sync.SyncPreferences
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlin.text.Regex
import kotlin.text.RegexOption

internal val diagnosticJson = Json { encodeDefaults = true }

object DiagnosticPackager {
    /**
     * Matches email-shaped text without regard to case; only redactCrashText uses it.
     */
    private val ACCOUNT_EMAIL =
        Regex("[A-Z0-9.!#\$%&'*+/=?^_`{|}~-]+@[A-Z0-9.-]+\\.[A-Z]{2,}", RegexOption.IGNORE_CASE)
    /**
     * Matches the 8-4-4-4-12 hex UUID layout; redactCrashText replaces each match with ***.
     */
    private val UUID =
        Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}", RegexOption.IGNORE_CASE)

    /**
     * Returns the written zip file. Throws on a blank email, more than three screenshots, a
     * missing or oversized screenshot, or a table count that returns no row.
     */
    suspend fun build(
        context: Context,
        note: String,
        reportId: String,
        userId: String,
        email: String,
        feedbackKind: String,
        screenshotFiles: List<File> = emptyList(),
    ): File {
        val app = context.applicationContext
        // The email check runs before prepareZip, so a blank email leaves no file behind.
        if (email.isBlank()) error("当前账号无邮箱")
        val outFile = prepareZip(app, reportId, userId)
        try {
            // A stored but blank baby id is treated as absent, so the meta records null.
            val currentBabyId = BabyDataStore.getCurrentBabyId(app)?.takeIf { it.isNotBlank() }
            val meta = buildMeta(reportId, userId, email, currentBabyId, feedbackKind)
            val db = BabyDatabase.getDatabase(app).openHelper.readableDatabase
            // linkedMapOf keeps insertion order, so table counts serialize in the listed order.
            val tableCounts = linkedMapOf(
                "babies" to countTable(db, "babies"),
                "baby_members" to countTable(db, "baby_members"),
                "traces" to countTable(db, "traces"),
                "vaccine_plan_entries" to countTable(db, "vaccine_plan_entries"),
                "milk_inventory_lots" to countTable(db, "milk_inventory_lots"),
                "reminder_rules" to countTable(db, "reminder_rules")
            )
            val tracesByType = countTracesByType(db)
            // Counts rows with dirty = 1 in each table; baby_members is counted in total but has
            // no dirty count here.
            val dirtyCounts = linkedMapOf(
                "babies" to countDirty(db, "babies"),
                "traces" to countDirty(db, "traces"),
                "vaccine_plan_entries" to countDirty(db, "vaccine_plan_entries"),
                "milk_inventory_lots" to countDirty(db, "milk_inventory_lots"),
                "reminder_rules" to countDirty(db, "reminder_rules")
            )
            val lastPulledRevision = SyncPreferences.getLastPulledRevision(app, userId)
            val engine = SyncEngine.get(app)
            val lastErrorRaw = engine.lastError.value
            // Only the redacted form of the last sync error goes into the sync state.
            val lastErrorRedacted = lastErrorRaw?.let(::redactSecrets)
            val syncState = DiagnosticSyncState(
                isSyncing = engine.isSyncing.value,
                lastPulledRevision = lastPulledRevision,
                lastError = lastErrorRedacted,
                dirty = dirtyCounts
            )
            // Flushing before AppLog.readConcatenated below puts buffered log lines into the
            // archive.
            AppLog.flush()
            // This limit is checked after the database queries; a failure still goes through the
            // catch, which deletes outFile.
            if (screenshotFiles.size > 3) {
                error("配图最多 3 张")
            }
            val screenshotEntries = LinkedHashMap<String, ByteArray>()
            // Archive names are numbered from 1. For example, the second file has index 1 and gets
            // screenshotZipName(2, ext).
            screenshotFiles.forEachIndexed { index, jpgFile ->
                if (!jpgFile.isFile) error("配图文件不存在")
                val ext = jpgFile.extension
                val zipName = DiagnosticArchive.screenshotZipName(index + 1, ext)
                val bytes = jpgFile.readBytes()
                // 5 MB per screenshot
                if (bytes.size > 5242880) error("单张配图不能超过 5MB")
                screenshotEntries[zipName] = bytes
            }
            val entries = DiagnosticArchive.entries(
                note = note,
                feedbackKind = feedbackKind,
                metaJson = diagnosticJson.encodeToString(DiagnosticMeta.serializer(), meta),
                breadcrumbsJson = Breadcrumbs.snapshotJson(),
                appLog = AppLog.readConcatenated(),
                lastCrash = CrashStore.readOrNull()?.let(::redactSecrets),
                syncStateJson = diagnosticJson.encodeToString(DiagnosticSyncState.serializer(), syncState),
                dbStatsJson = diagnosticJson.encodeToString(DiagnosticDbStats.serializer(), DiagnosticDbStats(tableCounts, tracesByType)),
                screenshots = screenshotEntries,
                exitReasons = ProcessExitCollector.readSummaryText(app),
            )
            return DiagnosticArchive.writeZip(outFile, entries)
        } catch (e: Throwable) {
            outFile.delete()
            throw e
        }
    }

    /** 崩溃发现包：仅 feedback.txt + crash 相关证据，不含 DB、同步状态、账号邮箱。 */
    fun buildCrashOnly(context: Context, note: String, reportId: String, userId: String): File {
        val app = context.applicationContext
        val outFile = prepareZip(app, reportId, userId)
        try {
            // The meta uses the literal email "anonymous" and no baby id, so no account email
            // enters this package.
            val meta = buildMeta(reportId, userId, "anonymous", null, "problem")
            val entries = DiagnosticArchive.entries(
                note = redactCrashText(note),
                feedbackKind = "problem",
                metaJson = diagnosticJson.encodeToString(DiagnosticMeta.serializer(), meta),
                breadcrumbsJson = redactCrashText(Breadcrumbs.snapshotJson()),
                appLog = redactCrashText(AppLog.readConcatenated()),
                lastCrash = CrashStore.readOrNull()?.let(::redactCrashText),
                syncStateJson = "{}",
                dbStatsJson = "{}",
                exitReasons = ProcessExitCollector.readSummaryText(app)?.let(::redactCrashText),
            ).toMutableMap()
            // Renames the note entry to feedback.txt. getValue throws if the entries map has no
            // note.txt key.
            entries["feedback.txt"] = entries.getValue("note.txt")
            entries.remove("note.txt")
            return DiagnosticArchive.writeZip(outFile, entries)
        } catch (e: Throwable) {
            outFile.delete()
            throw e
        }
    }

    /**
     * Redaction runs in this order: redactSecrets, then emails, then UUIDs. For example, "id
     * 123e4567-e89b-12d3-a456-426614174000" becomes "id ***".
     */
    private fun redactCrashText(text: String): String = UUID.replace(ACCOUNT_EMAIL.replace(redactSecrets(text), "***"), "***")

    /**
     * Validates the ids, ensures the diagnostics cache directory exists and returns an empty
     * target path named after reportId.
     */
    private fun prepareZip(app: Context, reportId: String, userId: String): File {
        DiagnosticIds.requireReportId(reportId)
        // userId must be non-blank and must not contain a slash; otherwise check throws
        // IllegalStateException.
        check(userId.isNotBlank() && !userId.contains('/')) { "userId 非法" }
        // isDirectory is tested again after a failed mkdirs, so a directory created in the
        // meantime still counts as success.
        val diagDir = File(app.cacheDir, "diagnostics").also { dir ->
            if (!dir.isDirectory && !dir.mkdirs() && !dir.isDirectory) error("无法创建诊断缓存目录")
        }
        val outFile = File(diagDir, "$reportId.zip")
        // Removes a leftover zip with the same reportId; if that delete fails, the call throws.
        if (outFile.exists() && !outFile.delete()) error("无法覆盖临时诊断包")
        return outFile
    }

    private fun buildMeta(
        reportId: String,
        userId: String,
        email: String,
        babyId: String?,
        feedbackKind: String,
    ): DiagnosticMeta {
        // createdAt is an ISO-8601 UTC string from Instant.toString; timeZone and locale come from
        // the process defaults when this runs.
        return DiagnosticMeta(
            reportId = reportId,
            userId = userId,
            email = email,
            versionName = "0.1.896",
            versionCode = 896,
            buildType = "release",
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            sdkInt = Build.VERSION.SDK_INT,
            timeZone = ZoneId.systemDefault().id,
            locale = Locale.getDefault().toLanguageTag(),
            currentBabyId = babyId,
            createdAtIso = Instant.now().toString(),
            feedbackKind = feedbackKind,
        )
    }

    /**
     * The table name is put into the query inside backticks; the shown callers pass only fixed
     * literals.
     */
    private fun countTable(db: SupportSQLiteDatabase, table: String): Long =
        db.query("SELECT COUNT(*) FROM `$table`").use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(0) else error("无法统计 $table")
        }

    private fun countDirty(db: SupportSQLiteDatabase, table: String): Long =
        db.query("SELECT COUNT(*) FROM `$table` WHERE dirty = 1").use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(0) else error("无法统计脏行 $table")
        }

    private fun countTracesByType(db: SupportSQLiteDatabase): Map<String, Long> {
        val result = linkedMapOf<String, Long>()
        // Yields one entry per distinct type, sorted by type. An empty traces table gives an empty
        // map.
        db.query("SELECT type, COUNT(*) FROM traces GROUP BY type ORDER BY type").use { cursor ->
            while (cursor.moveToNext()) {
                result[cursor.getString(0)] = cursor.getLong(1)
            }
        }
        return result
    }
}
