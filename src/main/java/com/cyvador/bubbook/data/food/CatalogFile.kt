/*
 * Private serializable wrapper whose only field holds the catalog's list of CatalogCategory
 * entries.
 */
package com.cyvador.bubbook.data.food

import kotlinx.serialization.Serializable

@Serializable
internal data class CatalogFile(val categories: List<CatalogCategory>)
