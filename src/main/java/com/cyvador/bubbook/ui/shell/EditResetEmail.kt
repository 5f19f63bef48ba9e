/*
 * Each call runs onEditResetEmail once on the held view model, passing no arguments.
 */
package com.cyvador.bubbook.ui.shell

import com.cyvador.bubbook.ui.auth.AuthViewModel

/** 认证页：操作回调直达 AuthViewModel */
internal class EditResetEmail(val viewModel: AuthViewModel) : () -> Unit {
    override fun invoke() = viewModel.onEditResetEmail()
}
