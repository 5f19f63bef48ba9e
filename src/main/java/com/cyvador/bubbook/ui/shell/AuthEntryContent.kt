/*
 * Resolves the route arguments, builds the AuthViewModel for the requested mode and collects its
 * state and sign-in flows. A sign-in change triggers navigation away. The state object is passed
 * to AuthScreen, which renders inside a PageFrame.
 */
package com.cyvador.bubbook.ui.shell

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cyvador.bubbook.data.datastore.LegalConsentStore
import com.cyvador.bubbook.data.sync.JoinLaunch
import com.cyvador.bubbook.ui.auth.AuthScreen
import com.cyvador.bubbook.ui.auth.AuthViewModel
import com.cyvador.bubbook.ui.auth.authModeFromRouteArg
import com.cyvador.bubbook.ui.auth.authViewModelFactory
import com.cyvador.bubbook.ui.legal.LegalDoc
import com.cyvador.bubbook.ui.navigation.Routes

/**
 * Auth route: reads the `mode` and `next` arguments, leaves the page once the
 * user is signed in, and shows the auth screen inside a PageFrame.
 */
internal class AuthEntryContent(
    private val navController: NavHostController,
    private val statusTop: Dp,
    private val context: Context,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val modeArg = entry.arguments?.getString("mode")
        val mode = authModeFromRouteArg(modeArg)
        val nextArg = entry.arguments?.getString("next")
        val pendingJoin by JoinLaunch.pending.collectAsStateWithLifecycle()
        // Join mode is on if the route says so (next equal to "join") or if a join launch is
        // pending. For example, next null with a pending join still gives true.
        val forJoin = nextArg == "join" || pendingJoin != null

        // The factory applies only when the current owner has no AuthViewModel yet, so a later
        // mode argument reuses the existing instance.
        val authVm: AuthViewModel =
            viewModel(factory = authViewModelFactory(mode))
        val authState = authVm.uiState.collectAsStateWithLifecycle()
        val isSignedIn = authVm.isSignedIn.collectAsStateWithLifecycle()

        // Once signed in, leave the auth page (AuthNavigation: join target or pop back).
        LaunchedEffect(isSignedIn.value, nextArg, block = AuthNavigation(nextArg, navController, isSignedIn))
        // The frame's receiver is a BoxScope, which is handed to the page as this.
        PageFrame(entry.id, Modifier.padding(top = statusTop)) {
            // Legal links map LegalDoc.Privacy to the "privacy" route argument and every other
            // document to "terms". Back simply pops the current entry.
            AuthScreen(
                state = authState.value,
                hasConsented = LegalConsentStore.accepted(context),
                onEmailChange = EmailChange(authVm),
                onPasswordChange = PasswordChange(authVm),
                onConfirmPasswordChange = ConfirmPasswordChange(authVm),
                onSwitchMode = SwitchMode(authVm),
                onSubmit = Submit(authVm),
                onOpenLegal = { doc ->
                    navController.navigate(Routes.legal(if (doc == LegalDoc.Privacy) "privacy" else "terms"))
                },
                onConsent = ConsentChange(authVm),
                onResend = ResendResetEmail(authVm),
                onChangeEmail = EditResetEmail(authVm),
                onBack = { navController.popBackStack() },
                isJoin = forJoin,
            )
        }
    }
}
