/*
 * Shows the join-request hint bar; a click opens the member page of the only baby with pending
 * requests, or the babies list otherwise.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.cyvador.bubbook.ui.navigation.Routes

@Composable
fun JoinHintBarContent(
    totalPendingJoins: Int,
    pendingJoinCounts: State<Map<String, Int>>,
    navController: NavHostController,
) {
    JoinRequestHintBar(
        totalPending = totalPendingJoins,
        onClick = {
            val counts = pendingJoinCounts.value
            val babiesWithPending = counts.filterValues { it > 0 }.keys
            val target =
                if (babiesWithPending.size == 1)
                    Routes.babyMembers(babiesWithPending.single())
                else "babies"
            navController.navigate(target)
        },
    )
}
