/*
 * Builds the pouch page and maps every pouch action onto the shared NavHostController: back pops
 * the stack, and each other action pushes a route built by Routes.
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
import com.cyvador.bubbook.ui.pocket.PouchScreen

// Pouch page, framed below the status bar inset.
@Composable
internal fun PagePouch(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
    statusTop: Dp,
    navController: NavHostController
) {
    // PageFrame receives this back-stack entry's id, together with top padding equal to the
    // status-bar offset.
    PageFrame(entry.id, Modifier.padding(top = statusTop)) {
        // The quick action reuses the "diary" record route with no id, the same target the diary
        // list uses for a new entry.
        PouchScreen(
            onBack = { navController.popBackStack() },
            onQuick = { navController.navigate(Routes.record("diary")) },
            onFirsts = { navController.navigate(Routes.firsts) },
            onDiary = { navController.navigate(Routes.diary) },
            onPocketGallery = { navController.navigate(Routes.gallery) },
            onPacks = { navController.navigate(Routes.packs) }
        )
    }
}
