/*
 * Shows one supply item. Two optional string arguments, itemId and usedIn, are read from the
 * entry, and each is normalised to null independently before going to SupplyItemScreen inside the
 * padded PageFrame.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cyvador.bubbook.ui.inventory.SupplyItemScreen

class SupplyItemRoute(
    private val statusTop: Dp,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Empty arguments count as absent.
        val itemId = entry.arguments?.getString("itemId")?.takeIf { it.isNotEmpty() }
        // This check does not depend on itemId. For example, itemId="a7" with usedIn="" calls
        // SupplyItemScreen(navController, "a7", null).
        val usedIn = entry.arguments?.getString("usedIn")?.takeIf { it.isNotEmpty() }
        // The order of the arguments passed to SupplyItemScreen is controller, itemId, usedIn.
        PageFrame(entry.id, Modifier.padding(top = statusTop)) {
            SupplyItemScreen(
                navController,
                itemId,
                usedIn,
            )
        }
    }
}
