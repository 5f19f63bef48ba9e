/*
 * Renders the editor for a custom tag: a title input, an option input with an add chip, an
 * optional error line, and removable chips for the existing options with a count. All data is
 * hoisted. The composable keeps only focus flags and requesters, and reports edits, additions and
 * removals through its callbacks. The two focus flags, the keyboard inset and the option count
 * drive an effect that scrolls the whole block into view. The option cap decides whether the
 * title's IME action moves to the option input or just clears focus, and whether adding is offered
 * at all.
 */
package com.cyvador.bubbook.ui.custom

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.SketchChip
import com.cyvador.bubbook.ui.record.LineInput
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import kotlinx.coroutines.delay

/**
 * Cap on options. From 12 upward the option input is disabled and the add chip is hidden, but this
 * composable never rejects an add itself, so onAddOption must enforce the limit.
 */
private const val CUSTOM_TAG_MAX_OPTIONS = 12

@Composable
private fun TagOptionsEditor(
    tagTitle: String,
    onTagTitle: (String) -> Unit,
    options: List<String>,
    onRemoveOption: (String) -> Unit,
    optionInput: String,
    onOptionInput: (String) -> Unit,
    onAddOption: () -> Unit,
    error: String?
) {
    val palette = LocalAppPalette.current
    // With 11 options this is false and the add path stays open. With 12 it is true.
    val optionsFull = options.size >= CUSTOM_TAG_MAX_OPTIONS
    // Remembered so the same requester survives recomposition. It is attached to the option input
    // and requested from the title's Next action.
    val optionFocusRequester = remember { FocusRequester() }
    val optionFocusManager = LocalFocusManager.current
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    // Two separate flags let the effect tell whether either input holds focus. Each is written
    // from its input's onFocusChanged.
    val tagTitleFocused = remember { mutableStateOf(false) }
    val optionInputFocused = remember { mutableStateOf(false) }
    // The inset is in pixels and is 0 while the keyboard is hidden. Reading it during composition
    // means a change in keyboard height gives a new key for the effect below.
    val imeBottom = WindowInsets.ime.getBottom(LocalDensity.current)
    // Brings the whole block into view when the keyboard is open while one of its inputs has focus.
    LaunchedEffect(tagTitleFocused.value, optionInputFocused.value, imeBottom, options.size) {
        // Any key change cancels the running effect and starts it again. Keying on options.size
        // scrolls once more after a chip is added and the column grows.
        if (!tagTitleFocused.value && !optionInputFocused.value) return@LaunchedEffect
        if (imeBottom > 0) {
            // The short wait gives layout time to settle before the request. If a key changes
            // during the wait, this coroutine is cancelled and the new run waits again.
            delay(50L)
            bringIntoViewRequester.bringIntoView()
        }
    }
    // The requester sits before the padding in the modifier chain, so its bounds cover the whole
    // column plus the 32 dp bottom margin, not just the focused field.
    Column(
        modifier = Modifier
            .bringIntoViewRequester(bringIntoViewRequester)
            .padding(bottom = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        UnderlinedInput(41) { onFocus ->
            LineInput(
                value = tagTitle,
                onValueChange = onTagTitle,
                placeholder = stringResource(R.string.custom_tag_title_hint),
                underlineTestTag = "field_custom_tag_title",
                autoFocus = true,
                modifier = Modifier.onFocusChanged {
                    // Updates the local flag for the effect and also forwards focus to the
                    // wrapper's onFocus callback.
                    tagTitleFocused.value = it.isFocused
                    onFocus(it.isFocused)
                },
                imeAction = if (optionsFull) ImeAction.Done else ImeAction.Next,
                onImeAction = if (optionsFull) {
                    { optionFocusManager.clearFocus() }
                } else {
                    { optionFocusRequester.requestFocus() }
                }
            )
        }
        Column(modifier = Modifier.padding(top = 18.dp)) {
            Text(
                stringResource(R.string.custom_tag_options),
                color = palette.ink2,
                fontSize = 16.sp,
                lineHeight = 20.sp
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Weight 1f gives the input whatever row width the add chip leaves over.
                UnderlinedInput(57, Modifier.weight(1f)) { onFocus ->
                    LineInput(
                        value = optionInput,
                        onValueChange = onOptionInput,
                        placeholder = stringResource(R.string.custom_tag_option_hint),
                        underlineTestTag = "field_custom_tag_option_input",
                        enabled = !optionsFull,
                        focusRequester = optionFocusRequester,
                        modifier = Modifier.onFocusChanged {
                            optionInputFocused.value = it.isFocused
                            onFocus(it.isFocused)
                        },
                        imeAction = ImeAction.Done,
                        onImeAction = onAddOption
                    )
                }
                if (!optionsFull) {
                    SketchChip(
                        text = stringResource(R.string.custom_tag_add),
                        selected = false,
                        testTag = "action_custom_tag_add",
                        onClick = onAddOption,
                        modifier = Modifier.padding(start = 10.dp),
                        dashed = true
                    )
                }
            }
            error?.let {
                Text(
                    it,
                    modifier = Modifier.padding(top = 6.dp),
                    color = palette.danger,
                    fontSize = 13.sp
                )
            }
            if (options.isNotEmpty()) {
                FlowRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    itemVerticalAlignment = Alignment.CenterVertically
                ) {
                    // Each chip passes its option value back on removal. With duplicate values the
                    // test tags collide, and the callback decides which entry goes.
                    options.forEach { option ->
                        SketchChip(
                            text = "$option ×",
                            selected = true,
                            testTag = "action_custom_tag_remove_$option",
                            onClick = remember(onRemoveOption, option) {
                                { onRemoveOption(option) }
                            }
                        )
                    }
                    // Placed inside the FlowRow, the count wraps as the last item after the chips.
                    // With 3 options the string is formatted with 3 and 12. It is shown only when
                    // at least one option exists.
                    Text(
                        stringResource(
                            R.string.custom_tag_option_count,
                            options.size,
                            CUSTOM_TAG_MAX_OPTIONS
                        ),
                        color = palette.ink3,
                        fontSize = 12.sp
                    )
                }
            }
        }
    }
}
