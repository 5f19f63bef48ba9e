/*
 * Presents the about screen as a navigation destination inside a page frame that gets the
 * back-stack entry's id and is padded at the top by statusTop.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cyvador.bubbook.ui.settings.AboutScreen

/**
 * It follows the same pattern as the other shell routes: a status inset and a controller go in,
 * and one framed screen comes out.
 */
internal class AboutRoute(
    private val statusTop: Dp,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        PageFrame(it.id, Modifier.padding(top = statusTop)) {
            AboutScreen(navController)
        }
    }
}
