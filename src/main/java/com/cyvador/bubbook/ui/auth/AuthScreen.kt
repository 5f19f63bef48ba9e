/*
 * Renders the email sign-in, sign-up and password-reset form, and reports every edit and tap to
 * the caller through callbacks. It keeps no auth logic of its own. AuthScreen picks the outer
 * frame and AuthContent builds the form from AuthUiState. The mode, loading flag, agreement flag
 * and reset-sent email decide which fields, notes and buttons appear and whether submit is
 * enabled. AuthNote gives each field group a taped paper card and AuthLine draws each underlined
 * text field. The only state held locally is whether passwords are shown and each field's focus
 * requester.
 */
package com.cyvador.bubbook.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind
import com.cyvador.bubbook.ui.components.sketch.Illustration
import com.cyvador.bubbook.ui.components.sketch.LinedField
import com.cyvador.bubbook.ui.components.sketch.PageBar
import com.cyvador.bubbook.ui.components.sketch.PageNav
import com.cyvador.bubbook.ui.components.sketch.SketchCheck
import com.cyvador.bubbook.ui.components.sketch.SketchPrimaryButton
import com.cyvador.bubbook.ui.components.sketch.Tape
import com.cyvador.bubbook.ui.components.sketch.TapeTabs
import com.cyvador.bubbook.ui.components.sketch.TapeTone
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.components.sketch.TextTone
import com.cyvador.bubbook.ui.components.sketch.WobbleShape
import com.cyvador.bubbook.ui.components.sketch.tapeColor
import com.cyvador.bubbook.ui.legal.LegalDoc
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LucideIcons

/**
 * Public entry point that only decides the frame: with no onBack it draws the content full-screen,
 * and otherwise it adds a back-navigation PageBar above the same content. Every callback is passed
 * through unchanged.
 */
@Composable
fun AuthScreen(
    state: AuthUiState,
    hasConsented: Boolean,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onConfirmPasswordChange: (String) -> Unit,
    onSwitchMode: (AuthMode) -> Unit,
    onSubmit: () -> Unit,
    onOpenLegal: (LegalDoc) -> Unit,
    onConsent: (Boolean) -> Unit,
    onResend: () -> Unit = {},
    onChangeEmail: () -> Unit = {},
    onBack: (() -> Unit)? = null,
    isJoin: Boolean = false,
) {
    // Non-compact mode makes AuthContent add the status-bar inset and an 18dp top gap itself, and
    // choose the longer login subtitle.
    if (onBack == null) {
        // 无返回入口：外层（顶栏 + statusBarsPadding）由调用方承载。
        AuthContent(
            state = state, hasConsented = hasConsented,
            onEmailChange = onEmailChange, onPasswordChange = onPasswordChange,
            onConfirmPasswordChange = onConfirmPasswordChange, onSwitchMode = onSwitchMode,
            onSubmit = onSubmit, onOpenLegal = onOpenLegal, onConsent = onConsent,
            onResend = onResend, onChangeEmail = onChangeEmail, compact = false, isJoin = isJoin,
        )
    } else {
        // The background is painted here as well, so the page bar and content sit on one
        // continuous surface.
        val palette = LocalAppPalette.current
        Column(modifier = Modifier.fillMaxSize().background(palette.bg)) {
            // The back bar takes the top of the screen, so the content below is built with compact
            // = true and skips its own status-bar padding and top gap.
            PageBar(title = stringResource(R.string.auth_entry_title), nav = PageNav.Back, onNav = onBack, navTestTag = "action_back")
            AuthContent(
                state = state, hasConsented = hasConsented,
                onEmailChange = onEmailChange, onPasswordChange = onPasswordChange,
                onConfirmPasswordChange = onConfirmPasswordChange, onSwitchMode = onSwitchMode,
                onSubmit = onSubmit, onOpenLegal = onOpenLegal, onConsent = onConsent,
                onResend = onResend, onChangeEmail = onChangeEmail, compact = true, isJoin = isJoin,
            )
        }
    }
}

