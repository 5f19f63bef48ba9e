/*
 * Shows the food library inside a BoxScope, and its back action pops the navigation back stack.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.cyvador.bubbook.ui.food.FoodLibraryScreen

@Composable
internal fun BoxScope.FoodLibraryFrame(navController: NavHostController) {
    // Keying remember on navController keeps one onBack instance across recompositions.
    FoodLibraryScreen(onBack = remember(navController) { { navController.popBackStack() } })
}
