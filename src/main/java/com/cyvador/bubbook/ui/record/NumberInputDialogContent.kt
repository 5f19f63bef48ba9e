/*
 * Renders the body of a numeric entry dialog entirely from state and callbacks handed in by the
 * caller. Text moves through the shared input state: every edit is written back to it and also
 * clears inputError, so an error set elsewhere stays visible only until the next keystroke. The
 * keyboard's Done action and the confirm action both run the same submit callback. The length and
 * canSubmit values are fixed when the object is built and are not recomputed from input here.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.components.sketch.SketchNoteSurface
import com.cyvador.bubbook.ui.components.sketch.paperRule
import com.cyvador.bubbook.ui.components.sketch.TextTone
import com.cyvador.bubbook.ui.theme.AppPalette

/**
 * Content of the number input dialog: a title, a paper-rule input line inside
 * [SketchNoteSurface], a hint or error row with an optional length counter,
 * and the action row.
 *
 * The [TextAction]s live on the dialog itself: confirm is enabled only when
 * [canSubmit].
 */
internal class NumberInputDialogContent(
    private val palette: AppPalette,
    private val title: String,
    private val keyboardType: KeyboardType,
    private val submit: () -> Unit,
    private val input: MutableState<String>,
    private val inputError: MutableState<String?>,
    private val hint: String,
    private val maxLength: Int?,
    private val length: Int,
    private val suffix: String?,
    private val extraAction: String?,
    private val onExtra: (() -> Unit)?,
    private val extraTone: TextTone,
    private val onDismiss: () -> Unit,
    private val confirmText: String,
    private val canSubmit: Boolean,
) {
    /**
     * Declared on BoxScope, so it can only be called from inside a Box content block.
     */
    @androidx.compose.runtime.Composable
    fun BoxScope.Content() {
        SketchNoteSurface {
            Text(
                title,
                color = palette.ink,
                fontSize = 19.sp,
                lineHeight = 19.sp,
                fontWeight = FontWeight.Medium,
            )

            Box(
                Modifier
                    .fillMaxWidth()
                    .paperRule(
                        color = palette.line,
                    )
                    .padding(top = 14.dp, bottom = 10.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Clearing inputError on each change means an error shown after a failed submit
                // goes away as soon as the user edits the value. Pressing Done on the keyboard
                // calls submit directly.
                LineInput(
                    value = input.value,
                    onValueChange = {
                        input.value = it
                        inputError.value = null
                    },
                    placeholder = "",
                    testTag = "field_number_input",
                    singleLine = true,
                    type = keyboardType,
                    imeAction = ImeAction.Done,
                    onDone = submit,
                )
                // 单位（如"小时"）写在输入行右端。
                if (suffix != null) {
                    Text(suffix, color = palette.ink2, fontSize = 15.sp, modifier = Modifier.align(Alignment.CenterEnd))
                }
            }

            androidx.compose.foundation.layout.Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The error text takes the hint's place while it is set. With inputError null the
                // hint is drawn in ink3, and with a message it is drawn in danger. The weight of 1
                // gives this text the leftover width, which keeps the counter at the right edge.
                Text(
                    inputError.value ?: hint,
                    color = if (inputError.value != null) palette.danger else palette.ink3,
                    fontSize = 13.sp,
                    modifier = Modifier.weight(1f),
                )
                // The counter appears only when a maximum is given. It shows the caller-supplied
                // length, not input.value.length.
                if (maxLength != null) {
                    com.cyvador.bubbook.ui.components.LengthCounter(length, maxLength)
                }
            }

            // spacedBy with Alignment.End packs the actions against the right edge with 18dp gaps,
            // in the order extra, cancel, confirm.
            androidx.compose.foundation.layout.Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(18.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The extra action needs both a label and a handler. If either one is null,
                // nothing is drawn in its place.
                if (extraAction != null && onExtra != null) {
                    TextAction(
                        text = extraAction,
                        tone = extraTone,
                        onClick = onExtra,
                        testTag = "action_number_input_extra",
                    )
                }
                // Cancel is always present and only calls onDismiss, leaving input and inputError
                // untouched.
                TextAction(
                    text = androidx.compose.ui.res.stringResource(R.string.clock_cancel),
                    onClick = onDismiss,
                    testTag = "action_number_input_cancel",
                )
                // Uses the same submit callback as the keyboard's Done action, so confirming by
                // either route runs identical logic.
                TextAction(
                    text = confirmText,
                    enabled = canSubmit,
                    tone = TextTone.Go,
                    onClick = submit,
                    testTag = "action_number_input_confirm",
                )
            }
        }
    }
}
