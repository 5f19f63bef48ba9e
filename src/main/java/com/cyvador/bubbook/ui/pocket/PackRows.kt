/*
 * Flattens grouped pack items into list rows and edits that flat list. packCoreRows builds the
 * base rows, and packRowsWithDraft adds a draft row for display. movePackRow reorders rows during
 * a drag, and packDropOf reads which section and index an item lands in.
 */
package com.cyvador.bubbook.ui.pocket

import com.cyvador.bubbook.data.pack.PackGrouped
import java.util.UUID

// Lazylist item keys must not collide between header and draft rows, so add
// prefixes.
internal fun packDraftKey(sectionId: UUID?): String =
    "pack_draft_${sectionId ?: "loose"}"

/**
 * The key ignores collapsed state, so a header keeps its identity when toggled.
 */
internal fun packHeaderKey(sectionId: UUID): String =
    "pack_section_$sectionId"

/**
 * Rows of the core list. The loose items come first without a header, then
 * each section's header and, unless collapsed, its items.
 */
internal fun packCoreRows(grouped: PackGrouped, collapsed: Set<UUID>): List<PackRow> =
    buildList {
        grouped.ungrouped.forEach { add(PackRow.Item(it)) }
        grouped.groups.forEach { g ->
            val isCollapsed = g.section.id in collapsed
            add(PackRow.Header(g, isCollapsed))
            // Items of a collapsed section are left out of the rows entirely.
            if (!isCollapsed) {
                g.items.forEach { add(PackRow.Item(it)) }
            }
        }
    }

/**
 * The core rows with the draft inserted for display. [sectionId] names the
 * section being added to; the draft goes at the end of that section's group
 * when its header is expanded, otherwise a loose draft goes before the first
 * header.
 */
internal fun packRowsWithDraft(core: List<PackRow>, sectionId: UUID?): List<PackRow> {
    val headerIdx = if (sectionId == null) {
        -1
    } else {
        // A collapsed target header does not match, so adding to a collapsed section falls back to
        // the loose slot.
        core.indexOfFirst { it is PackRow.Header && it.group.section.id == sectionId && !it.collapsed }
    }
    if (headerIdx < 0) {
        val firstHeader = core.indexOfFirst { it is PackRow.Header }
        // Rows [Item, Header A, Item] put the loose draft at index 1; with no headers it goes
        // last.
        val at = if (firstHeader < 0) core.size else firstHeader
        return core.toMutableList().apply { add(at, PackRow.Draft(null)) }
    }
    val afterGroup = core.withIndex()
        .firstOrNull { (i, row) -> i > headerIdx && row is PackRow.Header }
        ?.index
        ?: core.size
    return core.toMutableList().apply { add(afterGroup, PackRow.Draft(sectionId)) }
}

/**
 * Moves the row keyed [fromKey] to the slot the row keyed [toKey] was in,
 * over the core rows. Returns the unchanged list when either key is missing
 * or both keys are the same row.
 */
internal fun movePackRow(core: List<PackRow>, fromKey: Any, toKey: Any): List<PackRow> {
    val from = core.indexOfFirst { it.key == fromKey }
    val to = core.indexOfFirst { it.key == toKey }
    if (from < 0 || to < 0 || from == to) return core
    // Moving down lands after the target and moving up lands before it: [a,b,c,d] moving b onto d
    // gives [a,c,d,b], while d onto b gives [a,d,b,c].
    return core.toMutableList().apply { add(to, removeAt(from)) }
}

/**
 * Which section [itemId] drops into, from its position in the rows: the
 * nearest section header above it gives the section (null for the loose
 * section), and the item rows passed in between give the index. Null when the
 * item is not in the list.
 */
internal fun packDropOf(rows: List<PackRow>, itemId: UUID): PackDrop? {
    val from = rows.indexOfFirst { it is PackRow.Item && it.item.id == itemId }
    if (from < 0) return null
    // Counts item rows between the item and its header, giving its index within the section; draft
    // rows are skipped.
    var between = 0
    for (i in from - 1 downTo 0) {
        when (val row = rows[i]) {
            is PackRow.Header -> return PackDrop(row.group.section.id, between)
            is PackRow.Item -> between++
            is PackRow.Draft -> Unit
        }
    }
    // No header above means the item is in the leading loose block.
    return PackDrop(null, between)
}
