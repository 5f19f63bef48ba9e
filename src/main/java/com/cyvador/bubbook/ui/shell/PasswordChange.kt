/*
 * Passes each password edit, as typed, to the held view model's onPasswordChange.
 */
package com.cyvador.bubbook.ui.shell

import com.cyvador.bubbook.ui.auth.AuthViewModel

/** 认证页：输入回调直达 AuthViewModel */
internal class PasswordChange(val viewModel: AuthViewModel) : (String) -> Unit {
    override fun invoke(it: String) = viewModel.onPasswordChange(it)
}
