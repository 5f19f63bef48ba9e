/*
 * Zero-argument callback where each call triggers one submit on the held view model.
 */
package com.cyvador.bubbook.ui.shell

import com.cyvador.bubbook.ui.auth.AuthViewModel

/** 认证页：提交回调直达 AuthViewModel */
internal class Submit(val viewModel: AuthViewModel) : () -> Unit {
    override fun invoke() = viewModel.submit()
}
