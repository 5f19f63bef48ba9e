/*
 * Presents the font picker screen as a navigation destination, framing it with the back-stack
 * entry's id and a top padding equal to statusTop.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cyvador.bubbook.ui.settings.FontPickerScreen

internal class FontPickerRoute(
    private val statusTop: Dp,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        // Only the navigation controller is passed on; no arguments are read from the entry.
        PageFrame(it.id, Modifier.padding(top = statusTop)) {
            FontPickerScreen(navController)
        }
    }
}
