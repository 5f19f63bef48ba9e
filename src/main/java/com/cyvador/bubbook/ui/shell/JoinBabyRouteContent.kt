/*
 * Renders the join-baby destination by hosting JoinBabyScreen in a PageFrame keyed by the back
 * stack entry id and padded down by statusTop.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cyvador.bubbook.ui.babies.JoinBabyScreen

internal class JoinBabyRouteContent(
    private val statusTop: Dp,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The screen gets only the shared navController and reads no entry arguments; the entry
        // serves just as the frame key.
        PageFrame(
            key = entry.id,
            modifier = Modifier.padding(top = statusTop),
        ) { JoinBabyScreen(navController = navController) }
    }
}
