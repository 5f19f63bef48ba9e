package com.cyvador.bubbook.data.food

import kotlinx.serialization.Serializable

/** 词典里的一个食物项。 */
@Serializable
data class CatalogFood(
    val zh: String,
    val en: String,
    val allergen: Boolean = false,
    val months: Int = 6,
)
