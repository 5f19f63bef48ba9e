/*
 * Renders the baby editor destination: invoke reads the optional babyId argument, turns it into an
 * edit target, then hosts BabyEditScreen in a PageFrame keyed by the back stack entry and padded
 * by statusTop.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cyvador.bubbook.ui.babies.BabyEditScreen

internal class BabyEditRouteContent(
    private val statusTop: Dp,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // When the arguments bundle is null, the safe call yields null and the new-baby branch
        // below is taken.
        val babyIdArgument = entry.arguments?.getString("babyId")
        // A missing id or "new" opens the editor for a new baby.
        val developingBabyId = if (babyIdArgument == null || babyIdArgument == "new") {
            null
        } else {
            babyIdArgument
        }
        PageFrame(
            key = entry.id,
            modifier = Modifier.padding(top = statusTop),
        ) {
            BabyEditScreen(
                navController = navController,
                babyId = developingBabyId,
            )
        }
    }
}
