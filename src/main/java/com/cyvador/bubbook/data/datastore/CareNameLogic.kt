/*
 * Pure helpers that build per-user, per-baby storage keys, encode and decode JSON, and validate
 * edits to care names, tags and medicine units. Add, rename and delete take the preset and custom
 * lists and return a new list without mutating their inputs, so the caller must persist the result
 * itself. Bad user input comes back as a Rejected result carrying a string resource. Broken
 * invariants throw IllegalStateException from check, such as an unknown kind, an anonymous user,
 * editing a preset or a corrupt stored map. The medicine unit map stays aligned with renames and
 * deletes through movedMedicineUnit and withoutMedicineUnit.
 */
package com.cyvador.bubbook.data.datastore

import com.cyvador.bubbook.R
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/* === DataStore key 工厂 === */

/** 养护 kind */
const val CARE_KIND_FOOD = "food"

const val CARE_KIND_MEDICINE = "medicine"
const val CARE_KIND_TONIC = "tonic"
const val CARE_KIND_BATH = "bath"

/**
 * Whitelist checked by careNameKey, so a kind outside it, e.g. "toy", makes key creation throw.
 */
private val CARE_KINDS = setOf(CARE_KIND_FOOD, CARE_KIND_MEDICINE, CARE_KIND_TONIC, CARE_KIND_BATH)

@Suppress("ThrowsCount")
fun careNameKey(kind: String, userId: String, babyId: String): String {
    // 1. 显式白名单，未知 kind 直接抛
    check(kind in CARE_KINDS) { "未知常用名种类: $kind" }
    // 2. 显式前置校验
    check(userId.isNotBlank() && userId != "anonymous") { "常用名必须绑定已登录用户" }
    check(babyId.isNotBlank()) { "常用名必须绑定宝宝" }
    // The key layout is kind/userId/babyId, e.g. food/u1/b1, so each kind, user and baby gets a
    // separate list.
    return "$kind/$userId/$babyId"
}

/* === JSON（不输出默认值） === */

private val json = Json { encodeDefaults = false }
/**
 * Lists are stored as a JSON array, e.g. ["a","b"]. decodeCareNames throws on malformed text
 * instead of returning an empty list.
 */
fun encodeCareNames(names: List<String>): String = json.encodeToString(ListSerializer(String.serializer()), names)
fun decodeCareNames(raw: String): List<String> = json.decodeFromString(ListSerializer(String.serializer()), raw)

/** 每条常用名（自定义）最多 20 字 */
const val CARE_NAME_MAX_LEN = 20

/* === 名称「添加」校验 === */

/**
 * 给定当前 preset / custom 列表与用户原始输入，返回添加结果。
 *
 * - 空白（去空格后）：拒绝
 * - 超 20 字：拒绝
 * - 已在 preset 或 custom 中：不新增，返回 [CareNameAddResult.AlreadyKnown]
 * - 其余：append（custom 尾部追加），返回 [CareNameAddResult.Appended]
 */
fun tryAddCareName(
    presets: List<String>,
    custom: List<String>,
    raw: String,
): CareNameAddResult {
    // Trimming first means "  milk " becomes "milk", and both the length limit and the duplicate
    // check see the trimmed text.
    val name = raw.trim()
    if (name.isEmpty()) return CareNameAddResult.Rejected(R.string.care_name_empty)
    // Length counts UTF-16 chars, so a name of 20 Chinese characters passes and one of 21 is
    // rejected.
    if (name.length > CARE_NAME_MAX_LEN) {
        return CareNameAddResult.Rejected(R.string.care_name_too_long)
    }
    // The duplicate check is exact and case-sensitive, so "Milk" and "milk" can both exist.
    if (name in presets || name in custom) {
        return CareNameAddResult.AlreadyKnown(name)
    }
    // The new name goes at the end, keeping the existing order, and the passed custom list is not
    // modified.
    return CareNameAddResult.Appended(name = name, custom = custom + name)
}

/**
 * 从历史记录补回自定义常用名。吞掉空白 / 已存在 / 空串，幂等。
 * 返回新 custom 列表，若无变化返回 null。
 */
