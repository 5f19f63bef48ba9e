/*
 * Builds short summary strings for the pocket screen from checklist rows and pack items, and
 * groups items by pack. Text comes from UiCopy string resources, and a few names are joined with
 * "、".
 */
package com.cyvador.bubbook.ui.pocket

import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.pack.PackEntity
import com.cyvador.bubbook.data.pack.PackItemEntity
import com.cyvador.bubbook.ui.checklist.ChecklistRowUi
import com.cyvador.bubbook.ui.i18n.UiCopy
import java.util.UUID

object PocketLines {

    fun checklist(rows: List<ChecklistRowUi>, copy: UiCopy): String? {
        val home = rows.filter { it.homeVisible }
        if (home.isEmpty()) {
            return null
        }
        val overdue = home.filter { it.overdue }
        // Overdue rows are named first; with none overdue, the names come from all home-visible
        // rows.
        val source = overdue.ifEmpty { home }
        val pick = source.take(2).joinToString("、") { it.title }
        return if (overdue.isNotEmpty()) {
            copy(R.string.pocket_checklist_due, overdue.size, pick)
        } else {
            copy(R.string.pocket_checklist_later, home.size, pick)
        }
    }

    fun pack(items: List<PackItemEntity>, copy: UiCopy): String {
        if (items.isEmpty()) {
            return copy(R.string.pack_empty)
        }
        val notCarried = items.filterNot { it.checked }
        if (notCarried.isEmpty()) {
            return copy(R.string.pocket_pack_all)
        }
        // When nothing is carried yet, only a count is shown, e.g. 4 unchecked of 4 items.
        if (notCarried.size == items.size) {
            return copy(R.string.pocket_pack_none, items.size)
        }
        val names = notCarried.take(3).joinToString("、") { it.name }
        // With 5 unchecked items, names holds the first 3 and more is 2; with 3 or fewer, the
        // names alone are returned.
        val more = notCarried.size - 3
        return if (more > 0) {
            copy(R.string.pocket_pack_more, names, more)
        } else {
            names
        }
    }

    // Every pack gets an entry, in pack order; packs without items map to an empty list.
    fun packsById(
        packs: List<PackEntity>,
        items: List<PackItemEntity>,
    ): Map<UUID, List<PackItemEntity>> {
        // Items whose packId matches no pack are grouped here but dropped by the associate below.
        val grouped = LinkedHashMap<UUID, MutableList<PackItemEntity>>()
        for (item in items) {
            grouped.getOrPut(item.packId) { mutableListOf() }.add(item)
        }
        return packs.associate { pack ->
            pack.id to (grouped[pack.id] ?: emptyList())
        }
    }
}
