/*
 * Builds the sign-in, registration and reset form fields from an AuthUiState, showing email in
 * every mode, password in every mode except Reset, and a confirmation field only in Register. Each
 * field passes edits to the caller's callbacks and is disabled while state.isLoading is true. IME
 * actions are chosen so that only the last visible field submits. The showPassword flag is owned
 * by the caller, so the eye toggle keeps its value across recompositions of this body.
 */
package com.cyvador.bubbook.ui.auth

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.theme.AppPalette
import com.cyvador.bubbook.ui.theme.LucideIcons

@Composable
internal fun AuthContentBody(
    state: AuthUiState,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onConfirmPasswordChange: (String) -> Unit,
    onSubmit: () -> Unit,
    showPassword: MutableState<Boolean>,
    palette: AppPalette
) {
    // In Reset, email is the only field, so Done calls onSubmit. In Login and Register it shows
    // Next, and onIme does nothing.
    AuthLine(
        label = stringResource(R.string.auth_email),
        value = state.email,
        onValueChange = onEmailChange,
        placeholder = stringResource(R.string.auth_email_hint),
        testTag = "field_auth_email",
        keyboardType = KeyboardType.Email,
        ime = if (state.mode == AuthMode.Reset) ImeAction.Done else ImeAction.Next,
        onIme = { if (state.mode == AuthMode.Reset) onSubmit() },
        enabled = !state.isLoading
    )

    if (state.mode != AuthMode.Reset) {
        // The text is masked while showPassword is false, so it starts hidden until the eye icon
        // flips the shared flag.
        val hidePassword = !showPassword.value
        // In Register, Next leads on to the confirmation field and onIme ignores it. In Login,
        // Done submits.
        AuthLine(
            label = stringResource(R.string.auth_password),
            value = state.password,
            onValueChange = onPasswordChange,
            placeholder = stringResource(
                if (state.mode == AuthMode.Register) R.string.auth_password_hint
                else R.string.auth_password_login_hint
            ),
            testTag = "field_auth_password",
            password = hidePassword,
            keyboardType = KeyboardType.Password,
            ime = if (state.mode == AuthMode.Register) ImeAction.Next else ImeAction.Done,
            onIme = { if (state.mode == AuthMode.Login) onSubmit() },
            enabled = !state.isLoading,
            actionContent = {
                Icon(
                    if (showPassword.value) LucideIcons.Eye else LucideIcons.EyeOff,
                    contentDescription = null,
                    modifier = Modifier
                        .size(18.dp)
                        .appClickable { showPassword.value = !showPassword.value }
                        .testTag("action_auth_password_eye"),
                    tint = palette.ink3
                )
            }
        )
    }

    // Confirmation is always masked, whatever the eye toggle says. As the final Register field,
    // its Done calls onSubmit directly.
    if (state.mode == AuthMode.Register) {
        AuthLine(
            label = stringResource(R.string.copy_confirm_password),
            value = state.confirmPassword,
            onValueChange = onConfirmPasswordChange,
            placeholder = stringResource(R.string.auth_password_again_hint),
            testTag = "field_auth_confirm",
            password = true,
            keyboardType = KeyboardType.Password,
            ime = ImeAction.Done,
            onIme = onSubmit,
            enabled = !state.isLoading
        )
    }
}
