/*
 * Pure functions for the per-user, per-baby list of enabled record types, stored as JSON string
 * arrays. Key builders name the DataStore entries. Encode and decode wrap kotlinx JSON and
 * validate each list through requireEnabledTypes or requireCustomPrefKeys. The remaining functions
 * derive new lists from an already-validated stored list: seeded additions, merges with live
 * custom ids, toggles and reorders. Callers decode, transform, then encode; a null raw value means
 * the entry was never stored and yields the default order.
 */
package com.cyvador.bubbook.data.datastore

import com.cyvador.bubbook.data.traces.TraceTypes
import kotlinx.serialization.json.Json
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * 记录类型偏好纯函数。
 * 内置类型 id = [TraceTypes.declared] 去掉 custom；自定义 id 为 UUID 形态（见 customTypePrefKey）。
 * JSON 编码前与解码后一律 requireEnabledTypes 校验。
 */
private val customTypePrefKey = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")

private val json = Json { encodeDefaults = false }

/** 首装默认使用中序（不含自定义记录） */
val DEFAULT_ENABLED_TYPES: List<String> = run {
    val ids = listOf(
        "breast", "bottle", "diaper", "sleep", "growth", "pump", "food", "medicine", "tonic",
        "temperature", "vaccine", "walk", "bath", "jaundice", "first", "diary",
    )
    check(ids.size == ids.toSet().size) { "默认使用中序含重复键" }
    check(ids.toSet() == TraceTypes.declared - setOf("custom")) {
        "默认使用中序必须是内置类型的一个排列，自定义记录不进此表"
    }
    ids
}

/** 未使用区内置类型的展示顺序 */
val UNUSED_TYPE_ORDER: List<String> = listOf(
    "breast",
    "bottle",
    "pump",
    "diaper",
    "growth",
    "sleep",
    "walk",
    "bath",
    "food",
    "medicine",
    "tonic",
    "temperature",
    "vaccine",
    "jaundice",
    "first",
    "diary",
)

/**
 * Whole-string match, so an id with surrounding text or braces is rejected; hex digits may be
 * either case.
 */
fun isCustomRecordTypePrefKey(key: String): Boolean = customTypePrefKey.matches(key)

fun isBuiltinRecordTypeKey(key: String): Boolean = key in TraceTypes.declared && key != "custom"

/** 走路一次性 seeded 持久化键 */
fun recordTypeWalkSeededKey(userId: String, babyId: String): String {
    // Blank ids or the "anonymous" user throw, so no key is built without a logged-in user and a
    // baby; for example ("u1","b2") gives "walk_seeded_u1_b2".
    check(userId.isNotBlank() && userId != "anonymous") { "记录类型偏好必须绑定已登录用户" }
    check(babyId.isNotBlank()) { "记录类型偏好必须绑定宝宝" }
    return "walk_seeded_${userId}_$babyId"
}

/**
 * 走路一次性补 enabled：未 seeded 且 raw 存在且不含 walk 才追加；
 * raw==null 直接返回默认。
 */
fun seedWalkEnabled(raw: String?, alreadySeeded: Boolean): List<String> {
    // Decoding comes first, so a corrupt stored value throws even when already seeded.
    val enabled = decodeEnabledTypes(raw)
    if (alreadySeeded) return enabled
    // A null raw value yields the defaults, which already contain walk, so nothing is added.
    if (raw == null) return enabled
    // Appends at the end; for example ["breast","diaper"] becomes ["breast","diaper","walk"].
    return if (enabled.contains("walk")) enabled else enabled + "walk"
}

/** 洗浴一次性 seeded 持久化键 */
fun recordTypeBathSeededKey(userId: String, babyId: String): String {
    check(userId.isNotBlank() && userId != "anonymous") { "记录类型偏好必须绑定已登录用户" }
    check(babyId.isNotBlank()) { "记录类型偏好必须绑定宝宝" }
    return "bath_seeded_${userId}_$babyId"
}

/**
 * 洗浴一次性补 enabled：未 seeded 且 raw 存在且不含 bath 才追加；
 * raw==null 直接返回默认。
 */
