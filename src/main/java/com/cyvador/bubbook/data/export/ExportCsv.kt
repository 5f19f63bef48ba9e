/*
 * Turns database entities and counts into the text parts of an export ZIP: CSV files with fixed
 * column headers, a manifest.json, and paths for photos inside the archive. Callers build each row
 * as a list of strings, either with traceCsvRow and checklistRow or with their own code that uses
 * formatEpochMillis and bool01. They then pass a header list and those rows to writeCsv, which
 * escapes every field and joins the lines. buildManifestJson checks the counts, uses formatVersion
 * to decide whether the pack counts are written, and serializes through MANIFEST_JSON. The only
 * shared state is constants and an immutable formatter, so calls can happen in any order.
 */
package com.cyvador.bubbook.data.export

import com.cyvador.bubbook.data.checklist.ChecklistItemEntity
import com.cyvador.bubbook.data.traces.TraceEntity
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * manifest.json 用的 kotlinx.serialization Json：固定 `prettyPrint = false`，
 * encodeDefaults 关闭（默认值字段省略）。
 */
private val MANIFEST_JSON = Json {
    // Keeps manifest.json on one compact line with no indentation or line breaks.
    prettyPrint = false
    // With this off, any ExportManifest property declared with a default and holding that default
    // value is left out of the JSON.
    encodeDefaults = false
}

/**
 * 导出 ZIP 内 CSV 文档的序列化工具。
 *
 * 约定速查：
 * - 字段 escape（RFC 4180 简化）：[writeCsv] 拼接时用 [escapeField]
 * - 时间统一 ISO 8601 UTC：`yyyy-MM-dd'T'HH:mm:ss.SSS'Z'`
 * - Boolean 用 `1` / `0`，可空列写空串
 * - 文本 BOM：[UTF8_BOM]
 *
 * manifest.json 格式：见 [ExportManifest]，使用 kotlinx.serialization.json.
 */
object ExportCsv {

    /** CSV 文本 BOM。 */
    const val UTF8_BOM = "\uFEFF"

    /** 当前导出格式版本号；[buildManifestJson] 的默认 formatVersion。 */
    const val FORMAT_VERSION = 13

    // ────────────────────── 文件名常量 ──────────────────────
    const val CUSTOM_RECORD_TYPES_CSV = "custom_record_types.csv"
    /**
     * These three file names pair with PACKS_HEADER, PACK_SECTIONS_HEADER and PACK_ITEMS_HEADER.
     * The manifest counts packs and pack items but has no count for sections.
     */
    const val PACKS_CSV = "packs.csv"
    const val PACK_SECTIONS_CSV = "pack_sections.csv"
    const val PACK_ITEMS_CSV = "pack_items.csv"

    // ────────────────────── 文件头列名（稳定排序）──────────────────────

    val BABIES_HEADER: List<String> = listOf(
        "id",
        "nick_name",
        "birthday",
        "gender",
        "avatar_path",
        "is_default",
        "due_date",
        "premature_correction",
        "theme_color",
        "share_code",
        "owner_user_id",
        "fridge_ttl_days",
        "created_at",
        "updated_at",
    )

    /**
     * Each header fixes the order in which a row must supply its values. writeCsv never checks
     * that a row has the same number of fields as its header, so a column added here needs a
     * matching value in every row builder.
     */
    val VACCINE_PLAN_HEADER: List<String> = listOf(
        "id",
        "baby_id",
        "template_key",
        "vaccine_name",
        "dose_number",
        "total_doses",
        "recommended_age_months",
        "recommended_date",
        "included",
        "completed",
        "actual_date",
        "trace_id",
        "created_at",
        "updated_at",
    )

    /**
     * There are six columns, so every reminder-rule row must have exactly six strings in this
     * order.
     */
    val REMINDER_RULES_HEADER: List<String> = listOf(
        "id",
        "baby_id",
        "type",
        "interval_hours",
        "created_at",
        "updated_at",
    )

    /** 自定义记录类型表头。 */
    val CUSTOM_RECORD_TYPES_HEADER: List<String> = listOf(
        "id",
        "baby_id",
        "name",
        "icon",
        "color",
        "measure",
        "number_title",
        "number_unit",
        "tag_title",
        "tag_options",
        "has_note",
        "sort_order",
        "created_at",
        "updated_at",
    )

    /** 清单模板导出（父）。 */
    val PACKS_HEADER: List<String> = listOf(
        "id",
        "baby_id",
        "name",
        "preset_key",
        "icon",
        "sort_order",
        "created_at",
        "updated_at",
    )

