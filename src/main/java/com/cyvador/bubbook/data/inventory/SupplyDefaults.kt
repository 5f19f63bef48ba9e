/*
 * Fixed names and per-scoop conversion factors for the two built-in supplies.
 */
package com.cyvador.bubbook.data.inventory

/** 两条内置用品的默认值：1 勺 = 30 mL = 4.3 g。 */
object SupplyDefaults {
    const val FORMULA_NAME = "配方奶粉"
    const val DIAPER_NAME = "纸尿裤"
    const val FORMULA_ML_PER_SCOOP = 30.0
    const val FORMULA_GRAMS_PER_SCOOP = 4.3
}
