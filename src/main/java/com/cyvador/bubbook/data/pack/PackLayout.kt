/*
 * Splits a pack's sections and items into display groups. Deleted entries are dropped, and both
 * lists are ordered by sortOrder, then createdAt. Each item is filed under its live section or in
 * the ungrouped list.
 */
package com.cyvador.bubbook.data.pack

fun groupPackItems(sections: List<PackSectionEntity>, items: List<PackItemEntity>): PackGrouped {
    val activeSections = sections.filter { !it.deleted }.sortedWith(compareBy({ it.sortOrder }, { it.createdAt }))
    val sectionIds = activeSections.map { it.id }.toSet()
    val activeItems = items.filter { !it.deleted }.sortedWith(compareBy({ it.sortOrder }, { it.createdAt }))
    // Items whose section is missing or deleted fall into the ungrouped bucket (null key).
    val itemsBySection = activeItems.groupBy { if (it.sectionId in sectionIds) it.sectionId else null }
    val ungrouped = itemsBySection[null] ?: emptyList()
    // colorIndex cycles 0–3 by sorted position, so a fifth section gets 0 again; empty sections
    // still appear, with checkedCount 0.
    val grouped = activeSections.mapIndexed { index, s ->
        val secItems = itemsBySection[s.id] ?: emptyList()
        PackSectionGroup(
            section = s,
            items = secItems,
            checkedCount = secItems.count { it.checked },
            colorIndex = index % 4
        )
    }
    return PackGrouped(ungrouped, grouped)
}
