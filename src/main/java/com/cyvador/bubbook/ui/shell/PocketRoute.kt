/*
 * Hosts the pocket tab as a navigation destination. PageFrame receives the entry id, and the
 * content is padded between the status bar and tab bar insets. Each PocketScreen callback
 * navigates to its own route.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cyvador.bubbook.ui.navigation.Routes
import com.cyvador.bubbook.ui.pocket.PocketScreen

@Composable
internal fun AnimatedContentScope.PocketRoute(
    entry: NavBackStackEntry,
    statusTop: Dp,
    tabBottomInset: Dp,
    navController: NavHostController
) {
    // The bottom padding by tabBottomInset keeps content above the tab bar, unlike the top-only
    // padding of the other routes here.
    PageFrame(
        entry.id,
        modifier = Modifier.padding(top = statusTop, bottom = tabBottomInset)
    ) {
        // Each lambda is remembered per navController, so PocketScreen receives stable callbacks
        // across recompositions. Only the baby edit route is built through Routes, with null; the
        // rest are literal strings.
        PocketScreen(
            onCreateBaby = remember(navController) { { navController.navigate(Routes.babyEdit(null)) } },
            onOpenChecklist = remember(navController) { { navController.navigate("checklist") } },
            onOpenPacks = remember(navController) { { navController.navigate("packs") } },
            onOpenInventory = remember(navController) { { navController.navigate("inventory") } },
            onOpenVaccine = remember(navController) { { navController.navigate("vaccine-plan") } },
            onOpenFoods = remember(navController) { { navController.navigate("food-library") } },
            onOpenFirsts = remember(navController) { { navController.navigate("firsts") } },
            onOpenDiaries = remember(navController) { { navController.navigate("diaries") } },
        )
    }
}