fun seedBathEnabled(raw: String?, alreadySeeded: Boolean): List<String> {
    // Same rule as the walk seeding, applied to bath.
    val enabled = decodeEnabledTypes(raw)
    if (alreadySeeded) return enabled
    if (raw == null) return enabled
    return if (enabled.contains("bath")) enabled else enabled + "bath"
}

/** 标记（黄疸+初体验）一次性 seeded 持久化键 */
fun recordTypeMarksSeededKey(userId: String, babyId: String): String {
    check(userId.isNotBlank() && userId != "anonymous") { "记录类型偏好必须绑定已登录用户" }
    check(babyId.isNotBlank()) { "记录类型偏好必须绑定宝宝" }
    return "marks_seeded_${userId}_$babyId"
}

/**
 * 标记（黄疸+初体验）一次性补 enabled：未 seeded 且 raw 存在时，
 * 分别缺 jaundice/first 才追加到末尾。raw==null 不补。
 */
fun seedMarksEnabled(raw: String?, alreadySeeded: Boolean): List<String> {
    var enabled = decodeEnabledTypes(raw)
    if (alreadySeeded) return enabled
    if (raw == null) return enabled
    // Each key is checked independently, and jaundice is appended before first; for example
    // ["breast","first"] becomes ["breast","first","jaundice"].
    if (!enabled.contains("jaundice")) enabled = enabled + "jaundice"
    if (!enabled.contains("first")) enabled = enabled + "first"
    return enabled
}

/** 已隐藏的自定义 id 持久化键 */
fun recordTypeCustomHiddenKey(userId: String, babyId: String): String {
    check(userId.isNotBlank() && userId != "anonymous") { "记录类型偏好必须绑定已登录用户" }
    check(babyId.isNotBlank()) { "记录类型偏好必须绑定宝宝" }
    return "custom_hidden_${userId}_$babyId"
}

/** 按当前登录用户 + 宝宝绑定的持久化键 */
fun recordTypeEnabledKey(userId: String, babyId: String): String {
    check(userId.isNotBlank() && userId != "anonymous") { "记录类型偏好必须绑定已登录用户" }
    check(babyId.isNotBlank()) { "记录类型偏好必须绑定宝宝" }
    return "enabled_${userId}_$babyId"
}

/** 自定义类型 id：仅校验查重与 UUID 形态 */
fun requireCustomPrefKeys(keys: List<String>) {
    // Only duplicates and id shape are checked; whether the custom type still exists is not
    // checked here.
    check(keys.size == keys.toSet().size) { "自定义类型偏好含重复 id: $keys" }
    val bad = keys.filterNot { isCustomRecordTypePrefKey(it) }
    check(bad.isEmpty()) { "自定义类型偏好不是类型 id: $bad" }
}

/**
 * 校验给定键集合可作为记录类型偏好值。
 * 内置类型为 [TraceTypes.declared] 去掉 custom；自定义记录为 UUID 形态（见 customTypePrefKey）；
 * 自定义记录本体不进记录类型偏好表；其他未知键拒绝。返回原列表供链式。
 */
fun requireEnabledTypes(keys: List<String>): List<String> {
    // Duplicates are checked before any per-key check. "custom" gets its own message even though
    // it would also fail the unknown-key test.
    check(keys.size == keys.toSet().size) { "记录类型偏好含重复键: $keys" }
    for (k in keys) {
        if (k == "custom") { throw IllegalStateException("自定义记录不进记录类型偏好") }
        if (!isBuiltinRecordTypeKey(k) && !isCustomRecordTypePrefKey(k)) {
            throw IllegalStateException("未知记录类型键: $k")
        }
    }
    return keys
}

/** JSON 编码前 requireEnabledTypes 校验 */
fun encodeEnabledTypes(keys: List<String>): String = json.encodeToString(
    ListSerializer(String.serializer()), requireEnabledTypes(keys),
)

/** null 表示该键从未存过（首装），返回默认；存过则 decode + requireEnabledTypes 校验。 */
fun decodeEnabledTypes(raw: String?): List<String> {
    if (raw == null) return DEFAULT_ENABLED_TYPES
    // Input that is not a JSON string array throws from kotlinx before validation runs.
    return requireEnabledTypes(json.decodeFromString(ListSerializer(String.serializer()), raw))
}

/** 已隐藏的自定义 id 编码为 JSON 数组 */
fun encodeHiddenCustomIds(keys: List<String>): String {
    requireCustomPrefKeys(keys)
    return json.encodeToString(ListSerializer(String.serializer()), keys)
}

