/*
 * Click handler that reports the selection produced by toggling this row's id in the captured
 * snapshot.
 */
package com.cyvador.bubbook.ui.trash

private class ToggleRowSelection(
    private val onSelectionChange: (TrashSelection) -> Unit,
    private val selection: TrashSelection,
    private val row: TrashRowUi,
) : () -> Unit {
    override fun invoke() = onSelectionChange(selection.toggle(row.id))
}
