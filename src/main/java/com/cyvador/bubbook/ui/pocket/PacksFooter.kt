/*
 * Renders a draft input row as a lazy list item, so submitting it calls the view model's addPack.
 * The hint comes from a string resource, and the field and the add button carry fixed test tags.
 */
package com.cyvador.bubbook.ui.pocket

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.pack.PackKinds

@Composable
internal fun PacksFooter(
    onAdd: (String) -> String?,
) {
    PackDraftRow(
        placeholder = stringResource(R.string.packs_draft),
        testTag = "field_packs_draft",
        addTag = "action_packs_add",
        onCommit = onAdd,
        maxLength = PackKinds.MAX_NAME,
        modifier = Modifier.padding(horizontal = 22.dp),
    )
}
