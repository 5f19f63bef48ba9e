/*
 * Shows what deleting the account removes and what it keeps, and asks for a final confirmation
 * before anything is deleted. DeleteAccountScreen resolves the email once, then passes it both to
 * the summary list and to DeleteAccountConfirm. The dialog is composed only while showConfirm is
 * true. Inside it, the typed email must match the resolved one before the confirm action can start
 * the coroutine that deletes and then restarts. The dialog's busy flag blocks every way to dismiss
 * or retry while that work is running.
 */
package com.cyvador.bubbook.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.data.auth.AccountDeletion
import com.cyvador.bubbook.data.auth.AuthRepository
import com.cyvador.bubbook.ui.components.sketch.FieldValue
import com.cyvador.bubbook.ui.components.sketch.LinedField
import com.cyvador.bubbook.ui.components.sketch.PageBar
import com.cyvador.bubbook.ui.components.sketch.PageNav
import com.cyvador.bubbook.ui.components.sketch.PaperRow
import com.cyvador.bubbook.ui.components.sketch.PrimaryStyle
import com.cyvador.bubbook.ui.components.sketch.SketchDialogCard
import com.cyvador.bubbook.ui.components.sketch.SketchDialogWindow
import com.cyvador.bubbook.ui.components.sketch.SketchPrimaryButton
import com.cyvador.bubbook.ui.components.sketch.TapeLabel
import com.cyvador.bubbook.ui.components.sketch.TapeTone
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.components.sketch.TextTone
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * 删除账号页：列出将被删除与将被保留的内容，点击继续后弹出最终确认。
 */
@Composable
fun DeleteAccountScreen(
    onBack: () -> Unit,
    email: String? = null,
) {
    // 优先用传入的 email；未传入时回退到 AuthRepository() 读取当前会话邮箱。
    val trustedEmail = email ?: AuthRepository().currentEmailOrNull().orEmpty()
    // Palette colors are read from the composition local, so the page follows whatever theme is
    // currently provided.
    val palette = LocalAppPalette.current
    // This is the only switch that opens the confirmation dialog. It starts false, so nothing
    // destructive is reachable until the user taps the bottom button.
    var showConfirm by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.bg)
            .testTag("screen_delete_account"),
    ) {
        // Back only calls onBack. Leaving the screen never deletes anything.
        PageBar(stringResource(R.string.delete_account_title), PageNav.Back, onBack, "action_back")
        // 正文独自滚动、底部按钮固定可见
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp)
                .padding(bottom = 16.dp),
        ) {
            TapeLabel(
                stringResource(R.string.delete_account_gone),
                tone = TapeTone.Blush,
                modifier = Modifier.padding(top = 8.dp, bottom = 6.dp),
            )
            // When no email is known, for example "" or "   ", the row shows "—". It never shows
            // an empty subtitle.
            PaperRow(stringResource(R.string.delete_account_login), testTag = "row_delete_login", subtitle = stringResource(R.string.delete_account_login_sub, trustedEmail.ifBlank { "—" }))
            PaperRow(stringResource(R.string.delete_account_media), testTag = "row_delete_media")
            PaperRow(stringResource(R.string.delete_account_owned), testTag = "row_delete_owned", subtitle = stringResource(R.string.delete_account_owned_sub))
            PaperRow(
                stringResource(R.string.delete_account_membership),
                testTag = "row_delete_membership",
                subtitle = stringResource(R.string.delete_account_membership_sub),
            )
            TapeLabel(
                stringResource(R.string.delete_account_kept),
                tone = TapeTone.Sage,
                modifier = Modifier.padding(top = 18.dp, bottom = 6.dp),
            )
            PaperRow(stringResource(R.string.delete_account_shared), testTag = "row_delete_shared", subtitle = stringResource(R.string.delete_account_shared_sub))
            Text(
                stringResource(R.string.delete_account_hint),
                fontSize = 13.sp,
                color = palette.ink3,
                modifier = Modifier.padding(top = 14.dp),
            )
        }
        // This button sits outside the scrolling column, so it stays visible. It only opens the
        // dialog and performs no deletion itself.
        SketchPrimaryButton(
            text = stringResource(R.string.delete_account_continue),
            onClick = { showConfirm = true },
            testTag = "action_delete_account_continue",
            style = PrimaryStyle.Danger,
            modifier = Modifier.padding(horizontal = 22.dp, vertical = 16.dp),
        )
    }

    // The dialog's remembered state (typed, busy, error) is dropped whenever showConfirm goes
    // false. Reopening it therefore starts with an empty field and no error.
    if (showConfirm) {
        DeleteAccountConfirm(
            email = trustedEmail,
            onDismiss = { showConfirm = false },
        )
    }
}

