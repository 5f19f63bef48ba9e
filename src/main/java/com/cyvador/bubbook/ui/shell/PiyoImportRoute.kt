/*
 * Hosts the import settings screen as a navigation destination by wrapping it in PageFrame keyed
 * by the back stack entry's id and offsetting it below the status bar.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cyvador.bubbook.ui.settings.PiyoImportScreen

@Composable
internal fun AnimatedContentScope.PiyoImportRoute(
    entry: NavBackStackEntry,
    statusTop: Dp,
    navController: NavHostController
) {
    // Only top padding is applied, so no bottom inset is reserved for this screen.
    PageFrame(entry.id, modifier = Modifier.padding(top = statusTop)) {
        PiyoImportScreen(navController)
    }
}
