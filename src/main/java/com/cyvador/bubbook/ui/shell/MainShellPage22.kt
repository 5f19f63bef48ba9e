/*
 * Shows the firsts list inside the shell frame and wires its callbacks to navigation, so back pops
 * the stack and a tapped item pushes a record route.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cyvador.bubbook.ui.navigation.Routes
import com.cyvador.bubbook.ui.pocket.FirstsScreen

// Firsts page; opening an item goes to its "first" record.
@Composable
internal fun PageFirsts(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
    statusTop: Dp,
    navController: NavHostController
) {
    PageFrame(entry.id, Modifier.padding(top = statusTop)) {
        // The id reported by FirstsScreen goes straight into Routes.record alongside the "first"
        // kind.
        FirstsScreen(
            onBack = { navController.popBackStack() },
            onOpen = { id -> navController.navigate(Routes.record("first", id)) }
        )
    }
}
