/*
 * Shows a dialog for editing a baby's relation label. The typed text is checked with
 * BabyRelation.require and, if valid, passed to the suspending onSubmit on a coroutine. Three
 * remembered states drive it: draft holds the text, errorText holds any message shown under the
 * field, and saving disables the button and dismissal while onSubmit runs. Nothing here resets
 * saving after a successful onSubmit, so the button stays disabled until the dialog leaves
 * composition.
 */
package com.cyvador.bubbook.ui.babies

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyRelation
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.ui.components.AppDialogSurface
import com.cyvador.bubbook.ui.components.AppPrimaryButton
import com.cyvador.bubbook.ui.components.sketch.SketchDialogWindow
import com.cyvador.bubbook.ui.theme.AppRadius
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import kotlinx.coroutines.launch

@Composable
fun BabyRelationDialog(
    initial: String,
    onDismiss: () -> Unit,
    onSubmit: suspend (String) -> Unit
) {
    val context = LocalContext.current
    val palette = LocalAppPalette.current
    val scope = rememberCoroutineScope()
    // Seeded from initial only on first composition; remember has no key, so a later change to
    // initial does not replace what the user typed.
    var draft by remember { mutableStateOf(initial) }
    var errorText by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    // Dismissal is ignored while a save is in flight.
    val dismissGuarded = { if (!saving) onDismiss() }

    SketchDialogWindow(onDismissRequest = dismissGuarded) {
        AppDialogSurface {
            Text(text = stringResource(R.string.relation_prompt_title), style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(12.dp))
            // Editing clears errorText, so a stale validation or save message disappears as soon
            // as the text changes.
            OutlinedTextField(
                value = draft,
                onValueChange = { draft = it; errorText = null },
                modifier = Modifier.fillMaxWidth().testTag("relation_input"),
                placeholder = { Text(stringResource(R.string.relation_hint)) },
                singleLine = true,
                shape = RoundedCornerShape(AppRadius.sm),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = palette.ink,
                    unfocusedTextColor = palette.ink,
                    focusedContainerColor = palette.surface,
                    unfocusedContainerColor = palette.surface,
                    cursorColor = palette.accent,
                    focusedBorderColor = palette.accent,
                    unfocusedBorderColor = palette.hairline(true),
                )
            )
            // Renders only when a message is set, either by validation or by a failed save.
            errorText?.let {
                Text(
                    text = it,
                    color = palette.danger,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }
            Spacer(Modifier.height(16.dp))
            // enabled follows saving, and saving is set to true before the coroutine starts, so
            // the button is disabled before onSubmit runs and the same text cannot be submitted
            // twice.
            AppPrimaryButton(
                text = stringResource(R.string.action_save),
                enabled = !saving,
                modifier = Modifier.testTag("relation_save"),
                onClick = {
                    val value = try {
                        // An IllegalStateException from require is mapped through messageRes to a
                        // string resource. Returning from the click lambda leaves saving false and
                        // skips onSubmit; other exception types are not caught here.
                        BabyRelation.require(draft)
                    } catch (error: IllegalStateException) {
                        errorText = context.getString(BabyRelation.messageRes(error))
                        return@AppPrimaryButton
                    }
                    saving = true
                    scope.launch {
                        try {
                            // Any Exception thrown by onSubmit is turned into a message by
                            // parentError, using the tag "Baby", a fixed literal, the error itself
                            // and common_save_failed as the fallback resource.
                            onSubmit(value)
                        } catch (error: Exception) {
                            errorText = context.parentError(
                                "Baby",
                                "保存称呼失败",
                                error,
                                R.string.common_save_failed
                            )
                            // Resetting saving re-enables both the button and dismissal, so the
                            // user can edit and retry after a failure.
                            saving = false
                        }
                    }
                }
            )
        }
    }
}
