/*
 * Shows the inventory destination for a back stack entry. It is used as a receiver-scoped invoke,
 * so it runs only inside AnimatedContentScope, as navigation content does.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cyvador.bubbook.ui.inventory.InventoryScreen

class InventoryRoute(
    private val statusTop: Dp,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // PageFrame gets the entry id and the statusTop top padding. InventoryScreen receives just
        // the shared controller and nothing from the entry.
        PageFrame(entry.id, Modifier.padding(top = statusTop)) {
            InventoryScreen(
                navController = navController,
            )
        }
    }
}
