/*
 * A no-argument callback that forwards this pack's id to the view model's askDelete.
 */
package com.cyvador.bubbook.ui.pocket

import com.cyvador.bubbook.data.pack.PackEntity

private class AskDeleteAction(
    private val viewModel: PacksViewModel,
    private val pack: PackEntity,
) : () -> Unit {
    override fun invoke() {
        viewModel.askDelete(pack.id)
    }
}
