/*
 * Shows one inventory lot. The lot id is read from the entry's arguments, and the result, which
 * may be null, is handed with the controller to InventoryLotScreen inside the padded PageFrame.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cyvador.bubbook.ui.inventory.InventoryLotScreen

class InventoryLotRoute(
    private val statusTop: Dp,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // An empty argument counts as absent.
        val lotId = entry.arguments?.getString("lotId")?.takeIf { it.isNotEmpty() }
        // lotId is resolved before the frame is built. Both a missing arguments bundle and a
        // missing key give null. For example, lotId="" also reaches the screen as null.
        PageFrame(entry.id, Modifier.padding(top = statusTop)) {
            InventoryLotScreen(navController, lotId)
        }
    }
}
