/*
 * For each emitted string, whose content is never read, either opens the join-baby screen or sets
 * a needs-login flag. signedInForJoin is fixed at construction, so MembershipAccess.canJoinBaby
 * gets the same input on every emission.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.cyvador.bubbook.data.membership.MembershipAccess
import kotlinx.coroutines.flow.FlowCollector

internal class JoinNeedsLoginCollector(
    private val signedInForJoin: Boolean,
    private val navController: NavHostController,
    private val joinNeedsLoginState: MutableState<Boolean>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (MembershipAccess.canJoinBaby(signedInForJoin)) {
            val route = navController.currentDestination?.route
            // The auth route pattern counts as part of the join flow, so an ongoing sign-in is not
            // replaced by join-baby.
            val isOnJoinFlow =
                route == "join-baby" ||
                route == "auth?mode={mode}&next={next}"
            if (!isOnJoinFlow) {
                navController.navigate("join-baby") { launchSingleTop = true }
            }
        } else {
            // MainShell shows the sign-in dialog while the flag is set; the dialog clears it.
            joinNeedsLoginState.value = true
        }
    }
}
