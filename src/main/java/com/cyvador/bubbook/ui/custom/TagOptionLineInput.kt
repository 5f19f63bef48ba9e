/*
 * Builds the single-line input for typing a new tag option. The placeholder depends on whether the
 * option list is full or empty. Focus changes are written to the shared optionFocused state and
 * also passed to the caller's focused callback. The caller owns the typed text through optionDraft
 * and onOptionDraft, and pressing the IME Done key runs onAddOption.
 */
package com.cyvador.bubbook.ui.custom

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.record.LineInput

/**
 *  [TagOptionsEditor] 里的标签选项输入行。
 */
internal class TagOptionLineInput(
    private val full: Boolean,
    private val options: List<String>,
    private val optionFocus: FocusRequester,
    private val optionDraft: String,
    private val onOptionDraft: (String) -> Unit,
    private val onAddOption: () -> Unit,
    private val optionFocused: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(focused: (Boolean) -> Unit) {
        val s =
            if (full) {
                // When the list is full, the placeholder is the full-list message, formatted with
                // 12 as its argument.
                stringResource(R.string.custom_tag_option_full, 12)
            } else {
                val n = options.size
                // With no options yet, the first-option hint shows; from one option upward, the
                // add-more hint shows.
                if (n == 0) {
                    stringResource(R.string.custom_tag_option_hint)
                } else {
                    stringResource(R.string.custom_tag_option_more_hint)
                }
            }
        // The line divider under the field is drawn only while the list is not full.
        val z1 = !full
            val done = ImeAction.Done
            val modifier =
                Modifier
                    .focusRequester(optionFocus)
                    .onFocusChanged { fs ->
                        optionFocused.value = fs.isFocused
                        focused(fs.isFocused)
                    }
            LineInput(
                value = optionDraft,
                onValueChange = onOptionDraft,
                placeholder = s,
                testTag = "field_custom_tag_option",
                enabled = true,
                modifier = modifier,
                singleLine = true,
                imeAction = done,
                onDone = onAddOption,
            )
    }
}
