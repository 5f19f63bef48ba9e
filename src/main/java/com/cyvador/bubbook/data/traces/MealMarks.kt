/*
 * Validates and normalises baby-record drafts before they are stored, and turns jaundice records
 * into chart data. Meal records go through mealFoods, which forSave builds on. Jaundice and
 * first-time drafts are checked by a reject function that returns a reason or null, and the
 * matching forSave function throws unless that check returned null, so callers should run the
 * reject step first to show the reason. buildJaundiceChart filters the records, picks the unit and
 * the x-axis scale, and sizes both axes, using niceJaundiceMax for the vertical one.
 */
package com.cyvador.bubbook.data.traces

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlin.math.ceil

/** 出生后这么多小时内，黄疸图按小时画；之后按天画（336 小时 = 14 天）。 */
const val JAUNDICE_HOUR_MODE_HOURS = 336.0

/** 这顿的辅食：foods 逐个裁掉头尾空白，foods 为空时退回 foodType；出现空名即报错。 */
fun FoodRecordData.mealFoods(): List<String> {
    if (foods.isNotEmpty()) {
        val foods = foods.map { it.trim() }
        check(foods.all { it.isNotEmpty() }) { "辅食种类为空" }
        return foods
    }
    val food = foodType.trim()
    check(food.isNotEmpty()) { "辅食种类为空" }
    return listOf(food)
}

/**
 * 入库前校验：食物不能重复，时段、吃得怎样、这顿之后都须是已知取值。
 * 只有一种食物且其余字段都为空时清空 foods，只留 foodType。
 */
fun FoodRecordData.forSave(): FoodRecordData {
    val list = mealFoods()
    // Names are compared after trimming, so " rice" and "rice" count as duplicates.
    check(list.size == list.toSet().size) { "这顿里有重复的食物" }
    check(meal in FoodMeals.ALL) { "未知这顿时段: $meal" }
    check(acceptance in FoodAcceptance.KNOWN) { "未知吃得怎样: $acceptance" }
    check(comfort in FoodComfort.KNOWN) { "未知这顿之后: $comfort" }
    // A lone food with meal, acceptance and comfort all empty is stored in foodType alone; e.g.
    // ["rice"] with no other fields saves an empty foods list, while ["rice","egg"] keeps both.
    val multi = list.size > 1 || meal.isNotEmpty() || acceptance.isNotEmpty() || comfort.isNotEmpty()
    return copy(
        foodType = list.first(),
        foods = if (multi) list else emptyList(),
    )
}

/** 按钟点给出默认时段；5:00 到 21:00 之外留空。 */
fun defaultFoodMeal(time: LocalTime): String {
    // Seconds are ignored and each range is half-open: 9:59 is morning, 10:00 is noon, 17:30 (1050
    // minutes) is evening, and 21:00 falls through to empty.
    val minutes = time.hour * 60 + time.minute
    return when (minutes) {
        in 5 * 60..<10 * 60 -> "morning"
        in 10 * 60..<14 * 60 -> "noon"
        in 14 * 60..<17 * 60 + 30 -> "afternoon"
        in 17 * 60 + 30..<21 * 60 -> "evening"
        else -> ""
    }
}

/** 值是否落在尺子的整刻线上（容差 1e-6）；非有限值或步长不为正时为否。 */
fun onRulerStep(value: Double, step: Double): Boolean {
    if (!value.isFinite() || step <= 0) return false
    val ratio = value / step
    // Checks how close the ratio is to a whole number, so floating error is tolerated: 12.3 / 0.1
    // gives about 123.0000000001, which still counts as on a mark.
    return kotlin.math.abs(ratio - kotlin.math.round(ratio)) < 0.000001
}

/** 依次判定：没有填数的部位 → 部位名为空 → 部位名重复 → 超出范围 → 不在刻线上；全部通过返回 null。 */
fun rejectJaundice(
    method: String,
    unit: String,
    sites: List<JaundiceDraftSite>,
): JaundiceReject? {
    JaundiceMethods.suggestedUnit(method)
    val range = JaundiceUnits.range(unit)
    val step = JaundiceUnits.step(unit)
    // Sites without a value are skipped rather than rejected, and their names are not checked.
    val filled = sites.filter { it.value != null }
    if (filled.isEmpty()) return JaundiceReject.Empty
    val names = filled.map { it.name.trim() }
    if (names.any { it.isEmpty() }) return JaundiceReject.Name
    if (names.size != names.toSet().size) return JaundiceReject.Duplicate
    for (site in filled) {
        val value = site.value ?: error("黄疸部位没有数")
        if (value !in range) return JaundiceReject.Range
        if (!onRulerStep(value, step)) return JaundiceReject.Step
    }
    return null
}

