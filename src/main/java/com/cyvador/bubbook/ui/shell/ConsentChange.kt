/*
 * Passes each new consent Boolean, unchanged, to the held view model's onConsentChange.
 */
package com.cyvador.bubbook.ui.shell

import com.cyvador.bubbook.ui.auth.AuthViewModel

/** 认证页：状态回调直达 AuthViewModel */
internal class ConsentChange(val viewModel: AuthViewModel) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) = viewModel.onConsentChange(it)
}
