/*
 * Builds and maintains each baby's lists of frequently used care names with optional units.
 * initialCareNames seeds rows once from legacy lists and presets. diffCareNames turns an edited
 * list into only the rows that must change. activeCatalog turns stored rows back into the visible
 * ordered list and its unit map. Removed names are kept as deleted rows, every produced row is
 * dirty, and invalid names or units throw instead of being stored.
 */
package com.cyvador.bubbook.data.care

import com.cyvador.bubbook.data.nextLocalChangeTime
import java.util.UUID

private val CATALOG_KINDS = setOf("food", "medicine", "tonic", "bath")

/** 迁移时从旧名单创建常用名行；已有行时不再导入。 */
fun initialCareNames(
    existing: List<CareNameEntity>,
    babyId: UUID,
    kind: String,
    legacyNames: List<String>,
    legacyUnits: Map<String, String>,
    legacySeeded: Boolean,
    presets: List<String>,
    presetUnits: Map<String, String>,
    defaultUnit: String,
    now: Long,
): List<CareNameEntity> {
    requireKind(kind)
    // Import runs only against an empty table, so a repeated migration returns nothing and cannot
    // duplicate rows.
    if (existing.isNotEmpty()) return emptyList()
    check(now > 0) { "导入时间必须大于 0" }
    val imported = importedNames(legacyNames)
    // Presets go first, so presets [A, B] with legacy [B, C] give [A, B, C] when unseeded;
    // distinct keeps each name's first position.
    val names = when (kind) {
        // 已种入过预置药时只保留旧名单，名单外的预置药在下面记为删除行。
        "medicine" -> if (legacySeeded) {
            imported
        } else {
            (presets + imported).distinct()
        }
        "tonic" -> {
            check(!legacySeeded) { "补剂没有种入标记" }
            (presets + imported).distinct()
        }
        "food", "bath" -> {
            check(presets.isEmpty() && presetUnits.isEmpty() && defaultUnit.isEmpty()) { "辅食和洗澡的预置不入库" }
            check(legacyUnits.all { (_, unit) -> unit.isEmpty() }) { "辅食和洗澡没有单位" }
            imported
        }
        else -> error("未知常用名种类: $kind")
    }
    val nameRows = names.mapIndexed { index, name ->
        val unit = resolvedUnit(kind, name, legacyUnits, presetUnits, defaultUnit)
        // 自动种入的预置行保留 0 时间戳，其余行记为本地修改。
        val updatedAt = if (isAutomaticSeed(name, unit, index, names, presets, presetUnits, defaultUnit, legacyUnits)) {
            0L
        } else {
            nextLocalChangeTime(0L, now)
        }
        newRow(babyId, kind, name, unit, index, deleted = false, updatedAt = updatedAt, now = now)
    }
    // Presets missing from the final list are written as deleted rows at their preset position, so
    // the removal itself is stored.
    val deletedRows = presets.filterNot { it in names }.map { preset ->
        val unit = presetUnits[preset] ?: defaultUnit
        requireCatalogUnit(kind, preset, unit)
        newRow(babyId, kind, preset, unit, presets.indexOf(preset), deleted = true, updatedAt = nextLocalChangeTime(0L, now), now = now)
    }
    return nameRows + deletedRows
}

/** 计算保存常用名表所需改动的行；名单外的行标记删除而不是丢弃。 */
fun diffCareNames(
    existing: List<CareNameEntity>,
    kind: String,
    babyId: UUID,
    names: List<String>,
    units: Map<String, String>,
    now: Long,
): List<CareNameEntity> {
    requireKind(kind)
    check(now > 0) { "保存时间必须大于 0" }
    check(existing.all { it.babyId == babyId && it.kind == kind }) { "常用名不属于这个宝宝或种类" }
    // Unlike import, saving rejects blank, untrimmed or repeated names instead of tidying them.
    val cleanNames = distinctNames(names)
    val namesWithUnits = cleanNames.toSet()
    // Every unit key must be a listed name; a missing unit is caught later by storedUnit.
    check(units.keys.all { it in namesWithUnits }) { "单位表有名单外的名字" }
    val existingById = existing.associateBy { it.id }
    val changedRows = mutableListOf<CareNameEntity>()
    cleanNames.forEachIndexed { index, name ->
        val unit = storedUnit(kind, name, units)
        val id = careNameId(babyId, kind, name)
        // Rows are matched by the id careNameId derives from baby, kind and name, so a renamed
        // entry becomes a new row and the old name is deleted below.
        val row = existingById[id]
        if (row == null) {
            changedRows += newRow(babyId, kind, name, unit, index, deleted = false, updatedAt = nextLocalChangeTime(0L, now), now = now)
        } else if (row.unit != unit || row.sortOrder != index || row.deleted) {
            changedRows += row.copy(unit = unit, sortOrder = index, deleted = false, dirty = true, updatedAt = nextLocalChangeTime(row.updatedAt, now))
        }
    }
    // 名单外仍未删除的行记为删除。
    existing.filter { !it.deleted && it.name !in namesWithUnits }.forEach { row ->
        changedRows += row.copy(deleted = true, dirty = true, updatedAt = nextLocalChangeTime(row.updatedAt, now))
    }
    return changedRows
}

