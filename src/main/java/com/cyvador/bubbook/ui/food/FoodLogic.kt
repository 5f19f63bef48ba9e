/*
 * Turns recorded meals and user marks into a categorized food library for display. foodEatenOf
 * reduces name-and-time meal pairs into per-food records. buildFoodLibrary combines those records
 * with the catalog and non-deleted marks, and sets each item's status through foodWatchDay and
 * foodStatus. visibleGroups then narrows the finished library by filter and search text without
 * rebuilding it.
 */
package com.cyvador.bubbook.ui.food

import com.cyvador.bubbook.data.food.FoodCatalog
import com.cyvador.bubbook.data.food.FoodMarkEntity
import com.cyvador.bubbook.data.traces.FoodRecordData
import com.cyvador.bubbook.data.traces.RecordDataCodec
import com.cyvador.bubbook.data.traces.mealFoods
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/** 「未进库」食物的随访天数。 */
const val FOOD_WATCH_DAYS = 3

/** 每个分组默认展示前 N 个。 */
const val FOOD_GROUP_PREVIEW = 12

/**
 * Statuses that count as a reaction, used for the library's reacted total and the Reacted filter.
 */
private val REACTED = setOf(FoodStatus.Allergy, FoodStatus.Clear, FoodStatus.Mild)

/** Food records' JSON with their times -> one (food name, time) pair per food of each meal. */
fun foodMealsOf(records: List<Pair<String, Long>>): List<Pair<String, Long>> =
    records.flatMap { (json, time) -> (RecordDataCodec.decode("food", json) as FoodRecordData).mealFoods().map { it to time } }

/**
 * Reduce per-meal food rows into each food's first/last/count.
 */
fun foodEatenOf(meals: List<Pair<String, Long>>): Map<String, FoodEaten> =
    meals.groupBy({ it.first }, { it.second }).mapValues { (_, times) ->
        FoodEaten(count = times.size, first = times.min(), last = times.max())
    }

/** Most-recently-used food names, newest first, deduped, capped at [limit]. */
fun recentFoods(meals: List<Pair<String, Long>>, limit: Int): List<String> =
    meals.sortedByDescending { it.second }.map { it.first }.distinct().take(limit)

/**
 * A food's status. A user mark always wins, even when no meal was ever recorded.
 */
fun foodStatus(eaten: FoodEaten?, mark: FoodMarkEntity?, watchDay: Int?): FoodStatus =
    when (mark?.level) {
        "allergy" -> FoodStatus.Allergy
        "clear" -> FoodStatus.Clear
        "mild" -> FoodStatus.Mild
        "none" -> FoodStatus.Ok
        // Without a mark, status comes from meal history: a food never eaten is Untried, and one
        // inside the watch window is Watch.
        null -> when {
            eaten == null -> FoodStatus.Untried
            watchDay != null -> FoodStatus.Watch
            else -> FoodStatus.Ok
        }
        // An unknown level is surfaced as an error instead of being silently bucketed.
        else -> error("未知敏感程度: ${mark.level}")
    }

/** First eat through [FOOD_WATCH_DAYS] days later = watch day 1..N, else null. */
fun foodWatchDay(first: Long, now: Long, zone: ZoneId): Int? {
    val firstDay = Instant.ofEpochMilli(first).atZone(zone).toLocalDate()
    val toDay = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    // Counts calendar days in the zone, not 24-hour spans: eaten at 23:00 and checked at 01:00 the
    // next day gives 1 + 1 = 2.
    val daysAfter = ChronoUnit.DAYS.between(firstDay, toDay).toInt() + 1
    // Day 4 or later, or a first meal dated after now (0 or less), gives null.
    return daysAfter.takeIf { it in 1..FOOD_WATCH_DAYS }
}

/**
 * Build the whole library. Foods are identified by the zh name, never the localized label.
 */
fun buildFoodLibrary(
    catalog: FoodCatalog,
    eaten: Map<String, FoodEaten>,
    marks: List<FoodMarkEntity>,
    english: Boolean,
    now: Long,
    zone: ZoneId,
): FoodLibrary {
    // If several live marks share a name, associateBy keeps the last one.
    val live = marks.filterNot { it.deleted }.associateBy { it.name }

    fun item(name: String, label: String, category: String, allergen: Boolean, months: Int): FoodItem {
        val record = eaten[name]
        val mark = live[name]
        // A watch day is computed only for eaten foods with no mark, matching foodStatus, which
        // ignores watchDay whenever a mark exists.
        val watchDay = if (mark == null && record != null) foodWatchDay(record.first, now, zone) else null
        return FoodItem(name, label, category, allergen, months, record, mark, foodStatus(record, mark, watchDay), watchDay)
    }

    val catalogGroups = catalog.categories.map { category ->
        category.key to category.foods.map { food ->
            item(food.zh, if (english) food.en else food.zh, category.key, food.allergen, food.months)
        }
    }
    // Names eaten or marked but absent from the catalog form a name-sorted custom group, with no
    // allergen flag and 6 months.
    val customNames = (eaten.keys + live.keys).filter { catalog.find(it) == null }.sorted()
    val custom = "custom" to customNames.map { item(it, it, "custom", false, 6) }

    // Empty categories are dropped, and items sort by status ordinal; the sort is stable, so
    // catalog order holds within a status.
    val groups = (catalogGroups + custom)
        .filter { (_, items) -> items.isNotEmpty() }
        .map { (category, items) ->
            FoodGroup(category, items.sortedBy { it.status.ordinal }, eatenCount = items.count { it.eaten != null }, total = items.size)
        }

    val allItems = groups.flatMap { it.items }
    return FoodLibrary(
        groups = groups,
        tried = allItems.count { it.eaten != null },
        reacted = allItems.count { it.status in REACTED },
        allergic = allItems.count { it.status == FoodStatus.Allergy },
        // A mark makes the watch moot, so marked and watched can never overlap.
        watching = allItems.filter { it.status == FoodStatus.Watch }.sortedByDescending { it.eaten!!.first },
    )
}

fun FoodItem.matches(filter: FoodFilter): Boolean = when (filter) {
    FoodFilter.All -> true
    FoodFilter.Eaten -> eaten != null
    FoodFilter.Untried -> eaten == null
    FoodFilter.Reacted -> status in REACTED
}

/** Groups narrowed by [filter] and [query]; groups left empty are dropped. */
fun FoodLibrary.visibleGroups(filter: FoodFilter, query: String): List<FoodGroup> {
    val q = query.trim()
    return groups.mapNotNull { group ->
        val items = group.items.filter {
            // Matching ignores case and checks both the zh name and the displayed label.
            it.matches(filter) && (q.isEmpty() || it.name.contains(q, true) || it.label.contains(q, true))
        }
        if (items.isEmpty()) null else group.copy(items = items)
    }
}
