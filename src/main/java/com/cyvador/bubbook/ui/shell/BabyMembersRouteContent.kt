/*
 * Renders the members list of one baby: invoke requires the babyId argument from the back stack
 * entry and passes it, with the controller, to BabyMembersScreen inside a PageFrame keyed by
 * entry.id.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cyvador.bubbook.ui.babies.BabyMembersScreen

internal class BabyMembersRouteContent(
    private val statusTop: Dp,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The argument is mandatory: a null arguments bundle or a missing key makes error throw
        // IllegalStateException during composition, rather than showing the screen without a baby.
        val babyId = entry.arguments?.getString("babyId")
            ?: error("baby-members 路由缺少 babyId")
        PageFrame(
            key = entry.id,
            modifier = Modifier.padding(top = statusTop),
        ) {
            BabyMembersScreen(navController = navController, babyId = babyId)
        }
    }
}
