/*
 * Renders the change-password dialog, the labelled password input it uses three times, and a
 * read-only account email row. The dialog keeps no state of its own: the caller supplies the three
 * field values, the busy flag and the error message, and receives edits and actions through
 * callbacks. While the busy flag is set, inputs and buttons are disabled, dismissal is ignored and
 * the keyboard's Done action does not submit. PasswordLine attaches a FocusRequester to the input
 * so that tapping the label focuses it.
 */
package com.cyvador.bubbook.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.LinedField
import com.cyvador.bubbook.ui.components.sketch.PaperRow
import com.cyvador.bubbook.ui.components.sketch.SketchButton
import com.cyvador.bubbook.ui.components.sketch.SketchButtonVariant
import com.cyvador.bubbook.ui.components.sketch.SketchDialogWindow
import com.cyvador.bubbook.ui.components.sketch.SketchEyebrow
import com.cyvador.bubbook.ui.components.sketch.SketchNoteSurface
import com.cyvador.bubbook.ui.record.LineInput
import com.cyvador.bubbook.ui.theme.LocalAppPalette

/**
 * Hoisted password dialog: every edit goes out through a callback and returns as a new value on
 * the next recomposition. The caller decides what onSubmit validates and when changing or
 * errorMessage change.
 */
@Composable
private fun ChangePasswordDialog(
    currentPassword: String,
    newPassword: String,
    confirmPassword: String,
    changing: Boolean,
    errorMessage: String?,
    onCurrentPasswordChange: (String) -> Unit,
    onNewPasswordChange: (String) -> Unit,
    onConfirmPasswordChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onDismiss: () -> Unit,
    onClearError: () -> Unit,
) {
    val p = LocalAppPalette.current
    // Dismissing is ignored while the change request is running.
    val dismiss = remember(changing, onDismiss) {
        { if (!changing) onDismiss() }
    }
    // The guarded dismiss lambda is remembered with changing and onDismiss as keys, so it is
    // rebuilt whenever the flag flips. A lambda kept from before the request started would still
    // close the dialog mid-request.
    SketchDialogWindow(onDismissRequest = dismiss, cornerRadius = 22.dp) {
        SketchNoteSurface {
            Box(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp)) {
                    SketchEyebrow(stringResource(R.string.settings_change_password).lowercase())
                    Spacer(modifier = Modifier.height(18.dp))
                    // Each field forwards its new text and then calls onClearError, so an error
                    // from the last submit disappears as soon as the user edits any of the three
                    // fields.
                    PasswordLine(
                        label = stringResource(R.string.password_current),
                        value = currentPassword,
                        enabled = !changing,
                        testTag = "password_current_input",
                        imeAction = ImeAction.Next,
                        onValueChange = {
                            onCurrentPasswordChange(it)
                            onClearError()
                        },
                    )
                    PasswordLine(
                        label = stringResource(R.string.password_new),
                        value = newPassword,
                        enabled = !changing,
                        testTag = "password_new_input",
                        imeAction = ImeAction.Next,
                        onValueChange = {
                            onNewPasswordChange(it)
                            onClearError()
                        },
                    )
                    // Only the last field uses Done, and its IME action submits the form. It
                    // checks the same busy flag as the confirm button, so the keyboard cannot
                    // start a second request.
                    PasswordLine(
                        label = stringResource(R.string.password_confirm),
                        value = confirmPassword,
                        enabled = !changing,
                        testTag = "password_confirm_input",
                        imeAction = ImeAction.Done,
                        onImeAction = { if (!changing) onSubmit() },
                        onValueChange = {
                            onConfirmPasswordChange(it)
                            onClearError()
                        },
                    )
                    // A null, empty or whitespace-only message renders nothing. Once this check
                    // passes, errorMessage is known to be non-null, which is why it can be passed
                    // to Text directly.
                    if (!errorMessage.isNullOrBlank()) {
                        Text(
                            text = errorMessage,
                            color = p.danger,
                            fontSize = 13.sp,
                            modifier = Modifier.padding(top = 10.dp),
                        )
                    }
                    Spacer(modifier = Modifier.height(18.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Cancel calls onDismiss directly rather than the guarded lambda. It is
                        // disabled while changing, so it cannot close the dialog during a request
                        // either.
                        SketchButton(
                            label = stringResource(R.string.action_cancel),
                            enabled = !changing,
                            variant = SketchButtonVariant.Link,
                            testTag = "settings_change_password_cancel",
                            onClick = onDismiss,
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        // While changing, the label switches to the processing text and the button
                        // stays disabled, so a repeated tap cannot submit twice.
                        SketchButton(
                            label = stringResource(
                                if (changing) R.string.copy_working else R.string.common_ok,
                            ),
                            enabled = !changing,
                            variant = SketchButtonVariant.Primary,
                            compact = true,
                            testTag = "settings_change_password_confirm",
                            onClick = onSubmit,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Masked single-line input inside a lined field. The label gets its own test tag, built by adding
 * a suffix to testTag: "password_new_input" becomes "password_new_input_label".
 */
@Composable
fun PasswordLine(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    testTag: String,
    imeAction: ImeAction,
    enabled: Boolean,
    onImeAction: (() -> Unit)? = null,
) {
    // The FocusRequester is remembered so that the instance attached through focusRequester stays
    // the same across recompositions. The label-tap lambda is keyed on enabled, so a disabled
    // field ignores label taps.
    val focusRequester = remember { FocusRequester() }
    // Tapping the label moves focus into the input when it is enabled.
    val requestFocus = remember(enabled) {
        { if (enabled) focusRequester.requestFocus() }
    }
    LinedField(label = label, showLine = true, onLabelTap = requestFocus, testTag = "${testTag}_label") {
        // Value, enabled state and IME settings pass straight through. onImeAction defaults to
        // null, so only callers that supply it react to the keyboard action.
        LineInput(
            value = value,
            onValueChange = onValueChange,
            hint = "",
            testTag = testTag,
            singleLine = true,
            inputModifier = Modifier.focusRequester(focusRequester),
            isPassword = true,
            enabled = enabled,
            imeAction = imeAction,
            onImeAction = onImeAction,
        )
    }
}

/**
 * Shows the account email as a label–value row with an empty trailing slot, so there is nothing in
 * the row to act on.
 */
@Composable
private fun AccountEmailReadonly(email: String) {
    PaperRow(
        label = stringResource(R.string.auth_email),
        testTag = "row_account_email",
        value = email,
        trailing = {},
    )
}