fun mergeHistoricalCareName(
    presets: List<String>,
    custom: List<String>,
    name: String,
): List<String>? {
    val n = name.trim()
    // Null means no write is needed. Merging the same name again after the first result is saved
    // returns null.
    return if (n.isEmpty() || n in presets || n in custom) {
        null
    } else {
        custom + n
    }
}

/* === 名称「重命名 / 删除」 === */

/**
 * 重命名自定义常用名。预置名不可改（抛）；改成自己则列表不变；重名拒。
 */
@Suppress("ThrowsCount")
fun tryRenameCareName(
    presets: List<String>,
    custom: List<String>,
    from: String,
    rawTo: String,
): CareNameRenameResult {
    // 仅自定义可改
    check(from !in presets) { "预置名称不能改" }
    // A preset or unknown `from` is a caller error and throws, unlike bad input in `to`, which
    // returns Rejected.
    check(from in custom) { "只能改自定义名称" }

    val to = rawTo.trim()
    if (to.isEmpty()) return CareNameRenameResult.Rejected(R.string.care_name_empty)
    if (to.length > CARE_NAME_MAX_LEN) {
        return CareNameRenameResult.Rejected(R.string.care_name_too_long)
    }
    // This must run before the duplicate check, because `from` is itself in custom and would
    // otherwise be rejected as a duplicate.
    if (to == from) return CareNameRenameResult.Renamed(name = to, custom = custom)
    if (to in presets || to in custom) {
        return CareNameRenameResult.Rejected(R.string.care_name_dup)
    }
    // Each renamed entry keeps its position, e.g. [a,b,c] with b renamed to x gives [a,x,c].
    val newCustom = custom.map { if (it == from) to else it }
    return CareNameRenameResult.Renamed(name = to, custom = newCustom)
}

/**
 * 删除自定义常用名。预置名不可删；不在自定义列表中则抛。
 */
@Suppress("ThrowsCount")
fun tryDeleteCareName(
    presets: List<String>,
    custom: List<String>,
    name: String,
): List<String> {
    check(name !in presets) { "预置名称不能删" }
    check(name in custom) { "只能删除自定义名称" }
    // Removes every copy of name, though add and merge above never create duplicates.
    return custom.filter { it != name }
}

/* === 标签校验（trim + 去重 + 20 字上限 + 非空）=== */
/** 标签上限：沿用 20 字 */
fun requireCareTags(tags: List<String>): List<String> =
    tags
        .asSequence()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .onEach { check(it.length <= CARE_NAME_MAX_LEN) { "标签最多 $CARE_NAME_MAX_LEN 个字" } }
        .distinct()
        .toList()

/*
    把 selected 标签按 预置 → 自定义 → **孤儿**（本条独有） 排序。

    孤儿标签：本条已选但在 preset/custom 都没登记的标签。校验不齐直接 crash 暴露不一致。
*/
fun orderedCareTags(
    selected: Collection<String>,
    presets: List<String>,
    custom: List<String>,
    orphans: List<String>,
): List<String> {
    val sel = selected.toSet()
    val p = presets.filter { it in sel } // 显式排序
    val c = custom.filter { it in sel }
    val known = (presets + custom).toSet()
    // An orphan that is also in presets or custom is already placed earlier, so it is excluded
    // here to avoid listing it twice.
    val o = orphans.filter { it in sel && it !in known }
    // Any selected tag found in none of the three lists makes the check below throw, e.g. selected
    // {x} with all lists empty.
    val unknown = sel.filter { it !in known && it !in o.toSet() } // 显式校验（会抛）
    check(unknown.isEmpty()) { "标签不在预置、自定义或本条孤儿中: $unknown" }
    // Example: presets [a,b], custom [c], orphans [z] and selected {z,c,a} give [a,c,z].
    return p + c + o
}

/* === 补剂单位 key 工厂 === */

@Suppress("ThrowsCount")
fun tonicUnitKey(userId: String, babyId: String): String {
    check(userId.isNotBlank() && userId != "anonymous") { "补剂单位必须绑定已登录用户" }
    check(babyId.isNotBlank()) { "补剂单位必须绑定宝宝" }
    // The "tonic-unit/" prefix differs from careNameKey's "tonic/" prefix, so unit data and
    // care-name lists for the same user and baby get distinct keys.
    return "tonic-unit/$userId/$babyId"
}