/** 校验通过后生成记录：只保留填了数的部位，部位名裁掉头尾空白。 */
fun jaundiceForSave(
    method: String,
    unit: String,
    sites: List<JaundiceDraftSite>,
    time: Long,
): JaundiceRecordData {
    // Throws instead of returning a reason, so the caller must already have passed rejectJaundice.
    rejectJaundice(method, unit, sites)?.let { error("黄疸还没通过校验: $it") }
    return JaundiceRecordData(
        method = method,
        unit = unit,
        sites = sites.mapNotNull { site -> site.value?.let { JaundiceSite(name = site.name.trim(), value = it) } },
        time = time,
    )
}

/** 裁掉头尾空白后为空或超过 12 个字符时拒收。 */
fun rejectFirst(event: String): FirstReject? {
    val clean = event.trim()
    return when {
        clean.isEmpty() -> FirstReject.Empty
        // Length counts UTF-16 chars after trimming, so 12 Chinese characters pass and 13 do not.
        clean.length > 12 -> FirstReject.Length
        else -> null
    }
}

/** 校验通过后生成记录，事件名裁掉头尾空白。 */
fun firstForSave(event: String, time: Long): FirstRecordData {
    rejectFirst(event)?.let { error("第一次还没通过校验: $it") }
    return FirstRecordData(event = event.trim(), time = time)
}

/** 裁掉头尾空白后是否为预设事件。 */
fun firstIsPreset(event: String): Boolean = event.trim() in FirstPresets.KEYS

/** 纵轴上限：按单位的整档向上取整，至少一档。 */
fun niceJaundiceMax(value: Double, unit: String): Double {
    val cap = when (unit) {
        "mg/dL" -> 5.0
        "\u03bcmol/L" -> 50.0
        else -> error("未知黄疸单位: $unit")
    }
    check(value >= 0) { "黄疸读数不能为负" }
    // Example: 12.3 mg/dL gives ceil(2.46) = 3 steps, so 15; a reading of 0 still yields one step,
    // 5.
    return kotlin.math.ceil(value / cap).times(cap).coerceAtLeast(cap)
}

/**
 * 黄疸图数据：只取出生之后的记录，以最近一条的单位为准；另一种单位的记录不上图，只计数。
 * 每条记录取读数最高的部位为点，出生 14 天内横轴按小时，之后按天。
 */
fun buildJaundiceChart(
    allRows: List<JaundiceRecordData>,
    born: LocalDate?,
    nowMillis: Long,
    zone: ZoneId,
): JaundiceChart? {
    if (allRows.isEmpty()) return null
    val bornMoment = born?.atStartOfDay(zone)?.toInstant()?.toEpochMilli()
        ?: error("有黄疸记录但没有生日")
    // Records stamped before local midnight of the birth date are dropped; if none remain there is
    // no chart.
    val rows = allRows.filter { it.time >= bornMoment }
    if (rows.isEmpty()) return null
    val nowHours = (nowMillis - bornMoment) / 3_600_000.0
    check(nowHours >= 0) { "现在早于生日" }
    val healthy = nowHours < JAUNDICE_HOUR_MODE_HOURS
    // When times tie, the earliest such record in allRows wins, because maxWith keeps the first of
    // equal elements.
    val latest = rows.maxWith(compareBy(JaundiceRecordData::time))
    val unit = latest.unit
    JaundiceUnits.range(unit)
    val otherRows = rows.filter { it.unit != unit }
    // Holds the single other unit present, or null when every record uses the latest unit; a third
    // unit throws.
    val mixedUnit = otherRows.map { it.unit }.distinct().let {
        check(it.size <= 1) { "黄疸单位不只两种" }
        it.singleOrNull()
    }
    val series = rows.filter { it.unit == unit }.sortedBy { it.time }.map { record ->
        val x = if (healthy) {
            (record.time - bornMoment) / 3_600_000.0
        } else {
            (record.time - bornMoment) / 3_600_000.0 / 24.0
        }
        check(record.sites.isNotEmpty()) { "黄疸没有部位" }
        // The strict comparison keeps the first listed site when readings tie.
        var worst = record.sites.first()
        for (site in record.sites) {
            if (site.value > worst.value) worst = site
        }
        JaundicePoint(x, worst.value, worst.name)
    }
    // The horizontal extent rounds the latest point up. In hour mode it rounds to whole days of
    // hours (30 h gives 48, never below 24). In day mode it rounds to whole days (20.3 gives 21,
    // never below 1). The latest record's hour count is truncated toward zero.
    return JaundiceChart(
        unit,
        healthy,
        series,
        if (healthy) (ceil(series.maxOf { it.x } / 24) * 24).coerceAtLeast(24.0) else ceil(series.maxOf { it.x }).coerceAtLeast(1.0),
        niceJaundiceMax(series.maxOf { it.y }, unit),
        latest.sites,
        ((latest.time - bornMoment) / 3_600_000.0).toLong(),
        mixedUnit,
        otherRows.size,
    )
}
