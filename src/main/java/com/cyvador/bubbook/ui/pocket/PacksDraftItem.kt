/*
 * Renders a draft input row as a lazy list item, so submitting it calls the view model's addPack.
 * The hint comes from a string resource, and the field and the add button carry fixed test tags.
 */
package com.cyvador.bubbook.ui.pocket

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.R

private class PacksDraftItem(
    private val viewModel: PacksViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        scope.run {
            PackDraftRow(
                hint = stringResource(R.string.packs_draft),
                testTag = "field_packs_draft",
                addTestTag = "action_packs_add",
                submit = viewModel::addPack,
                15,
                modifier = Modifier.padding(horizontal = 22.dp),
            )
        }
    }
}
