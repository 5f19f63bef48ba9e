/*
 * Binds the auth screen to the view model and to navigation. Each composition reads the current
 * auth state and the stored consent flag, and forwards user actions to AuthViewModel methods.
 * Legal-link and back taps become NavHostController calls.
 */
package com.cyvador.bubbook.ui.shell

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.navigation.NavHostController
import com.cyvador.bubbook.data.datastore.LegalConsentStore
import com.cyvador.bubbook.ui.auth.AuthScreen
import com.cyvador.bubbook.ui.auth.AuthUiState
import com.cyvador.bubbook.ui.auth.AuthViewModel
import com.cyvador.bubbook.ui.legal.LegalDoc
import com.cyvador.bubbook.ui.navigation.Routes

/** Content of the auth page inside its PageFrame. */
internal class AuthEntryPage(
    private val context: Context,
    private val authVm: AuthViewModel,
    private val navController: NavHostController,
    private val forJoin: Boolean,
    @Suppress("ComposeUnstableParams") private val authStateDelegate: State<AuthUiState>,
) {
    @Composable
    operator fun invoke(
        boxScope: BoxScope,
    ) {
        // Reading through the delegate during composition makes this page recompose whenever the
        // collected auth state changes.
        val authState by authStateDelegate
        // This is read on every composition rather than cached, so a consent change is picked up
        // whenever this page recomposes.
        val termsAccepted = LegalConsentStore.accepted(context)
        // Legal links map LegalDoc.Privacy to the "privacy" route argument and every other
        // document to "terms". Back simply pops the current entry.
        AuthScreen(
            state = authState,
            termsAccepted = termsAccepted,
            onSend = authVm::sendCode,
            onVerifyLogin = authVm::verifyCodeForLogin,
            onVerifyRegister = authVm::verifyCodeForRegister,
            onPasswordLogin = authVm::loginWithPassword,
            onWxPoll = authVm::pollWxToken,
            onOpenLegal = { doc ->
                navController.navigate(Routes.legal(if (doc == LegalDoc.Privacy) "privacy" else "terms"))
            },
            onPickMode = authVm::setMode,
            onDismissError = authVm::clearError,
            onCancelAfterReactivation = authVm::cancelReactivation,
            onBack = { navController.popBackStack() },
            forJoin = forJoin,
        )
    }
}
