/*
 * Callback object that hands the chosen AuthMode straight to the held view model's switchMode.
 */
package com.cyvador.bubbook.ui.shell

import com.cyvador.bubbook.ui.auth.AuthMode
import com.cyvador.bubbook.ui.auth.AuthViewModel

/** 认证页：状态回调直达 AuthViewModel */
internal class SwitchMode(val viewModel: AuthViewModel) : (AuthMode) -> Unit {
    override fun invoke(it: AuthMode) = viewModel.switchMode(it)
}
