/*
 * Renders the row at index either as a selectable pick row or as a normal row, handing each its
 * callbacks through small remembered function objects so recompositions reuse them.
 */
package com.cyvador.bubbook.ui.trash

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** One trash list entry: a pick row while selecting, otherwise a regular row. */
@Composable
private fun LazyItemScope.TrashListItem(
    index: Int,
    items: List<TrashRowUi>,
    picking: Boolean,
    sel: TrashSelection,
    onSelectionChange: (TrashSelection) -> Unit,
    onRestore: (List<TrashRowUi>) -> Unit,
    onAskPurge: (List<TrashRowUi>) -> Unit,
    swipeEpoch: Int,
) {
    val ui = items[index]
    if (picking) {
        // Keyed on sel as well: the handler captures this selection snapshot, so reusing it after
        // a change would toggle against an outdated selection.
        val onToggle = remember(onSelectionChange, sel, ui) {
            ToggleRowSelection(onSelectionChange, sel, ui)
        }
        TrashPickRow(
            row = ui,
            selected = sel.ids.contains(ui.id),
            onToggle = onToggle,
        )
    } else {
        // These adapters depend only on their callback, so they persist across row and selection
        // changes.
        val onRestoreRow = remember(onRestore) { RestoreSingle(onRestore) }
        val onAskRow = remember(onAskPurge) { AskPurgeSingle(onAskPurge) }
        val onSelectRow = remember(onSelectionChange) { StartSelection(onSelectionChange) }
        TrashRow(
            row = ui,
            onRestore = onRestoreRow,
            onAskPurge = onAskRow,
            onSelect = onSelectRow,
            swipeEpoch = swipeEpoch,
        )
    }
}
