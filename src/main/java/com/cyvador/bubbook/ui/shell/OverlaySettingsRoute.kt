/*
 * Shows the overlay settings screen as a navigation destination; the entry's id and a statusTop
 * top padding go to the page frame around it.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cyvador.bubbook.ui.settings.OverlaySettingsScreen

/**
 * Both constructor values are fixed for the life of an instance and are reused on every call to
 * invoke.
 */
internal class OverlaySettingsRoute(
    private val statusTop: Dp,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        PageFrame(it.id, Modifier.padding(top = statusTop)) {
            OverlaySettingsScreen(navController)
        }
    }
}
