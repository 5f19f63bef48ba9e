/*
 * Renders the babies list destination: invoke wraps BabiesScreen in a PageFrame keyed by the back
 * stack entry and pushed below the status bar by statusTop.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cyvador.bubbook.ui.babies.BabiesScreen

/**
 * The inset and controller are fixed at construction, so every call of invoke reuses them.
 */
internal class BabiesRouteContent(
    private val statusTop: Dp,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Using entry.id as scopeKey ties the frame to this one back stack entry, so two entries
        // of the same route get distinct keys.
        PageFrame(
            key = entry.id,
            modifier = Modifier.padding(top = statusTop),
        ) { BabiesScreen(navController = navController) }
    }
}
