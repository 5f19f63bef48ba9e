/*
 * Derives inventory summary figures: milk lots grouped by storage place, available bag count,
 * diaper use over the last seven local days and how long stock lasts, and the formula with the
 * most stock. last7DayBounds supplies the window for diaperPiecesInWindow, whose total feeds
 * diaperCoverDays.
 */
package com.cyvador.bubbook.data.inventory

import com.cyvador.bubbook.data.traces.DiaperRecordData
import com.cyvador.bubbook.data.traces.RecordDataCodec
import com.cyvador.bubbook.data.traces.TraceEntity
import java.time.Instant
import java.time.ZoneId
import kotlin.math.ceil

/** 按 room→fridge→freezer 分组、单组内保质期从早到晚 (FIFO);空组不返回。 */
fun groupMilkLots(lots: List<MilkInventoryLotEntity>): List<MilkLotGroup> {
    // This list fixes group order, and any location outside it throws rather than being dropped.
    val order = listOf("room", "fridge", "freezer")
    val unknown = lots.filter { it.location !in order }
    check(unknown.isEmpty()) { "未知存放: ${unknown.map { it.location }}" }
    return order.mapNotNull { loc ->
        lots.filter { it.location == loc }
            .sortedBy { it.expiresAt }
            .takeIf { it.isNotEmpty() }
            ?.let { MilkLotGroup(loc, it) }
    }
}

/**
 * Counts only lots whose status is exactly "available".
 */
fun availableBagCount(lots: List<MilkInventoryLotEntity>): Int =
    lots.count { it.status == "available" }

/** 尿布覆盖天数: ceil(availablePieces / (piecesIn7Days/7)); 近7天0为null。 */
fun diaperCoverDays(availablePieces: Double, piecesIn7Days: Double): Int? {
    check(!(availablePieces < 0.0)) { "可用片数不能为负: $availablePieces" }
    check(!(piecesIn7Days < 0.0)) { "近 7 天用片不能为负: $piecesIn7Days" }
    // No use in seven days returns null instead of dividing by zero.
    if (piecesIn7Days == 0.0) return null
    val dailyUsage = piecesIn7Days / 7.0
    // For example, 20 pieces with 14 used gives 2 per day and 10 days, while 21 pieces gives 10.5,
    // rounded up to 11.
    return ceil(availablePieces / dailyUsage).toInt()
}

/** 区间内 diaper trace 扣减总片数 (supplyDeductQty ?: 1)。 */
fun diaperPiecesInWindow(
    traces: List<TraceEntity>,
    startInclusive: Long,
    endExclusive: Long
): Double =
    traces.filter { !it.deleted && it.type == "diaper" && it.time >= startInclusive && it.time < endExclusive }
        .sumOf {
            // Every diaper trace must decode to DiaperRecordData, or the cast throws.
            val supplyDeductQty =
                (RecordDataCodec.decode(it.type, it.recordData) as DiaperRecordData).supplyDeductQty
            // A trace with no deduction counts as one piece.
            val qty = supplyDeductQty ?: 1.0
            check(!(qty < 0.0)) { "尿布片数不能为负: $qty" }
            qty
        }

/** 近 7 天（含今天）的 [startInclusive, endExclusive) 毫秒边界。 */
fun last7DayBounds(nowMillis: Long, zone: ZoneId): Pair<Long, Long> {
    val today = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()
    // Going back six days plus today covers seven calendar days, and taking start of day in the
    // zone keeps the bounds on local midnights.
    val start = today.minusDays(6).atStartOfDay(zone).toInstant().toEpochMilli()
    val end = today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
    return start to end
}

/** 剩余最多配方;空列表 name=emptyName、remaining=0。 */
fun formulaHero(formulas: List<HouseholdSupplyItemEntity>, emptyName: String): FormulaHero {
    // When quantities tie, the name that sorts later wins, because maxWith picks the greatest.
    val hero = formulas.maxWithOrNull(compareBy<HouseholdSupplyItemEntity> { it.remainingQty }.thenBy { it.name })
    return if (hero == null) {
        FormulaHero(name = emptyName, grams = 0.0)
    } else {
        FormulaHero(name = hero.name, grams = hero.remainingQty)
    }
}
