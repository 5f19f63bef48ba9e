/*
 * Three purpose keys stored as strings. require throws IllegalStateException for any key outside
 * ALL, and label maps each key to a string resource, raising an error for anything else.
 */
package com.cyvador.bubbook.data.inventory

import com.cyvador.bubbook.R

/** 库存用品的用在。 */
object SupplyUsedIn {
    const val DIAPER = "diaper"                 // 尿布
    const val BOTTLE_FORMULA = "bottle_formula" // 配方奶
    const val MANUAL = "manual"             // 手动
    /**
     * SupplyUnits.choicesFor validates through this set before it picks the allowed units.
     */
    val ALL = setOf(DIAPER, BOTTLE_FORMULA, MANUAL)

    /** 校验为已知用在。 */
    fun require(key: String): String { check(key in ALL) { "非法库存用在: $key" }; return key }

    /** 展示标签。 */
    fun label(key: String): Int = when (key) {
        DIAPER -> R.string.supply_used_diaper
        BOTTLE_FORMULA -> R.string.supply_used_formula
        MANUAL -> R.string.supply_used_manual
        else -> error("非法库存用在: $key")
    }
}
