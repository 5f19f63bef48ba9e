/*
 * Turns raw changelog JSON into validated entries sorted newest first, then projects them for
 * display on one platform. parseChangelog decodes the file and checks each entry. It hands each
 * item to parseItem, which calls parsePlatforms. Any broken rule stops the whole parse with
 * IllegalStateException, raised by check or error. shownOn and grouped work on the parsed result:
 * shownOn keeps the items for one platform, and grouped buckets the remaining item texts by kind.
 */
package com.cyvador.bubbook.data.update

import java.time.LocalDate
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Unknown keys are ignored, so extra fields in the file do not fail decoding.
 */
private val changelogJson = Json { ignoreUnknownKeys = true }

/** 纯函数：解析 changelog.json → 条目（新到旧）。格式非法抛 IllegalStateException。 */
fun parseChangelog(raw: String): List<ChangelogEntry> {
    val file = try {
        changelogJson.decodeFromString<ChangelogFileJson>(raw)
    } catch (e: Exception) {
        // Every decode failure, whether malformed JSON or a missing field, is rethrown as
        // IllegalStateException, so callers handle one exception type.
        throw IllegalStateException("changelog.json 无法解析: ${e.message}")
    }
    check(file.entries.isNotEmpty()) { "entries 至少 1 条" }
    // Duplicates are found by comparing the list size with the set size: codes [3, 2, 3] give 3
    // against 2 and fail.
    check(file.entries.map { it.versionCode }.run { size == toSet().size }) { "versionCode 不得重复" }

    // Entries are validated in file order. The result is then sorted by versionCode descending,
    // whatever the file order. versionName is stored trimmed.
    return file.entries.map { e ->
        check(e.versionName.trim().isNotEmpty()) { "versionName 不能为空" }
        check(e.versionCode > 0) { "versionCode 必须为正整数" }
        val date = try {
            // LocalDate.parse expects ISO dates, so a month or day without zero padding fails.
            LocalDate.parse(e.date)
        } catch (ex: Exception) {
            throw IllegalStateException("date 必须是 YYYY-MM-DD: ${e.date}")
        }
        check(e.items.isNotEmpty()) { "items 至少 1 条" }
        // ios 可选：写了才校验。
        val ios = e.ios?.let {
            check(it.versionName.trim().isNotEmpty()) { "ios.versionName 不能为空" }
            check(it.build > 0) { "ios.build 必须为正整数" }
            ChangelogIos(it.versionName.trim(), it.build)
        }
        ChangelogEntry(
            versionName = e.versionName.trim(),
            versionCode = e.versionCode,
            date = date,
            items = e.items.map { parseItem(it) },
            ios = ios,
        )
    }.sortedByDescending { it.versionCode }
}

/**
 * Item texts that start with one of these labels are rejected in parseItem.
 */
private val selfPrefix = listOf("新功能：", "改进：", "修复：")

private fun parseItem(el: JsonElement): ChangelogItem {
    val o = el as? JsonObject ?: error("items 必须是 {type, text}")
    val typeRaw = (o["type"] as? JsonPrimitive)?.contentOrNull ?: error("items 缺 type")
    val text = (o["text"] as? JsonPrimitive)?.contentOrNull ?: error("items 缺 text")
    // "chore" gets its own message but is rejected just like any unknown type.
    val type = when (typeRaw) {
        "feat" -> ChangelogKind.Feat
        "fix" -> ChangelogKind.Fix
        "improve" -> ChangelogKind.Improve
        "note" -> ChangelogKind.Note
        "chore" -> error("changelog 不收 chore")
        else -> error("changelog type 非法: $typeRaw")
    }
    // Trimming happens before the empty and prefix checks, so leading spaces cannot hide a prefix.
    val t = text.trim()
    check(t.isNotEmpty()) { "items 每条不能为空" }
    selfPrefix.firstOrNull { t.startsWith(it) }?.let {
        error("text 不要自带「$it」")
    }
    return ChangelogItem(type, t, parsePlatforms(o["platforms"]))
}

/** 缺省 = 两端都显示；否则必须是非空、不重复的 android/ios 列表。 */
private fun parsePlatforms(raw: JsonElement?): Set<ChangelogPlatform> {
    if (raw == null) return setOf(ChangelogPlatform.Android, ChangelogPlatform.Ios)
    val arr = raw as? JsonArray ?: error("platforms 必须是 android / ios 的列表")
    check(arr.isNotEmpty()) { "platforms 不能为空" }
    val list = arr.map {
        when ((it as? JsonPrimitive)?.contentOrNull ?: error("platforms 必须是 android / ios")) {
            "android" -> ChangelogPlatform.Android
            "ios" -> ChangelogPlatform.Ios
            else -> error("platforms 只能是 android 和 ios")
        }
    }
    // Sizes are compared as above: ["ios", "ios"] gives 2 against 1 and fails.
    check(list.size == list.toSet().size) { "platforms 不能重复" }
    return list.toSet()
}

/** 该条目在此端的投影；全部条目都被滤掉则返回 null（调用方应当不显示）。 */
fun ChangelogEntry.shownOn(platform: ChangelogPlatform): ChangelogEntry? {
    // iOS 本次没发版：不显示（也不显示空条目）
    if (platform == ChangelogPlatform.Ios && ios == null) return null
    // Items keep their original order. A copy is returned and the receiver is left unchanged.
    val itemsOnly = items.filter { platform in it.platforms }
    if (itemsOnly.isEmpty()) return null
    return copy(items = itemsOnly)
}

/** 按 type 分组，去掉空类型，迭代顺序 = [ChangelogKind] 声明顺序。 */
fun List<ChangelogItem>.grouped(): List<Pair<ChangelogKind, List<String>>> =
    ChangelogKind.entries.mapNotNull { kind ->
        val texts = filter { it.type == kind }.map { it.text }
        // Kinds with no items are dropped: a list holding only fix items yields a single Fix pair.
        if (texts.isEmpty()) null else kind to texts
    }
