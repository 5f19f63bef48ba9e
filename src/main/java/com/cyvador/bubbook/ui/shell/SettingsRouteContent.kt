/*
 * Renders the settings destination by hosting SettingsScreen in a PageFrame keyed by the back
 * stack entry and padded by statusTop, and forwards the logout callback and logout state supplied
 * by the caller.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cyvador.bubbook.ui.settings.SettingsScreen

/**
 * loggingOut and logoutError are plain vals captured at construction, so the screen sees new
 * logout progress or a new error only when the caller builds a new instance.
 */
internal class SettingsRouteContent(
    private val statusTop: Dp,
    private val navController: NavHostController,
    private val onLogout: () -> Unit,
    private val loggingOut: Boolean,
    private val logoutError: String?,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        PageFrame(
            key = entry.id,
            modifier = Modifier.padding(top = statusTop),
        ) {
            SettingsScreen(
                navController = navController,
                onLogout = onLogout,
                loggingOut = loggingOut,
                logoutError = logoutError,
            )
        }
    }
}
