/*
 * Builds from a newly constructed TrashSelection instead of the current one, so earlier picks are
 * not carried over.
 */
package com.cyvador.bubbook.ui.trash

/** 以该行开始一次新的选择。 */
private class StartSelection(
    private val onSelectionChange: (TrashSelection) -> Unit,
) : (TrashRowUi) -> Unit {
    override fun invoke(it: TrashRowUi) = onSelectionChange(TrashSelection().start(it.id))
}
