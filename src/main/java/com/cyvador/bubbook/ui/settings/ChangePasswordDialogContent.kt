/*
 * Renders a stateless change-password form with three password fields, a rule bar, an optional
 * error line, and cancel and submit actions. The caller passes in every field value, the changing
 * flag and the error message, and each edit or tap goes back out through the callbacks, so the
 * caller owns all state and must recompose with new values. Content must run inside a column,
 * where it stacks its pieces top to bottom and hands the action row to RowActions. While changing
 * is true the fields and submit button are disabled and the button label changes.
 */
package com.cyvador.bubbook.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.auth.PasswordRuleBar
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.SketchPrimaryButton
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.theme.AppPalette

class ChangePasswordDialogContent(
    private val palette: AppPalette,
    private val currentPassword: String,
    private val onCurrentPasswordChange: (String) -> Unit,
    private val changing: Boolean,
    private val newPassword: String,
    private val onNewPasswordChange: (String) -> Unit,
    private val confirmPassword: String,
    private val onConfirmPasswordChange: (String) -> Unit,
    private val onSubmit: () -> Unit,
    private val errorMessage: String?,
    private val onClearError: () -> Unit,
    private val onDismiss: () -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        Text(
            text = stringResource(R.string.settings_change_password),
            color = palette.ink,
            fontSize = 19.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 19.sp,
        )
        PasswordLine(
            label = stringResource(R.string.password_current),
            value = currentPassword,
            onValueChange = onCurrentPasswordChange,
            testTag = "field_password_current",
            imeAction = ImeAction.Next,
            enabled = !changing,
        )
        PasswordLine(
            label = stringResource(R.string.password_new),
            value = newPassword,
            onValueChange = onNewPasswordChange,
            testTag = "field_password_new",
            imeAction = ImeAction.Next,
            enabled = !changing,
        )
        // IME Done on the confirm field submits the change.
        val confirmLabel = stringResource(R.string.password_confirm)
        // The lambda is keyed on changing and onSubmit so it is rebuilt when either changes.
        // Without changing in the key, the remembered lambda would keep an old value and could
        // submit while an update is running.
        val submitWhenIdle = remember(changing, onSubmit) {
            { if (!changing) onSubmit() }
        }
        PasswordLine(
            label = confirmLabel,
            value = confirmPassword,
            onValueChange = onConfirmPasswordChange,
            testTag = "field_password_confirm",
            imeAction = ImeAction.Done,
            enabled = !changing,
            onImeAction = submitWhenIdle,
        )
        // The rule bar reads only newPassword, so it reflects the new password as it is typed and
        // ignores the confirmation field.
        PasswordRuleBar(
            password = newPassword,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
        )
        // The error line appears only when errorMessage is non-null, and it passes onClearError to
        // appClickable so the user can dismiss it.
        if (errorMessage != null) {
            Text(
                text = errorMessage,
                color = palette.danger,
                fontSize = 14.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .appClickable(onClick = onClearError)
                    .padding(top = 10.dp),
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RowActions()
        }
    }

    @Composable
    private fun RowScope.RowActions() {
        TextAction(
            text = stringResource(R.string.clock_cancel),
            onClick = onDismiss,
            testTag = "action_password_cancel",
        )
        SketchPrimaryButton(
            text = stringResource(if (changing) R.string.copy_updating else R.string.copy_change),
            onClick = onSubmit,
            testTag = "action_password_submit",
            // Disabled while a change is in progress.
            enabled = !changing,
        )
    }
}
