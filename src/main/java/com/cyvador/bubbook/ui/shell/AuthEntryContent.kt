/*
 * Resolves the route arguments, builds the AuthViewModel for the requested mode and collects its
 * state and sign-in flows. A sign-in change triggers navigation away. The state object is passed
 * whole to AuthEntryPage, which renders inside a PageFrame.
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
import com.cyvador.bubbook.data.sync.JoinLaunch
import com.cyvador.bubbook.ui.auth.AuthViewModel
import com.cyvador.bubbook.ui.auth.authModeFromRouteArg
import com.cyvador.bubbook.ui.auth.authViewModelFactory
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
        val isSignedIn by authVm.isSignedIn.collectAsStateWithLifecycle()

        // Once signed in, leave the auth page.
        LaunchedEffect(isSignedIn, nextArg) {
            // The effect is keyed on both values, so a sign-in or a changed next argument reruns
            // this check. Popping AUTH inclusively keeps the auth page off the back stack after
            // forwarding to join or AI chat. Any other next value just pops back.
            when {
                !isSignedIn -> Unit
                nextArg == Routes.JOIN -> navController.navigate(Routes.JOIN) {
                    launchSingleTop = true
                    popUpTo(Routes.AUTH) { inclusive = true }
                }
                nextArg == Routes.AI -> navController.navigate(Routes.AI_CHAT) {
                    launchSingleTop = true
                    popUpTo(Routes.AUTH) { inclusive = true }
                }
                else -> navController.popBackStack()
            }
        }
        // The frame's receiver is a BoxScope, which is handed to the page as this.
        PageFrame(entry.id, Modifier.padding(top = statusTop)) {
            AuthEntryPage(context, authVm, navController, forJoin, authState).invoke(this)
        }
    }
}
