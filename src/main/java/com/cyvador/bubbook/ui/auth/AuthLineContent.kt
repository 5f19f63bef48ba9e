/*
 * Draws one single-line auth input: a BasicTextField stacked over a placeholder, styled from the
 * AppPalette. Edits go straight to onValueChange, so the caller owns the text. Both the Done and
 * Next keyboard actions call onIme, which leaves the caller to decide what each field's action
 * does; Next then still moves focus to the next field. The FocusRequester is attached to the
 * field so the caller can move focus between lines, and the test tag is set on the field itself.
 */
package com.cyvador.bubbook.ui.auth

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.ui.components.sketch.FieldValue
import com.cyvador.bubbook.ui.components.sketch.LinedField
import com.cyvador.bubbook.ui.theme.AppPalette
import com.cyvador.bubbook.ui.theme.LocalAppPalette

/** One labelled auth input line on the note: the label, [AuthLineContent] and the optional [actionContent] at the end. */
@Composable
internal fun AuthLine(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    testTag: String,
    keyboardType: KeyboardType,
    ime: ImeAction,
    onIme: () -> Unit,
    enabled: Boolean,
    password: Boolean = false,
    actionContent: (@Composable () -> Unit)? = null,
) {
    val focus = remember { FocusRequester() }
    LinedField(label, trailing = actionContent) {
        AuthLineContent(value, placeholder, focus, testTag, LocalAppPalette.current, password, keyboardType, ime, onIme, onValueChange, enabled)
    }
}

@Composable
internal fun AuthLineContent(
    value: String,
    placeholder: String,
    focus: FocusRequester,
    testTag: String,
    palette: AppPalette,
    password: Boolean,
    keyboardType: KeyboardType,
    ime: ImeAction,
    onIme: () -> Unit,
    onValueChange: (String) -> Unit,
    enabled: Boolean
) {
    // Box stacks its children, and the placeholder is declared first, so the text field draws on
    // top of it.
    Box(Modifier.fillMaxWidth()) {
        // The placeholder shows only for empty input with non-empty hint text: value "" with hint
        // "Email" shows it, and typing a single character hides it.
        if (value.isEmpty() && placeholder.isNotEmpty()) {
            FieldValue(text = placeholder, dim = true)
        }
        // Password masking only changes what is displayed, while value keeps the real characters.
        // A disabled field ignores input and keyboard actions while loading.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = MaterialTheme.typography.bodyLarge.copy(color = palette.ink, fontSize = 16.sp),
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = ime),
            keyboardActions = KeyboardActions(onDone = { onIme() }, onNext = { onIme(); defaultKeyboardAction(ImeAction.Next) }),
            cursorBrush = SolidColor(palette.accent),
            enabled = enabled,
            modifier = Modifier.fillMaxWidth()
                .focusRequester(focus)
                .testTag(testTag)
        )
    }
}
