/*
 * Forwards every tag title, option list, draft and error value and callback unchanged to
 * TagOptionsEditor, adding no state or logic of its own.
 */
package com.cyvador.bubbook.ui.custom

import androidx.compose.runtime.Composable

@Composable
fun TagOptionsSection(
    tagTitle: String,
    onTagTitle: (String) -> Unit,
    options: List<String>,
    onRemoveOption: (String) -> Unit,
    optionDraft: String,
    onOptionDraft: (String) -> Unit,
    onAddOption: () -> Unit,
    optionError: String,
) {
    TagOptionsEditor(
        tagTitle = tagTitle,
        onTagTitle = onTagTitle,
        options = options,
        onRemoveOption = onRemoveOption,
        optionInput = optionDraft,
        onOptionInput = onOptionDraft,
        onAddOption = onAddOption,
        error = optionError,
    )
}
