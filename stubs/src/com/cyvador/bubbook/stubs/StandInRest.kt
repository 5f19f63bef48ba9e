/*
 * STAND-IN, NOT THE REAL BACKEND: the PostgREST part of the cloud stand-in (see CloudStandIn.kt),
 * over the app's 15 tables held in memory. Select with column filters (eq, neq, gt, gte, lt, lte,
 * is, in, and=(...)), order, limit and offset; insert/upsert on the key (merge or ignore
 * duplicates); update and delete by filters; `Prefer: return=representation` echoes the rows.
 * Every write stamps updated_at (unless the client sends one: the app's sync compares it) and the
 * next global sync_revision. Row access follows the app's family rule: a baby's rows are visible
 * and writable only to its owner and members; a refused write answers PostgREST's "row-level
 * security" error.
 */
package com.cyvador.bubbook.stubs

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class StandInRest(private val backend: StandInBackend) {
    /** Table -> key -> row. The key is `id`, for baby_members `baby_id/user_id`. */
    val tables: Map<String, LinkedHashMap<String, JsonObject>> = COLUMNS.keys.associateWith { LinkedHashMap() }

    fun rows(table: String): Collection<JsonObject> = tables.getValue(table).values

    fun memberRow(babyId: String, userId: String): JsonObject? = tables.getValue("baby_members")["$babyId/$userId"]

    fun isMember(userId: String, babyId: String?): Boolean = babyId != null && memberRow(babyId, userId) != null

    fun babyOwner(babyId: String): String? = tables.getValue("babies")[babyId]?.get("owner_id").text

    /** Owners whose household supplies the user shares: the user and the owners of the user's babies. */
    fun supplyOwners(userId: String): Set<String> =
        linkedSetOf(userId) + rows("baby_members").filter { it["user_id"].text == userId }.mapNotNull { babyOwner(it["baby_id"].text!!) }

    /** Writes [row] as given plus the stamps (updated_at where the table has it and [row] has none, the next sync_revision). */
    fun store(table: String, row: JsonObject): JsonObject {
        val stamped = JsonObject(COLUMNS.getValue(table).associateWith { row[it] ?: JsonNull } + buildMap {
            if ("updated_at" in COLUMNS.getValue(table) && row["updated_at"].text == null) put("updated_at", JsonPrimitive(nowIso()))
            if (row["created_at"].text == null) put("created_at", JsonPrimitive(nowIso()))
            put("sync_revision", JsonPrimitive(backend.nextRevision()))
        })
        tables.getValue(table)[keyOf(table, stamped)] = stamped
        return stamped
    }

    /** An account deletion leaves its babies' families. */
    fun dropMember(userId: String) {
        tables.getValue("baby_members").values.removeIf { it["user_id"].text == userId }
    }

    fun handle(req: Req, table: String): Res {
        val columns = COLUMNS[table] ?: return pgError(404, "42P01", "relation \"public.$table\" does not exist")
        val user = when (val caller = backend.caller(req)) {
            is Caller.Refused -> return caller.res
            Caller.Anon -> null
            is Caller.User -> caller.user.id
        }
        val filters = try {
            parseFilters(req)
        } catch (e: IllegalArgumentException) {
            return pgError(400, "PGRST100", e.message ?: "failed to parse filter")
        }
        val prefer = req.header("Prefer").orEmpty()
        val matching = { rows(table).filter { row -> canRead(user, table, row) && filters.all { it(row) } } }
        val written: List<JsonObject> = when (req.method) {
            "GET", "HEAD" -> return json(200, JsonArray(page(req, matching())))
            "POST" -> {
                val incoming = when (val body = req.json) {
                    is JsonArray -> body.map { it as JsonObject }
                    is JsonObject -> listOf(body)
                    else -> return pgError(400, "PGRST102", "Empty or invalid json")
                }
                incoming.flatMap { it.keys }.firstOrNull { it !in columns }?.let { return unknownColumn(table, it) }
                // Only the Prefer resolution is read here, and on_conflict is dropped with the
                // other non-filter parameters. Duplicates are therefore always found on the table
                // key (id, or baby_id/user_id for baby_members). PostgREST would match on the
                // unique columns that on_conflict names.
                val resolution = Regex("resolution=([a-z-]+)").find(prefer)?.groupValues?.get(1)
                val plan = incoming.mapNotNull { row ->
                    val existing = tables.getValue(table)[keyOf(table, row)]
                    when {
                        existing == null -> if (!canWrite(user, table, null, row)) return rlsError(table) else row
                        resolution == "ignore-duplicates" -> null
                        resolution != "merge-duplicates" -> return pgError(409, "23505", "duplicate key value violates unique constraint \"${table}_pkey\"")
                        else -> JsonObject(existing - "updated_at" + row).also { if (!canWrite(user, table, existing, it)) return rlsError(table) }
                    }
                }
                plan.map { store(table, it) }
            }
            "PATCH" -> {
                val patch = req.json as? JsonObject ?: return pgError(400, "PGRST102", "Empty or invalid json")
                patch.keys.firstOrNull { it !in columns }?.let { return unknownColumn(table, it) }
                val plan = matching().map { old -> old to JsonObject(old - "updated_at" + patch) }
                if (plan.any { (old, new) -> !canWrite(user, table, old, new) }) return rlsError(table)
                plan.map { (old, new) -> tables.getValue(table).remove(keyOf(table, old)); store(table, new) }
            }
            "DELETE" -> matching().filter { canDelete(user, table, it) }.onEach { tables.getValue(table).remove(keyOf(table, it)) }
            else -> return pgError(405, "PGRST117", "Unsupported HTTP method: ${req.method}")
        }
        return if ("return=representation" in prefer) json(if (req.method == "POST") 201 else 200, JsonArray(written))
        else Res(if (req.method == "POST") 201 else 204, ByteArray(0))
    }

    // --- row access (the RLS policies) ---

    private fun babyOf(table: String, row: JsonObject): String? = if (table == "babies") row["id"].text else row["baby_id"].text

    private fun canRead(user: String?, table: String, row: JsonObject): Boolean = user != null && when (table) {
        "household_supply_items" -> row["owner_user_id"].text in supplyOwners(user)
        else -> isMember(user, babyOf(table, row))
    }

    /** Insert ([old] null) or update: the old row must be the user's to write, and so must the new one. */
    private fun canWrite(user: String?, table: String, old: JsonObject?, new: JsonObject): Boolean = user != null && when (table) {
        // Babies are created through create_baby; only their owner edits them and the owner stays.
        "babies" -> old != null && old["owner_id"].text == user && new["owner_id"].text == user
        // Families change only through the join-request RPCs.
        "baby_members" -> false
        "household_supply_items" -> listOfNotNull(old, new).all { it["owner_user_id"].text in supplyOwners(user) }
        else -> listOfNotNull(old, new).all { isMember(user, babyOf(table, it)) }
    }

    /** The owner removes members (kick); a member removes itself (leave); the owner row stays. */
    private fun canDelete(user: String?, table: String, row: JsonObject): Boolean = when (table) {
        "baby_members" -> row["role"].text != "owner" && (row["user_id"].text == user || babyOwner(row["baby_id"].text!!) == user)
        "babies" -> false
        else -> canWrite(user, table, row, row)
    }

    // --- query parsing ---

    private fun parseFilters(req: Req): List<(JsonObject) -> Boolean> = req.query.entries().flatMap { (name, values) ->
        values.mapNotNull { value ->
            when (name) {
                "select", "order", "limit", "offset", "columns", "on_conflict" -> null
                "and" -> splitTop(value.removeSurrounding("(", ")")).map { condition(it.substringBefore('.'), it.substringAfter('.')) }
                    .let { all -> { row: JsonObject -> all.all { it(row) } } }
                "or" -> throw IllegalArgumentException("or=() is not served by the stand-in")
                else -> condition(name, value)
            }
        }
    }

    /**
     * Only eq, neq, gt, gte, lt, lte, is and in are served. PostgREST's like, ilike, fts, cs, cd,
     * the not. prefix and its other operators answer 400 here. A JSON path such as data->>key is
     * looked up as a literal column name, so it reads as an absent value; PostgREST would follow
     * the path.
     */
    private fun condition(column: String, opValue: String): (JsonObject) -> Boolean {
        val op = opValue.substringBefore('.')
        val raw = opValue.substringAfter('.').removeSurrounding("\"")
        return when (op) {
            "eq" -> { row -> compare(row[column], raw) == 0 }
            "neq" -> { row -> row[column].text != null && compare(row[column], raw) != 0 }
            "gt" -> { row -> (compare(row[column], raw) ?: -2) > 0 }
            "gte" -> { row -> (compare(row[column], raw) ?: -2) >= 0 }
            "lt" -> { row -> (compare(row[column], raw) ?: 2) < 0 }
            "lte" -> { row -> (compare(row[column], raw) ?: 2) <= 0 }
            "is" -> { row ->
                val v = row[column]
                when (raw) { "null" -> v == null || v is JsonNull; else -> v.text == raw }
            }
            "in" -> { row -> splitTop(raw.removeSurrounding("(", ")")).any { compare(row[column], it.removeSurrounding("\"")) == 0 } }
            else -> throw IllegalArgumentException("operator $op is not served by the stand-in")
        }
    }

    /**
     * select= is skipped with the other non-filter parameters, so rows come back with every
     * column. PostgREST returns only the listed columns and embeds any related tables asked for.
     */
    private fun page(req: Req, rows: List<JsonObject>): List<JsonObject> {
        var result = rows
        // Only a desc suffix is read. PostgREST's nullsfirst and nullslast modifiers are ignored
        // here, so nulls stay last when ascending and first when descending, because compareValues
        // ranks null after any value and desc reverses that.
        req.query["order"]?.split(',')?.reversed()?.forEach { term ->
            val parts = term.split('.')
            val byColumn = Comparator<JsonObject> { a, b -> compareValues(a[parts[0]], b[parts[0]]) }
            result = result.sortedWith(if (parts.getOrNull(1) == "desc") byColumn.reversed() else byColumn)
        }
        // Paging comes only from the offset and limit query parameters. The Range request header,
        // which PostgREST also honours, is not read here.
        val offset = req.query["offset"]?.toInt() ?: 0
        val limit = req.query["limit"]?.toInt() ?: Int.MAX_VALUE
        return result.drop(offset).take(limit)
    }

    private fun keyOf(table: String, row: JsonObject): String =
        if (table == "baby_members") "${row["baby_id"].text}/${row["user_id"].text}" else row["id"].text.orEmpty()

    private fun unknownColumn(table: String, column: String) =
        pgError(400, "PGRST204", "Could not find the '$column' column of '$table' in the schema cache")

    private fun rlsError(table: String) =
        pgError(403, "42501", "new row violates row-level security policy for table \"$table\"")

    companion object {
        val COLUMNS: Map<String, List<String>> = mapOf(
            "babies" to "id owner_id nick_name birthday gender avatar_path theme_color due_date premature_correction is_default share_code deleted created_at updated_at sync_revision fridge_ttl_days vaccine_plan title",
            "baby_members" to "baby_id user_id role created_at relation sync_revision",
            "traces" to "id baby_id type time record_data note photo_path deleted trashed_at recorded_by_user_id recorded_by_label created_at updated_at sync_revision",
            "milk_inventory_lots" to "id baby_id amount_ml remaining_ml location status stored_at expires_at thawed note deleted created_at updated_at sync_revision",
            "household_supply_items" to "id owner_user_id name used_in unit remaining_qty grams_per_scoop ml_per_scoop note deleted created_at updated_at sync_revision size unopened_expiry opened_on open_shelf_days",
            "vaccine_plan_entries" to "id baby_id template_key vaccine_name dose_number total_doses recommended_age_months recommended_date included completed actual_date trace_id deleted created_at updated_at sync_revision",
            "reminder_rules" to "id baby_id type interval_hours deleted created_at updated_at sync_revision",
            "checklist_items" to "id baby_id title note schedule_kind daily_minutes interval_hours schedule_day start_date last_completed_at deleted created_at updated_at sync_revision",
            "packs" to "id baby_id name preset_key icon sort_order deleted created_at updated_at sync_revision",
            "pack_sections" to "id pack_id baby_id name sort_order deleted created_at updated_at sync_revision",
            "pack_items" to "id pack_id baby_id name checked sort_order deleted created_at updated_at sync_revision section_id",
            "soothe_recordings" to "id baby_id name duration_ms size_bytes object_key deleted created_at updated_at sync_revision",
            "custom_record_types" to "id baby_id name icon color measure number_title number_unit tag_title tag_options has_note sort_order deleted created_at updated_at sync_revision",
            "food_marks" to "id baby_id name level reactions note deleted created_at updated_at sync_revision",
            "care_names" to "id baby_id kind name unit sort_order deleted created_at updated_at sync_revision",
        ).mapValues { it.value.split(' ') }
    }
}

