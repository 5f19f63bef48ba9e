/*
 * Adapts a single-row restore request onto the list-based restore callback.
 */
package com.cyvador.bubbook.ui.trash

private class RestoreSingle(
    private val onRestore: (List<TrashRowUi>) -> Unit,
) : (TrashRowUi) -> Unit {
    override fun invoke(it: TrashRowUi) = onRestore(listOf(it))
}