/**
 * Derives subtitle, button label, submit eligibility and the mismatch error from the state on each
 * recomposition, then lays out brand, tabs, field card, messages, consent and actions top to
 * bottom. FlowRow is what needs the experimental layout opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AuthContent(
    state: AuthUiState,
    hasConsented: Boolean,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onConfirmPasswordChange: (String) -> Unit,
    onSwitchMode: (AuthMode) -> Unit,
    onSubmit: () -> Unit,
    onOpenLegal: (LegalDoc) -> Unit,
    onConsent: (Boolean) -> Unit,
    onResend: () -> Unit,
    onChangeEmail: () -> Unit,
    compact: Boolean,
    isJoin: Boolean,
) {
    val palette = LocalAppPalette.current

    // 密码显隐：默认遮罩，小眼切换；登录/注册共用。
    var showPassword by remember { mutableStateOf(false) }
    // True only after a reset email has gone out; it swaps the fields for the sent-confirmation
    // card and the submit button for back/resend/change-email actions.
    val resetSent = state.mode == AuthMode.Reset && state.resetSentEmail != null
    // Join flow gets its own subtitle everywhere except the reset screens.
    val subtitle = when {
        isJoin && state.mode != AuthMode.Reset -> stringResource(R.string.auth_join_subtitle)
        // The order of the when branches matters: a join flow in Login or Register never reaches
        // these lines. Login shows a shorter member subtitle when compact and the longer sign-in
        // prompt when full-screen.
        state.mode == AuthMode.Login -> if (compact) stringResource(R.string.auth_member_subtitle) else stringResource(R.string.copy_sign_in_with_email_to_log_the_baby_s_day)
        state.mode == AuthMode.Register -> stringResource(R.string.copy_create_an_account_to_start_logging)
        resetSent -> stringResource(R.string.auth_reset)
        else -> stringResource(R.string.copy_we_ll_send_a_reset_link_to_this_email)
    }
    // This when has no else branch, so adding an AuthMode value will fail to compile here until it
    // gets a label.
    val submitLabel = when (state.mode) {
        AuthMode.Login -> stringResource(R.string.auth_sign_in)
        AuthMode.Register -> stringResource(R.string.auth_sign_up)
        AuthMode.Reset -> stringResource(R.string.auth_send_reset)
    }

    // Consent is asked for only until it has been given, and never on the reset screen.
    val requiresConsent = !hasConsented && state.mode != AuthMode.Reset
    val canSubmit =
        when {
            state.isLoading -> false
            requiresConsent && !state.agreed -> false
            state.mode == AuthMode.Login -> state.email.isNotBlank() && state.password.isNotBlank()
            // 注册：密码需符合密码规则，且两次输入一致。
            state.mode == AuthMode.Register -> {
                // The passwords must match exactly, with no trimming, so "abc" and "abc " leave
                // submit disabled.
                state.email.isNotBlank() && isValidNewPassword(state.password) &&
                    state.password == state.confirmPassword
            }
            else -> state.email.isNotBlank()
        }

    // The error waits until the confirm field has text, so an empty confirm box shows nothing. For
    // example, password "abc1" with confirm "abc" shows the mismatch, and an empty confirm shows
    // nothing even though submit stays disabled.
    val mismatchError =
        if (state.mode == AuthMode.Register &&
            state.confirmPassword.isNotEmpty() &&
            state.confirmPassword != state.password
        ) stringResource(R.string.auth_password_mismatch) else null

    // Modifier order matters. The background comes before the insets so it also fills the bar
    // areas. imePadding comes before verticalScroll, so the scroll viewport shrinks when the
    // keyboard opens. The 22dp side padding goes inside the scroll.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.bg)
            .then(if (!compact) Modifier.statusBarsPadding() else Modifier)
            .navigationBarsPadding()
            // 键盘弹起时把内容顶起来，保证确认密码 / 成功文案 / 下方按钮可达。
            .imePadding()
            // 内容长 + 键盘顶起后可能超出可视区：让外层可滚，最低可达性兜底。
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp)
            .padding(top = if (compact) 0.dp else 18.dp, bottom = 24.dp)
            .testTag("screen_auth"),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // brand block
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // graphicsLayer rotation only changes drawing, so the 10° tilt does not move the sun's
            // layout slot at the top end.
            Illustration(IllustrationKind.Sun, 38.dp, Modifier.align(Alignment.TopEnd).padding(end = 28.dp).graphicsLayer { rotationZ = 10f })
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Illustration(IllustrationKind.Baby, 86.dp)
                Text(stringResource(R.string.app_name), Modifier.padding(top = 8.dp), palette.ink, fontSize = 34.sp, fontWeight = FontWeight.Bold, lineHeight = 38.sp)
                Text(subtitle, Modifier.padding(top = 6.dp), palette.ink2, fontSize = 15.sp)
            }
        }

        // The reset screen has no tabs. Tab 0 maps to Login and tab 1 to Register, and any other
        // mode would show tab 1 as selected.
        if (state.mode != AuthMode.Reset) {
            TapeTabs(
                options = listOf(stringResource(R.string.auth_sign_in), stringResource(R.string.auth_sign_up)),
                selectedIndex = if (state.mode == AuthMode.Login) 0 else 1,
                onSelect = { onSwitchMode(if (it == 0) AuthMode.Login else AuthMode.Register) },
                optionTestTag = { if (it == 0) "action_auth_login" else "action_auth_register" },
                modifier = Modifier.padding(top = 16.dp),
            )
        }

        // resetSent already guarantees resetSentEmail is non-null, so the empty-string fallback is
        // only there to satisfy the type.
        if (resetSent) {
            AuthNote(tone = TapeTone.Sage) {
                ResetSentNoteContent(state.resetSentEmail ?: "")
            }
        } else {
            // The card's tape colour marks the mode: sage for registering, mustard for login and
            // for the reset request.
            AuthNote(tone = if (state.mode == AuthMode.Register) TapeTone.Sage else TapeTone.Mustard) {
                AuthLine(label = stringResource(R.string.auth_email), value = state.email, onValueChange = onEmailChange, placeholder = "YOU@MAIL.EXAMPLE", tag = "input_auth_email", imeAction = ImeAction.Next)
                // A reset request needs only the email, so the password fields are skipped.
                if (state.mode != AuthMode.Reset) {
                    // In Register the keyboard's Next moves on to the confirm field. In Login,
                    // Done and the Enter key call onSubmit straight from the password field.
                    AuthLine(label = stringResource(R.string.auth_password), value = state.password, onValueChange = onPasswordChange, placeholder = "••••••••", tag = "input_auth_password", isPassword = !showPassword, keyboardType = KeyboardType.Password, imeAction = if (state.mode == AuthMode.Register) ImeAction.Next else ImeAction.Done, onDone = onSubmit,
                        trailing = {
                            Box(
                                Modifier.padding(start = 6.dp).size(36.dp).testTag("action_auth_toggle_password").clickable { showPassword = !showPassword },
                                contentAlignment = Alignment.Center,
                            ) {
                                // The icon shows the action a tap will take: eye-off while the
                                // password is visible, eye while it is masked.
                                Icon(if (showPassword) LucideIcons.EyeOff else LucideIcons.Eye, null, Modifier.size(18.dp), palette.ink2)
                            }
                        },
                    )
                    if (state.mode == AuthMode.Register) {
                        // The confirm field shares showPassword with the password field, so one
                        // eye toggle reveals or hides both together.
                        AuthLine(label = stringResource(R.string.copy_confirm_password), value = state.confirmPassword, onValueChange = onConfirmPasswordChange, placeholder = "••••••••", tag = "input_auth_confirm", isPassword = !showPassword, keyboardType = KeyboardType.Password, imeAction = ImeAction.Done, onDone = onSubmit)
                    }
                }
            }
        }

        if (state.mode == AuthMode.Register) {
            // The rule bar gets the raw password on every recomposition, so it updates as the user
            // types.
            PasswordRuleBar(state.password, Modifier.fillMaxWidth().padding(bottom = 8.dp))
        }

        if (mismatchError != null) {
            Text(mismatchError, Modifier.padding(bottom = 8.dp), palette.ink2, fontSize = 13.sp)
        }

        if (state.mode == AuthMode.Register) {
            Text(
                stringResource(R.string.auth_register_email_hint), Modifier.padding(bottom = 10.dp).testTag("auth_register_email_tip"),
                palette.ink3, fontSize = 12.5.sp, textAlign = TextAlign.Center,
            )
        }

        // Error and info messages come straight from the state and are shown in any mode,
        // including after a reset was sent.
        state.error?.let {
            Text(it, Modifier.fillMaxWidth().padding(bottom = 8.dp).testTag("auth_error"), palette.danger, fontSize = 14.sp)
        }

        state.message?.let {
            Text(it, Modifier.fillMaxWidth().padding(bottom = 8.dp), palette.sage, fontSize = 14.sp)
        }

        // 同意勾选 + 隐私政策 / 用户协议链接。
        if (requiresConsent) {
            // Top alignment keeps the checkbox level with the first line when the link text wraps
            // onto a second line.
            Row(Modifier.fillMaxWidth().padding(start = 6.dp, end = 6.dp, bottom = 12.dp), verticalAlignment = Alignment.Top) {
                // The agree string is also passed to the checkbox as its label, alongside the
                // visible text.
                SketchCheck(state.agreed, onConsent, "check_auth_consent", stringResource(R.string.auth_agree))
                FlowRow(Modifier.padding(top = 12.dp)) {
                    // A space is appended because FlowRow places the texts side by side with no
                    // gap between them.
                    Text(stringResource(R.string.auth_agree) + " ", color = palette.ink2, fontSize = 13.5.sp)
                    Text(
                        stringResource(R.string.legal_privacy_title), Modifier.clickable { onOpenLegal(LegalDoc.Privacy) }.testTag("action_auth_privacy"),
                        palette.coral, fontSize = 13.5.sp,
                    )
                    Text(stringResource(R.string.auth_agree_and), color = palette.ink2, fontSize = 13.5.sp)
                    Text(
                        stringResource(R.string.legal_terms_title), Modifier.clickable { onOpenLegal(LegalDoc.Terms) }.testTag("action_auth_terms"),
                        palette.coral, fontSize = 13.5.sp,
                    )
                }
            }
        }

        // After a reset is sent, the main button returns to Login and the row below offers resend
        // or change email.
        if (resetSent) {
            // Leaving the sent state goes through onSwitchMode, so the caller decides what happens
            // to resetSentEmail.
            SketchPrimaryButton(stringResource(R.string.copy_back_to_sign_in), { onSwitchMode(AuthMode.Login) }, "action_auth_back_login", fullWidth = true, enabled = !state.isLoading)
            Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // 重发冷却中只显示倒计时，冷却结束才给重发入口。
                if (state.resetCooldownSec > 0) {
                    Box(
                        Modifier.defaultMinSize(minHeight = 44.dp).padding(horizontal = 4.dp).testTag("auth_reset_cooldown"),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // The format argument is the remaining cooldown in seconds as held in the
                        // state. The 44dp minimum height keeps the row the same height as the
                        // resend action it replaces.
                        Text(stringResource(R.string.auth_reset_resend_wait, state.resetCooldownSec), color = palette.ink3, fontSize = 14.sp)
                    }
                } else {
                    val resendLabel = if (state.isLoading) stringResource(R.string.copy_please_wait) else stringResource(R.string.auth_reset_resend)
                    // TextAction gets no enabled flag here, so the loading check inside the lambda
                    // is what blocks a resend while a request is running.
                    TextAction(resendLabel, { if (!state.isLoading) onResend() }, "action_auth_resend")
                }
                TextAction(stringResource(R.string.auth_reset_change_email), { if (!state.isLoading) onChangeEmail() }, "action_auth_change_email", tone = TextTone.Go)
            }
        } else {
            // While loading, the button shows the wait text, and canSubmit has already disabled
            // it.
            val buttonLabel = if (state.isLoading) stringResource(R.string.copy_please_wait) else submitLabel
            SketchPrimaryButton(buttonLabel, onSubmit, "action_auth_submit", fullWidth = true, enabled = canSubmit)
            Row(
                Modifier.fillMaxWidth().padding(top = 6.dp),
                horizontalArrangement = when (state.mode) {
                    // Login has two actions, forgot password and create account, spread to the
                    // edges. Other modes have a single centred link.
                    AuthMode.Login -> Arrangement.SpaceBetween
                    else -> Arrangement.Center
                },
            ) {
                when (state.mode) {
                    AuthMode.Login -> {
                        TextAction(stringResource(R.string.auth_forgot), { onSwitchMode(AuthMode.Reset) }, "action_auth_forgot")
                        TextAction(stringResource(R.string.copy_create_account), { onSwitchMode(AuthMode.Register) }, "action_auth_to_register", tone = TextTone.Go)
                    }
                    AuthMode.Register -> {
                        TextAction(stringResource(R.string.copy_already_have_an_account_sign_in), { onSwitchMode(AuthMode.Login) }, "action_auth_to_login", tone = TextTone.Go)
                    }
                    // This Reset branch only shows before the email is sent; once it is sent, the
                    // resetSent branch above replaces this whole row.
                    AuthMode.Reset -> {
                        TextAction(stringResource(R.string.copy_back_to_sign_in), { onSwitchMode(AuthMode.Login) }, "action_auth_back_login", tone = TextTone.Go)
                    }
                }
            }
        }
    }
}

// ───────── reset 邮件已发送内容 ─────────
// 信封印章、已发送的邮箱与说明正文。
@Composable
private fun ResetSentNoteContent(email: String) {
    // Draws a mail stamp with a hard offset shadow, the target address in a pill, and the
    // explanation text, all centred.
    val palette = LocalAppPalette.current
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 14.dp).testTag("auth_reset_sent_card"),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(50.dp), contentAlignment = Alignment.TopStart) {
            // The shadow circle is drawn first, so it sits behind the stamp. The 2dp offset leaves
            // a rim showing down-right, and the 50dp box holds the 48dp circle plus that offset.
            Box(Modifier.offset(2.dp, 2.dp).size(48.dp).background(palette.hardShadow, CircleShape))
            Box(
                Modifier.size(48.dp).background(palette.postGreen, CircleShape).border(1.8.dp, palette.ink, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(LucideIcons.mail, null, Modifier.size(22.dp), palette.ink)
            }
        }
        Text(
            stringResource(R.string.auth_reset_sent_title), Modifier.padding(top = 12.dp).testTag("auth_reset_sent_title"),
            palette.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold,
        )
        Text(
            email,
            Modifier.padding(top = 8.dp).background(palette.surface2, RoundedCornerShape(999.dp)).padding(horizontal = 12.dp, vertical = 4.dp).testTag("auth_reset_sent_email"),
            palette.ink, fontSize = 13.5.sp,
        )
        Text(
            stringResource(R.string.auth_reset_sent_desc), Modifier.padding(top = 10.dp),
            palette.ink2, fontSize = 14.sp, lineHeight = 20.sp, textAlign = TextAlign.Center,
        )
    }
}

// ───────── 便签外壳：略微歪斜的纸面 + 顶部胶带 ─────────
@Composable
private fun AuthNote(
    tone: TapeTone,
    content: @Composable () -> Unit,
) {
    val palette = LocalAppPalette.current
    // The wobble shape is remembered, so the card outline stays the same across recompositions
    // rather than being rebuilt.
    val shape = remember { WobbleShape(8.dp, 7) }
    // margin 18 0 12, rotate -1, tape at top -2
    Box(
        Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 12.dp).graphicsLayer { rotationZ = -1f },
        contentAlignment = Alignment.TopStart,
    ) {
        // The 8dp top padding moves the paper down so the tape, drawn later and so on top,
        // overlaps the card's top edge.
        Column(
            Modifier.fillMaxWidth().padding(top = 8.dp).background(palette.surface, shape).padding(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 6.dp),
        ) { content() }
        // The tape sits 2dp above the box's top and tilts -3° inside a card already turned -1°,
        // giving about -4° overall on screen.
        Tape(tapeColor(tone), Modifier.align(Alignment.TopCenter).offset(y = (-2).dp).size(84.dp, 18.dp).graphicsLayer { rotationZ = -3f })
    }
}

// Underline input on the note: label above, value written on the line.
@Composable
private fun AuthLine(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    tag: String,
    isPassword: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Next,
    onDone: () -> Unit = {},
    enabled: Boolean = true,
    trailing: (@Composable () -> Unit)? = null,
) {
    // Each AuthLine remembers its own focus requester, so tapping one line's area focuses only
    // that line's field.
    val palette = LocalAppPalette.current
    val focus = remember { FocusRequester() }
    // Tapping anywhere on the line area focuses the field.
    LinedField(label, trailing = trailing, onClick = { focus.requestFocus() }, clickTag = "${tag}_label") {
        // The Enter key handler covers hardware keyboards and returns true, so a single-line field
        // never gets Enter. Fields using the default onDone, such as email, therefore do nothing
        // on Enter.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .focusRequester(focus)
                    .onKeyEvent { if (it.key == Key.Enter) { if (it.type == KeyEventType.KeyDown) onDone(); true } else false }
                    .testTag(tag),
            enabled = enabled,
            singleLine = true,
            visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
            keyboardActions = KeyboardActions(onDone = { onDone() }),
            textStyle = LocalTextStyle.current.copy(fontSize = 19.sp, color = palette.ink),
            cursorBrush = SolidColor(palette.ink),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder is drawn only while the value is empty and sits under the
                    // inner field, so the cursor still shows in front of it.
                    if (value.isEmpty()) Text(placeholder, color = palette.ink3, fontSize = 19.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                    inner()
                }
            },
        )
    }
}
