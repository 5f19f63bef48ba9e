/*
 * Shows the join-request hint bar; a click opens the member page of the only baby with pending
 * requests, or the babies list otherwise.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.HintBar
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

/** The home page's join-request slot: [JoinHintBarContent] over the shell's pending counts. */
internal fun joinRequestBanner(
    totalPendingJoins: Int,
    pendingJoinCountsState: State<Map<String, Int>>,
    navController: NavHostController,
): @Composable () -> Unit = {
    JoinHintBarContent(totalPendingJoins, pendingJoinCountsState, navController)
}

/** Hint bar with the number of join requests waiting for review. */
@Composable
internal fun JoinRequestHintBar(totalPending: Int, onClick: () -> Unit) {
    HintBar(stringResource(R.string.members_pending_badge, totalPending), "hint_join_requests", onClick = onClick)
}