/**
 * 最终确认：录入的登录邮箱（忽略大小写）匹配后才可确认。通过后交给
 * [com.cyvador.bubbook.data.auth.AccountDeletion] 删除账号并清理数据，然后重启 App。
 */
@Composable
private fun DeleteAccountConfirm(
    email: String,
    onDismiss: () -> Unit,
) {
    val palette = LocalAppPalette.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This holds the raw text exactly as typed. It is trimmed only in the comparison below.
    var typed by remember { mutableStateOf("") }
    // This is true from the first tap on confirm until a failure resets it. It disables the field,
    // both actions and dismissal.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val matched = email.isNotBlank() && typed.trim().equals(email, ignoreCase = true)

    // The lambda is rebuilt when matched, scope or context changes. busy is not a key because the
    // state delegate is read at click time, so the check always sees the current value.
    val confirm =
        remember(matched, scope, context) {
            {
                // This repeats the enabled check so that a second tap or a stale click cannot
                // launch the deletion twice.
                if (matched && !busy) {
                    busy = true
                    // This clears the previous failure message before the new attempt.
                    error = null
                    // The scope belongs to this dialog's composition. If the dialog leaves
                    // composition, the running deletion is cancelled.
                    scope.launch {
                        try {
                            // Restart runs only after deleteAndWipe returns normally. An exception
                            // skips it and goes to the handlers below.
                            AccountDeletion.deleteAndWipe(context)
                            AccountDeletion.restartApp(context)
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown so the coroutine ends as cancelled instead
                            // of showing an error message.
                            throw e
                        } catch (e: Exception) {
                            // Any other failure becomes a user-facing message. The string resource
                            // is passed to parentError along with the exception.
                            error =
                                context.parentError(
                                    "Account",
                                    "注销账号失败",
                                    e,
                                    R.string.common_unknown_error,
                                )
                            // This re-enables the field and the actions so the user can retry or
                            // cancel.
                            busy = false
                        }
                    }
                }
            }
        }

    // Tapping outside the dialog or pressing system back is ignored while busy. Otherwise it
    // closes the dialog.
    SketchDialogWindow(onDismissRequest = remember(onDismiss) { { if (!busy) onDismiss() } }) {
        // Both actions are disabled while busy. Confirm also needs a matching email.
        SketchDialogCard(
            title = stringResource(R.string.delete_account_confirm_title),
            modifier = Modifier.testTag("dialog_delete_account"),
            message = stringResource(R.string.delete_account_confirm_message, email),
            actions = {
                TextAction(stringResource(R.string.action_cancel), onClick = onDismiss, testTag = "action_dialog_dismiss", enabled = !busy)
                TextAction(
                    stringResource(R.string.delete_account_confirm),
                    onClick = confirm,
                    testTag = "action_delete_account_confirm",
                    tone = TextTone.Danger,
                    enabled = matched && !busy,
                )
            },
        ) {
            LinedField(stringResource(R.string.auth_email)) {
                val textStyle =
                    MaterialTheme.typography.bodyLarge.copy(
                        color = palette.ink,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal,
                    )
                // The field is disabled while busy, so the email cannot change during deletion.
                androidx.compose.foundation.text.BasicTextField(
                    value = typed,
                    onValueChange = { typed = it },
                    singleLine = true,
                    enabled = !busy,
                    textStyle = textStyle,
                    cursorBrush = androidx.compose.ui.graphics.SolidColor(palette.accent),
                    modifier = Modifier.fillMaxWidth().testTag("field_delete_account_email"),
                    decorationBox = { inner ->
                        if (typed.isEmpty()) {
                            // The hint is drawn only while the field is empty. The actual input is
                            // still rendered after it.
                            FieldValue(stringResource(R.string.delete_account_email_hint), dim = true)
                        }
                        inner()
                    },
                )
            }
            // The message stays visible until the next confirm attempt clears it.
            error?.let {
                Text(
                    it,
                    fontSize = 14.sp,
                    color = palette.danger,
                    modifier = Modifier.padding(top = 8.dp).testTag("delete_account_error"),
                )
            }
        }
    }
}