/** 生成可见名单与单位表。 */
fun activeCatalog(rows: List<CareNameEntity>): Pair<List<String>, Map<String, String>> {
    // Ties in sortOrder are broken by name so the order is stable.
    val active = rows.filter { !it.deleted }.sortedWith(compareBy<CareNameEntity> { it.sortOrder }.thenBy { it.name })
    val names = active.map { it.name }
    // Throws if two live rows share a name, since the unit map would keep only one.
    check(names.size == names.toSet().size) { "常用名重复" }
    return names to active.associate { it.name to it.unit }
}

private fun requireKind(kind: String) {
    check(kind in CATALOG_KINDS) { "未知常用名种类: $kind" }
}

/**
 * Legacy input is tidied rather than rejected: [" A", "A", ""] becomes [A]; only names over 20
 * characters throw.
 */
private fun importedNames(names: List<String>): List<String> = names.mapNotNull { raw ->
    val name = raw.trim()
    if (name.isEmpty()) return@mapNotNull null
    check(name.length <= 20) { "常用名超过 20 个字" }
    name
}.toSet().toList()

private fun distinctNames(names: List<String>): List<String> {
    val seen = mutableSetOf<String>()
    return names.map { raw ->
        val name = raw.trim()
        check(name.isNotEmpty()) { "常用名为空" }
        check(name.length <= 20) { "常用名超过 20 个字" }
        check(raw == name) { "常用名未整理: $raw" }
        check(seen.add(name)) { "常用名重复: $name" }
        name
    }
}

private fun resolvedUnit(
    kind: String,
    name: String,
    legacyUnits: Map<String, String>,
    presetUnits: Map<String, String>,
    defaultUnit: String,
): String {
    if (kind == "food" || kind == "bath") return ""
    // 旧单位优先，其次预置单位，最后默认单位。
    val legacy = legacyUnits[name]?.trim().orEmpty()
    val unit = legacy.ifEmpty { presetUnits[name] ?: defaultUnit }
    requireCatalogUnit(kind, name, unit)
    return unit
}

/**
 * Food and bath must arrive without a unit and store an empty one; other kinds require a unit,
 * trimmed before validation.
 */
private fun storedUnit(kind: String, name: String, units: Map<String, String>): String {
    val raw = units[name]
    return when (kind) {
        "food", "bath" -> {
            check(raw.isNullOrEmpty()) { "辅食和洗澡没有单位: $name" }
            ""
        }
        else -> {
            val unit = checkNotNull(raw?.trim()) { "没有单位: $name" }
            requireCatalogUnit(kind, name, unit)
            unit
        }
    }
}

private fun requireCatalogUnit(kind: String, name: String, unit: String) {
    check(!(kind == "tonic" && unit == "asneeded")) { "补剂不支持适量单位: $name" }
    // The empty default unit therefore fails for medicine and tonic.
    check(unit.length in 1..8) { "单位不合法: $name=$unit" }
}

/**
 * True only for a preset with its preset unit, no conflicting legacy unit, presets kept in preset
 * order, and no later than the first custom name. With presets [A, B, C] and names [A, B, X, C], A
 * and B qualify but C at index 3 does not; [B, A] fails the order check.
 */
private fun isAutomaticSeed(
    name: String,
    unit: String,
    index: Int,
    activeNames: List<String>,
    presets: List<String>,
    presetUnits: Map<String, String>,
    defaultUnit: String,
    legacyUnits: Map<String, String>,
): Boolean {
    if (name !in presets) return false
    val presetUnit = presetUnits[name] ?: defaultUnit
    if (unit != presetUnit) return false
    val legacyUnit = legacyUnits[name]?.trim().orEmpty()
    if (legacyUnit.isNotEmpty() && legacyUnit != presetUnit) return false
    val activePresets = activeNames.filter { it in presets }
    val presetPrefix = presets.filter { it in activePresets }
    if (activePresets != presetPrefix) return false
    val firstCustomIndex = activeNames.indexOfFirst { it !in presets }
    // 只有排在第一个自定义名之前的预置才算自动种入。
    return firstCustomIndex == -1 || index <= firstCustomIndex
}

/**
 * Every new row is dirty and created at now; only updatedAt varies by caller.
 */
private fun newRow(
    babyId: UUID,
    kind: String,
    name: String,
    unit: String,
    sortOrder: Int,
    deleted: Boolean,
    updatedAt: Long,
    now: Long,
) = CareNameEntity(
    id = careNameId(babyId, kind, name),
    babyId = babyId,
    kind = kind,
    name = name,
    unit = unit,
    sortOrder = sortOrder,
    deleted = deleted,
    dirty = true,
    createdAt = now,
    updatedAt = updatedAt,
)