/** 已隐藏的自定义 id 解码；null 返回空列表 */
fun decodeHiddenCustomIds(raw: String?): List<String> = when {
    // Unlike enabled types, a missing hidden list means nothing is hidden, not a default set.
    raw == null -> emptyList()
    else -> {
        val decoded = json.decodeFromString(ListSerializer(String.serializer()), raw)
        requireCustomPrefKeys(decoded)
        decoded
    }
}

/**
 * 合并已存使用中与存活自定义 id：去掉已不存活的自定义 id，
 * 未隐藏且不在使用中的存活自定义 id 追加到末尾。
 */
fun mergeEnabledWithCustomTypes(
    stored: List<String>,
    hiddenCustomIds: List<String>,
    activeCustomIds: List<String>,
): List<String> {
    requireEnabledTypes(stored)
    requireCustomPrefKeys(hiddenCustomIds)
    requireCustomPrefKeys(activeCustomIds)
    val active = activeCustomIds.toSet()
    // Hidden ids whose custom type no longer exists are dropped, so they suppress nothing.
    val hidden = hiddenCustomIds.filter { it in active }.toSet()
    // Built-ins keep their stored position; custom ids that are no longer active are removed.
    val base = stored.filter { isBuiltinRecordTypeKey(it) || it in active }
    val seenCustom = base.toSet()
    // Example: stored ["breast",A,B], active [B,C,D], hidden [D,X] gives hidden {D}, base
    // ["breast",B] and tail [C], so the result is ["breast",B,C].
    val tail = activeCustomIds.filter { it !in seenCustom && it !in hidden }
    return base + tail
}

/** 由已存使用中取快记前 4 行 id（不含占位自定义） */
fun quickHomeTypes(enabled: List<String>): List<String> = requireEnabledTypes(enabled).take(4)

/** 由已存使用中、存活自定义 id 算未使用区 id（有序） */
fun unusedRecordTypes(enabled: List<String>, activeCustomIds: List<String> = emptyList()): List<String> {
    requireEnabledTypes(enabled)
    requireCustomPrefKeys(activeCustomIds)
    val used = enabled.toSet()
    // Built-ins follow UNUSED_TYPE_ORDER, not the enabled order; custom ids follow in active
    // order. For example, defaults without walk and bath give ["walk","bath"].
    val fromBuiltins = UNUSED_TYPE_ORDER.filter { it !in used }
    val fromCustom = activeCustomIds.filter { it !in used }
    return fromBuiltins + fromCustom
}

/** 开关切换：自定义键也可开关，不可为 custom 占位 */
fun toggleEnabledType(enabled: List<String>, key: String, on: Boolean): List<String> {
    requireEnabledTypes(enabled)
    if (key == "custom") { throw IllegalStateException("自定义记录不进记录类型偏好") }
    if (!isBuiltinRecordTypeKey(key) && !isCustomRecordTypePrefKey(key)) {
        throw IllegalStateException("未知记录类型键: $key")
    }
    return if (on) {
        // Enabling a present key returns the list unchanged; a new key goes to the end.
        if (key in enabled) enabled else enabled + key
    } else {
        // Disabling an absent key is a no-op.
        enabled.filter { it != key }
    }
}

/**
 * 拖拽重排：两 key 都在使用中且不同 → 把 from 移到 to 的位置；相同 → 原样；任一不在 → 抛错。
 */
fun reorderEnabledTypes(enabled: List<String>, fromKey: String, toKey: String): List<String> {
    requireEnabledTypes(enabled)
    val fi = enabled.indexOf(fromKey)
    val ti = enabled.indexOf(toKey)
    if (fi < 0) { throw IllegalStateException("拖拽源不在使用中: $fromKey") }
    if (ti < 0) { throw IllegalStateException("拖拽目标不在使用中: $toKey") }
    if (fi == ti) return enabled
    val mutable = enabled.toMutableList()
    // After removal the indices shift, so a forward move lands after the target and a backward
    // move lands before it. For example, [a,b,c,d] moving a to c gives [b,c,a,d].
    val moved = mutable.removeAt(fi)
    mutable.add(ti, moved)
    return mutable
}
