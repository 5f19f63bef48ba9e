/*
 * Hosts the reminders screen as a navigation destination by wrapping it in PageFrame keyed by the
 * entry id and offsetting it below the status bar.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cyvador.bubbook.ui.reminders.RemindersScreen

@Composable
internal fun AnimatedContentScope.RemindersRoute(
    entry: NavBackStackEntry,
    statusTop: Dp,
    navController: NavHostController
) {
    // Only top padding is applied, so no bottom inset is reserved here.
    PageFrame(entry.id, modifier = Modifier.padding(top = statusTop)) {
        RemindersScreen(navController)
    }
}