internal fun pgError(status: Int, code: String, message: String) = json(status, buildJsonObject {
    put("code", code); put("message", message); put("details", JsonNull); put("hint", JsonNull)
})

/** Compares a stored value with filter text the way Postgres would for its type: number, timestamp, else text. */
private fun compare(value: JsonElement?, raw: String): Int? {
    val v = value.text ?: return null
    v.toBigDecimalOrNull()?.let { n -> raw.toBigDecimalOrNull()?.let { return n.compareTo(it) } }
    instantOrNull(v)?.let { t -> instantOrNull(raw)?.let { return t.compareTo(it) } }
    return v.compareTo(raw)
}

private fun compareValues(a: JsonElement?, b: JsonElement?): Int {
    val bt = b.text ?: return if (a.text == null) 0 else -1
    return compare(a, bt) ?: 1 // nulls last
}

private fun instantOrNull(text: String): Instant? = runCatching { Instant.parse(text) }.getOrNull()
    ?: runCatching { java.time.OffsetDateTime.parse(text).toInstant() }.getOrNull()

/** Splits `a,b,"c,d"` at top-level commas. */
private fun splitTop(text: String): List<String> {
    val parts = mutableListOf<String>()
    var depth = 0
    var quoted = false
    val current = StringBuilder()
    for (c in text) {
        when {
            c == '"' -> quoted = !quoted
            !quoted && c == '(' -> depth++
            !quoted && c == ')' -> depth--
            !quoted && depth == 0 && c == ',' -> { parts += current.toString(); current.clear(); continue }
        }
        current.append(c)
    }
    if (current.isNotEmpty()) parts += current.toString()
    return parts
}
