/*
 * Pure rules that screens use to choose fields and labels and to validate form values before
 * saving. They share no state. Out-of-range input throws IllegalStateException through check, so
 * callers must pass values that are already parsed and bounded. Formula open-shelf days go through
 * a date-picked step and then a save step, while diaper restocking has a separate validate step
 * and preview step.
 */
package com.cyvador.bubbook.ui

import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.datastore.StatsDayMode
import com.cyvador.bubbook.data.datastore.StatsDayStart
import com.cyvador.bubbook.data.inventory.SupplyDeduct
import com.cyvador.bubbook.data.inventory.SupplyUnits
import com.cyvador.bubbook.data.inventory.SupplyUsedIn

/** 校验统计日界分钟；日界说明目前不展示。 */
fun statsShowsDayBoundaryNote(start: StatsDayStart): Boolean {
    // Minutes run from 0 to 1439, which is 00:00 to 23:59; an invalid value throws even though the
    // result is always false.
    check(start.minuteOfDay in 0..1439) { "非法统计日界分钟: ${start.minuteOfDay}" }
    return false
}

fun statsDayStartFromClock(minute: Int): StatsDayStart {
    check(minute in 0..1439) { "非法统计日界分钟: $minute" }
    return when (minute) {
        // Only minute 0 selects Midnight mode; for example, 390 gives Clock mode at minute 390,
        // which is 06:30.
        0 -> StatsDayStart(StatsDayMode.Midnight, 0)
        else -> StatsDayStart(StatsDayMode.Clock, minute)
    }
}

/** 是否展示 usedIn：手动添加不展示；编辑时奶粉以外展示；新建时仅无预设 usedIn 时展示。 */
fun supplyShowsUsedIn(usedIn: String, presetUsedIn: String?, editing: Boolean): Boolean = when (usedIn) {
    "manual" -> false
    else -> if (editing) usedIn != "bottle_formula" else presetUsedIn.isNullOrBlank()
}

const val SUPPLY_CUSTOM_UNIT_MAX = 6

/** 开封后默认保质天数。 */
const val FORMULA_DEFAULT_OPEN_SHELF_DAYS = 30

/** 取前 [max] 个 code point（中文/emoji 不会切到半个字符）。 */
fun String.takeCodePoints(max: Int): String {
    check(max >= 0) { "截断上限不能为负: $max" }
    // The count is in code points, not UTF-16 chars, so three emoji (six chars) with max 3 come
    // back unchanged.
    if (codePointCount(0, length) <= max) return this
    // offsetByCodePoints turns max code points into a char index, so a surrogate pair is never
    // split.
    return substring(0, offsetByCodePoints(0, max))
}

/** 有开封日期时才展示开封保质字段。 */
fun formulaShowsOpenShelf(openedOn: String?): Boolean = !openedOn.isNullOrBlank()

/** 在日期选择器确认开封日时的天数：已有天数则保留，为空则用默认天数。 */
fun openShelfDaysOnDatePicked(current: Int?): Int {
    check(current == null || current > 0) { "开封天数必须是正整数: $current" }
    // For example, null gives 30 and 14 stays 14.
    return current ?: FORMULA_DEFAULT_OPEN_SHELF_DAYS
}

/** 保存公式瓶时，仅有 openedOn 才保留天数；未开封则丢弃天数。 */
fun openShelfDaysToSave(openedOn: String?, days: Int?): Int? {
    // Unopened bottles drop their days before the check runs, so a call with no openedOn and 0
    // days returns null without throwing.
    if (openedOn.isNullOrBlank()) return null
    check(days == null || days > 0) { "开封天数必须是正整数: $days" }
    return days
}

/** 入库数量的标签：奶粉用库存，单位为罐用已购罐数，其余按件。 */
fun supplyInboundLabelRes(usedIn: String, unit: String): Int {
    val u = SupplyUnits.canonical(SupplyUsedIn.require(usedIn), unit)
    return when {
        // Formula always gets the stock label whatever its unit; the canonical unit only matters
        // for other supplies.
        usedIn == "bottle_formula" -> R.string.inventory_in_stock
        u == "can" -> R.string.inventory_bought_cans
        else -> R.string.inventory_in_stock_pieces
    }
}

/** 纸尿裤换袋：保存前校验数量，当前数量保持不变。 */
fun diaperRemainingUntilSave(remaining: Double, inboundPieces: Int): Double {
    check(remaining.isFinite() && remaining >= 0.0) { "当前数量无效: $remaining" }
    check(inboundPieces >= 0) { "入库件数不能为负: $inboundPieces" }
    // Only validates; the stored count is returned as it is.
    return remaining
}

/** 纸尿裤换袋保存预览：按当前库存 + 新入库件数算补货后总数；非整数或超出 Int 范围时为 null。 */
fun diaperStockAfterInbound(remaining: Double, inboundPieces: Int): Int? {
    val added = SupplyDeduct.addDiaperInboundPieces(remaining, inboundPieces)
    // % 1.0 rejects fractional totals such as 13.5, and the upper bound stops toInt from clamping
    // totals above Int.MAX_VALUE.
    if (added % 1.0 != 0.0 || added > Int.MAX_VALUE.toDouble()) return null
    return added.toInt()
}

/** 下拉刷新是否展示「松手刷新」：未在拉取且拉距已够触发刷新。 */
fun pullReleaseCaptionVisible(distanceFraction: Float, refreshing: Boolean): Boolean =
    !refreshing && distanceFraction >= 1f

/** 导出后是否展示本地说明：已登录、可上传且有未同步改动时展示。 */
fun showExportLocalNote(signedIn: Boolean, canUpload: Boolean, hasDirty: Boolean): Boolean =
    signedIn && canUpload && hasDirty
