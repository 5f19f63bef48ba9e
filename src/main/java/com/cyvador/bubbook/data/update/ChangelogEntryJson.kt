/*
 * Serializable form of one changelog entry; items stay raw JSON and are checked by parseItem.
 */
package com.cyvador.bubbook.data.update

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class ChangelogEntryJson(
    val versionName: String,
    val versionCode: Int,
    val date: String,
    val items: List<JsonElement>,
    val ios: ChangelogIosJson? = null,
)