    /** 清单条目分组导出。 */
    val PACK_SECTIONS_HEADER: List<String> = listOf(
        "id",
        "pack_id",
        "baby_id",
        "name",
        "sort_order",
        "created_at",
        "updated_at",
    )

    /** 清单条目导出（子）。 */
    val PACK_ITEMS_HEADER: List<String> = listOf(
        "id",
        "pack_id",
        "baby_id",
        "name",
        "checked",
        "sort_order",
        "created_at",
        "updated_at",
        "section_id",
    )

    /**
     * Matches checklistRow one-to-one: twelve columns, with schedule fields left empty when the
     * item has no value for them.
     */
    val CHECKLIST_ITEMS_HEADER: List<String> = listOf(
        "id",
        "baby_id",
        "title",
        "note",
        "schedule_kind",
        "daily_minutes",
        "interval_hours",
        "schedule_day",
        "start_date",
        "last_completed_at",
        "created_at",
        "updated_at",
    )

    /**
     * Supplies are keyed by owner_user_id, not baby_id, unlike most other tables here.
     */
    val SUPPLIES_HEADER: List<String> = listOf(
        "id",
        "owner_user_id",
        "name",
        "used_in",
        "unit",
        "remaining_qty",
        "grams_per_scoop",
        "ml_per_scoop",
        "note",
        "size",
        "unopened_expiry",
        "opened_on",
        "open_shelf_days",
        "created_at",
        "updated_at",
    )

    /**
     * Any time columns in lot rows should be built with formatEpochMillis so they follow the same
     * UTC format as the other files.
     */
    val LOTS_HEADER: List<String> = listOf(
        "id",
        "baby_id",
        "amount_ml",
        "remaining_ml",
        "location",
        "status",
        "stored_at",
        "expires_at",
        "thawed",
        "note",
        "created_at",
        "updated_at",
    )

    /**
     * 记录表头字段集：
     * - `recorded_by_user_id` / `recorded_by_label`：记录来源，可空列写空串
     * - `trashed_at`：回收站时间（空 = 未删除）
     */
    val TRACES_HEADER: List<String> = listOf(
        "id",
        "baby_id",
        "type",
        "time",
        "record_data",
        "note",
        "photo_path",
        "created_at",
        "updated_at",
        "trashed_at",
        "recorded_by_user_id",
        "recorded_by_label",
    )

    // ────────────────────── escape / 时间 / 数值工具 ──────────────────────

    /** 字段 escape（RFC 4180 简化版）：含 `,` / `"` / `\n` / `\r` 时整字段包引号 + 内部 `"` 转义为 `""`。 */
    fun escapeField(value: String): String {
        // Only these four characters force quoting, so a leading or trailing space is kept as
        // written without quotes.
        val needsQuoting = value.any { it == ',' || it == '"' || it == '\n' || it == '\r' }
        // Fields that need no quoting are returned as they are. An empty string stays an empty
        // field, which is also how null columns are written.
        if (!needsQuoting) return value
        // The extra two characters of capacity are for the surrounding quotes. Doubled inner
        // quotes can make the builder grow past that.
        val sb = StringBuilder(value.length + 2)
        sb.append('"')
        for (ch in value) {
            // Example: say "hi" becomes "say ""hi""", with the outer quotes added and each inner
            // quote doubled.
            if (ch == '"') sb.append("\"\"") else sb.append(ch)
        }
        sb.append('"')
        return sb.toString()
    }

    /**
     * The zone is required because an Instant has no calendar fields of its own. For example,
     * epoch 0 formats as 1970-01-01T00:00:00.000Z. The formatter is immutable, so one instance
     * serves every call.
     */
    private val ISO_UTC: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

    /** 时间转 ISO 8601 UTC 字符串，保留 3 位毫秒，固定带 `Z`。 */
    fun formatEpochMillis(epochMillis: Long): String =
        ISO_UTC.format(Instant.ofEpochMilli(epochMillis))

    /** Boolean → "1" / "0"。 */
    fun bool01(value: Boolean): String = if (value) "1" else "0"

    // ────────────────────── CSV 整文件拼装 ──────────────────────

    /**
     * 把表头 + 数据行拼装为 CSV 整文件文本。
     *
     * 每个字段在拼接时用 [escapeField] 转义；每行以 `\n` 结尾。
     * 数值 / Boolean 须由调用方先转字符串（如 `Long.toString` / `bool01`）。
     */
    fun writeCsv(header: List<String>, rows: List<List<String>>): String {
        // No BOM is added here, so callers that want one must put UTF8_BOM in front of the
        // returned text.
        val sb = StringBuilder()
        // Header names are escaped in the same way as data fields.
        sb.append(header.joinToString(",") { escapeField(it) }).append('\n')
        for (row in rows) {
            // Every line, including the last, ends with a single newline. With no rows, the output
            // is the header line alone.
            sb.append(row.joinToString(",") { escapeField(it) }).append('\n')
        }
        return sb.toString()
    }

