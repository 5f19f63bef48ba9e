/*
 * Wraps one AuthViewModel as a reusable callback object for email text edits.
 */
package com.cyvador.bubbook.ui.shell

import com.cyvador.bubbook.ui.auth.AuthViewModel

/** 认证页：输入回调直达 AuthViewModel */
internal class EmailChange(val viewModel: AuthViewModel) : (String) -> Unit {
    override fun invoke(it: String) = viewModel.onEmailChange(it)
}
