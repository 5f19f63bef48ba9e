/*
 * Adds one lazy list item per pack and wires each row's open, mark-carried and delete actions to
 * the given callbacks and view model, passing swipeEpoch through unchanged.
 */
package com.cyvador.bubbook.ui.pocket

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.State
import com.cyvador.bubbook.data.pack.PackEntity

// One row per pack, with its summary line taken from the current ui state.
internal fun LazyListScope.packsItemContent(
    items: List<PackEntity>,
    onOpenPack: (PackEntity) -> Unit,
    viewModel: PacksViewModel,
    swipeEpoch: Int,
    uiDelegate: State<PacksUi>,
) {
    items(items) { pack ->
        val itemsSub = uiDelegate.value.subs.getValue(pack.id)
        PackListRow(
            pack,
            itemsSub,
            { onOpenPack(pack) },
            { viewModel.markPackCarried(pack) },
            { viewModel.deletePack(pack) },
            swipeEpoch,
        )
    }
}
