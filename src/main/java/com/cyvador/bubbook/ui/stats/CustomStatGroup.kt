package com.cyvador.bubbook.ui.stats

/** One custom type's tiles for the selected scope. */
data class CustomStatGroup(
    val customTypeId: String,
    val name: String,
    val iconKey: String,
    val colorHex: String,
    val countTile: StatTileData,
    /** Total time tile; null when there is none to show. */
    val durationTile: StatTileData?,
)