    /** 记录行序列化（[photoRel] 为 ZIP 内配图路径）。 */
    fun traceCsvRow(trace: TraceEntity, photoRel: String): List<String> = listOf(
        trace.id.toString(),
        trace.babyId.toString(),
        trace.type,
        formatEpochMillis(trace.time),
        trace.recordData,
        trace.note,
        photoRel,
        formatEpochMillis(trace.createdAt),
        formatEpochMillis(trace.updatedAt),
        trace.trashedAt?.let(::formatEpochMillis) ?: "",
        trace.recordedByUserId ?: "",
        trace.recordedByLabel ?: "",
    )

    /**
     * Nullable numbers become empty strings. start_date is copied as stored, while
     * lastCompletedAt, createdAt and updatedAt go through formatEpochMillis.
     */
    fun checklistRow(item: ChecklistItemEntity): List<String> = listOf(
        item.id.toString(),
        item.babyId.toString(),
        item.title,
        item.note,
        item.scheduleKind,
        item.dailyMinutes?.toString() ?: "",
        item.intervalHours?.toString() ?: "",
        item.scheduleDay?.toString() ?: "",
        item.startDate ?: "",
        item.lastCompletedAt?.let(::formatEpochMillis) ?: "",
        formatEpochMillis(item.createdAt),
        formatEpochMillis(item.updatedAt),
    )

    // ────────────────────── manifest.json ──────────────────────

    /**
     * 构造 manifest.json 内容；用 [ExportManifest] 序列化。
     */
    fun buildManifestJson(
        exportedAtMillis: Long,
        babyCount: Int,
        recordCount: Int,
        scope: ExportScope,
        formatVersion: Int = FORMAT_VERSION,
        vaccinePlanCount: Int = 0,
        lotCount: Int = 0,
        reminderRuleCount: Int = 0,
        supplyItemCount: Int = 0,
        checklistItemCount: Int = 0,
        customTypeCount: Int = 0,
        // formatVersion < 13 时 packCount / packItemCount 写为 null
        packCount: Int = 0,
        packItemCount: Int = 0,
    ): String {
        // Each check throws IllegalArgumentException before anything is built, so a negative count
        // produces no manifest at all.
        require(babyCount >= 0) { "babyCount 不能为负" }
        require(recordCount >= 0) { "recordCount 不能为负" }
        require(vaccinePlanCount >= 0) { "vaccinePlanCount 不能为负" }
        require(lotCount >= 0) { "lotCount 不能为负" }
        require(reminderRuleCount >= 0) { "reminderRuleCount 不能为负" }
        require(supplyItemCount >= 0) { "supplyItemCount 不能为负" }
        require(checklistItemCount >= 0) { "checklistItemCount 不能为负" }
        require(customTypeCount >= 0) { "customTypeCount 不能为负" }
        require(packCount >= 0) { "packCount 不能为负" }
        require(packItemCount >= 0) { "packItemCount 不能为负" }
        // The arguments are positional, so their order must match the ExportManifest constructor.
        // With formatVersion 12, for example, both pack counts are passed as null, and with 13 or
        // higher the real counts are passed.
        val manifest = ExportManifest(
            formatEpochMillis(exportedAtMillis),
            babyCount,
            recordCount,
            vaccinePlanCount,
            lotCount,
            reminderRuleCount,
            supplyItemCount,
            checklistItemCount,
            customTypeCount,
            if (formatVersion >= 13) packCount else null,
            if (formatVersion >= 13) packItemCount else null,
            scope.wireValue,
            formatVersion,
        )
        // 先编码为 JsonObject，再输出字符串
        val obj = MANIFEST_JSON.encodeToJsonElement(ExportManifest.serializer(), manifest).jsonObject
        // Encoding the JsonObject with the same Json instance produces compact single-line text.
        return MANIFEST_JSON.encodeToString(JsonObject.serializer(), obj)
    }

    // ────────────────────── 路径约定 ──────────────────────

    /** ZIP 内头像路径约定。 */
    fun avatarZipPath(babyId: UUID, extension: String = "jpg"): String =
        "photos/avatar_$babyId.$extension"

    /** ZIP 内记录配图路径约定。 */
    fun photoZipPath(traceId: UUID, extension: String = "jpg"): String =
        "photos/$traceId.$extension"
}
