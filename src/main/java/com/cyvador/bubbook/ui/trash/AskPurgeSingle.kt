/*
 * Wraps one row in a one-element list for the purge-request callback.
 */
package com.cyvador.bubbook.ui.trash

private class AskPurgeSingle(
    private val onAskPurge: (List<TrashRowUi>) -> Unit,
) : (TrashRowUi) -> Unit {
    override fun invoke(it: TrashRowUi) = onAskPurge(listOf(it))
}