/** 药品单位表 key（Map<药名,单位>） */
@Suppress("ThrowsCount")
fun medicineUnitKey(userId: String, babyId: String): String {
    check(userId.isNotBlank() && userId != "anonymous") { "药品单位必须绑定已登录用户" }
    check(babyId.isNotBlank()) { "药品单位必须绑定宝宝" }
    return "medicine-unit/$userId/$babyId"
}

/** 药品默认名库首次落库标记 key */
@Suppress("ThrowsCount")
fun medicineCatalogSeededKey(userId: String, babyId: String): String {
    check(userId.isNotBlank() && userId != "anonymous") { "药品目录必须绑定已登录用户" }
    check(babyId.isNotBlank()) { "药品目录必须绑定宝宝" }
    return "medicine-seeded/$userId/$babyId"
}

/** 药品单位表 encode（json map） */
@Suppress("ThrowsCount")
fun encodeMedicineUnits(units: Map<String, String>): String =
    json.encodeToString(MapSerializer(String.serializer(), String.serializer()), units)

/** 药品单位表 decode（结构坏（key/value 为空、单位过长）直接 crash —— 暴露脏数据） */
@Suppress("ThrowsCount")
fun decodeMedicineUnits(raw: String): Map<String, String> =
    json.decodeFromString(MapSerializer(String.serializer(), String.serializer()), raw).also { map ->
        map.forEach { (name, unit) ->
            check(name.isNotBlank()) { "药品单位表药名为空" }
            // Validation runs after decoding, so one bad entry makes the whole load throw instead
            // of being skipped. The 8-char limit matches withRememberedMedicineUnit.
            check(unit.isNotBlank() && unit.length <= MEDICINE_UNIT_MAX_LEN) { "药品单位表损坏: $name=$unit" }
        }
    }

/** 药名改名时把单位表里的旧条目迁到新名字（保留单位；新名同旧名或旧名不在表里 → no-op；空串 crash） */
@Suppress("ThrowsCount")
fun movedMedicineUnit(
    units: Map<String, String>,
    from: String,
    to: String,
): Map<String, String> {
    val oldName = from.trim()
    // Trimming matches keys written by withRememberedMedicineUnit, which also trims.
    val newName = to.trim()
    check(oldName.isNotEmpty()) { "药名为空" }
    check(newName.isNotEmpty()) { "药名为空" }
    if (oldName == newName) return units
    // If the old name has no entry, units is returned unchanged and no default unit is added for
    // the new name.
    val unit = units[oldName] ?: return units
    // An existing unit under the new name is overwritten, e.g. {A:ml, B:g} with A moved to B gives
    // {B:ml}.
    return units - oldName + (newName to unit)
}

/** 药名删除时把单位表里的条目一并去掉（空串 crash） */
@Suppress("ThrowsCount")
fun withoutMedicineUnit(
    units: Map<String, String>,
    name: String,
): Map<String, String> {
    val n = name.trim()
    check(n.isNotEmpty()) { "药名为空" }
    // Removing a name that has no entry returns an equal map.
    return units - n
}

/** 记住该药名的单位。药名空串 / 单位空或超 8 字 → crash（暴露脏数据） */
@Suppress("ThrowsCount")
fun withRememberedMedicineUnit(
    units: Map<String, String>,
    name: String,
    unit: String,
): Map<String, String> {
    val n = name.trim()
    check(n.isNotEmpty()) { "药名为空" }
    val u = unit.trim()
    check(u.isNotEmpty()) { "单位为空不能记住" }
    check(u.length <= MEDICINE_UNIT_MAX_LEN) { "单位超过 $MEDICINE_UNIT_MAX_LEN 个字" }
    // Adds or replaces the entry, e.g. remembering A with " mg " over {A:ml} gives {A:mg}.
    return units + (n to u)
}

/** 药品单位最长字数 */
const val MEDICINE_UNIT_MAX_LEN = 8

/** 药品单位默认值 */
const val MEDICINE_UNIT_DEFAULT = "ml"

/** 药品「随症」固定 unit */
const val MEDICINE_UNIT_AS_NEEDED = "asneeded"
