/*
 * Each call runs resendResetEmail once on the held view model, with no debouncing here.
 */
package com.cyvador.bubbook.ui.shell

import com.cyvador.bubbook.ui.auth.AuthViewModel

/** 认证页：操作回调直达 AuthViewModel */
internal class ResendResetEmail(val viewModel: AuthViewModel) : () -> Unit {
    override fun invoke() = viewModel.resendResetEmail()
}
