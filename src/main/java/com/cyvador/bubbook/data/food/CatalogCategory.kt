/*
 * Serializable catalog category that groups a list of CatalogFood entries under one string key.
 */
package com.cyvador.bubbook.data.food

import kotlinx.serialization.Serializable

@Serializable
data class CatalogCategory(
    val key: String,
    val foods: List<CatalogFood>,
)
