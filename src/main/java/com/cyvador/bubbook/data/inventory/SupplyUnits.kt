/*
 * Holds the unit keys stored with supply items and decides which unit each purpose may use.
 * forWrite checks a unit before it is stored. For diaper and formula items it goes through
 * canonical and then choicesFor; for manual items it trims the text and checks its length.
 * displayLabel later turns the stored key into text. Every failure here is an
 * IllegalStateException raised by check or error.
 */
package com.cyvador.bubbook.data.inventory

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.i18n.UiCopy

/** 内置库存单位。手动用品可选 MANUAL 预设或自定义字；GRAM 只用于配方奶。 */
object SupplyUnits {
    const val GRAM = "gram"
    const val PIECE = "piece"
    const val PACK = "pack"
    const val COUNT = "count"       // 个
    const val CAN = "can"           // 罐
    const val GARMENT = "garment"   // 件
    const val SET = "set"           // 套
    const val STRIP = "strip"       // 条
    // 手动预设顺序 = 单选顺序。
    val MANUAL = listOf(PIECE, CAN, GARMENT, STRIP, SET, PACK, COUNT)
    val ALL = (MANUAL + GRAM).toSet()

    // 自定义单位首尾的分隔符、控制空白与 NEL。
    private val unitEdgeWhitespace = Regex("^[\\p{Z}\\t-\\r\\u0085]+|[\\p{Z}\\t-\\r\\u0085]+$")

    fun isBuiltin(unit: String) = unit in ALL
    fun isManualPreset(unit: String) = unit in MANUAL

    // usedIn=manual → 值须为预设或 1–6 字的自定义字；其余 → 归一后须在该用在的可选单位内。
    fun forWrite(usedIn: String, unit: String): String {
        if (usedIn == SupplyUsedIn.MANUAL) {
            // Strips only leading and trailing separators, tab through carriage return, and NEL,
            // so inner spaces survive: " 件 " becomes "件".
            val u = unitEdgeWhitespace.replace(unit, "")
            return if (isManualPreset(u)) {
                u
            } else {
                // Anything that is not a preset counts as custom, including "gram", which passes
                // as four characters. Length is counted in code points, so an emoji counts as one.
                // A value that is empty after trimming fails.
                check(u.codePointCount(0, u.length) in 1..6) { "自定义单位须为 1 到 6 字" }
                u
            }
        }
        // canonical rejects units that are not built in, then the check rejects units outside the
        // purpose's list. For example, diaper with "pack" becomes "piece" and passes, while
        // bottle_formula with "piece" throws.
        val c = canonical(usedIn, unit)
        check(c in choicesFor(usedIn)) { "该用在不支持此单位" }
        return c
    }

    /** 校验为内置单位。 */
    fun require(key: String): String { check(key in ALL) { "非法库存单位: $key" }; return key }

    /** 内置单位的展示标签。 */
    fun label(key: String): Int = when (key) {
        GRAM -> R.string.supply_unit_gram
        PIECE -> R.string.supply_unit_piece
        PACK -> R.string.supply_unit_pack
        COUNT -> R.string.supply_unit_count
        CAN -> R.string.supply_unit_can
        GARMENT -> R.string.supply_unit_garment
        SET -> R.string.supply_unit_set
        STRIP -> R.string.supply_unit_strip
        else -> error("非法库存单位: $key")
    }

    /**
     * SupplyUsedIn.require runs first, so an unknown purpose throws before any list is chosen.
     */
    fun choicesFor(usedIn: String): List<String> = when (SupplyUsedIn.require(usedIn)) {
        SupplyUsedIn.DIAPER -> listOf(PIECE)
        SupplyUsedIn.BOTTLE_FORMULA -> listOf(GRAM)
        SupplyUsedIn.MANUAL -> MANUAL
        else -> error("非法库存用在: $usedIn")
    }

    // 手动用品原样；其余须为内置单位，尿布的 pack/can 归一为 piece。
    fun canonical(usedIn: String, unit: String): String {
        if (usedIn == SupplyUsedIn.MANUAL) return unit
        // The unit is validated before the diaper mapping, and usedIn is never validated here, so
        // a bad unit throws with the unit message even when usedIn is also unknown.
        require(unit)
        return if (usedIn == SupplyUsedIn.DIAPER && (unit == PACK || unit == CAN)) PIECE else unit
    }

    /**
     * Throws for manual custom units, because label accepts only built-in keys.
     */
    fun labelFor(usedIn: String, unit: String): Int = label(canonical(usedIn, unit))

    // 显示侧：内置标签走 R.string；手动用品的 gram 与自定义值原样显示。
    fun displayLabel(usedIn: String, unit: String, copy: UiCopy): String {
        val u = canonical(usedIn, unit)
        return when (u) {
            // A manual item whose custom text is "gram" shows the raw key, because gram is not a
            // manual preset; formula items get the resource label.
            GRAM -> if (usedIn == SupplyUsedIn.MANUAL) u else copy(label(u))
            PIECE, PACK, COUNT, CAN, GARMENT, SET, STRIP -> copy(label(u))
            else -> u
        }
    }
}
