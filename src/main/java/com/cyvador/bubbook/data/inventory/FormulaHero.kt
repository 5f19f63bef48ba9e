package com.cyvador.bubbook.data.inventory

/** Overview hero figure: a formula name with its gram amount. */
data class FormulaHero(
    val name: String,
    val grams: Double
)
