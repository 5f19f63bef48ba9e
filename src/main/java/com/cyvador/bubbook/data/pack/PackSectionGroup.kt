/*
 * Pairs a section with its sorted items, checked count and color index.
 */
package com.cyvador.bubbook.data.pack

data class PackSectionGroup(
    val section: PackSectionEntity,
    val items: List<PackItemEntity>,
    val checkedCount: Int,
    val colorIndex: Int,
)
