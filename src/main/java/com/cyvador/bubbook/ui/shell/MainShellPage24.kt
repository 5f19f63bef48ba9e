/*
 * Shows the packs list inside the shell frame, and selecting a pack pushes the route that
 * Routes.pack builds from that pack's id.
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
import com.cyvador.bubbook.ui.pocket.PacksScreen

// Packs list page; opening a pack navigates to its detail route.
@Composable
internal fun PagePacks(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
    statusTop: Dp,
    navController: NavHostController
) {
    PageFrame(entry.id, Modifier.padding(top = statusTop)) {
        // PacksScreen receives the controller itself as well as onOpen, so navigation can also
        // start inside the screen, not only through the pack callback.
        PacksScreen(navController = navController, onOpenPack = { packId -> navController.navigate(Routes.pack(packId)) })
    }
}
