/*
 * Shows a second destination that also leads to VaccineAddScreen. The wrapping matches the other
 * route classes: the entry id and statusTop padding go to PageFrame, and the controller goes to
 * the screen.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cyvador.bubbook.ui.vaccine.VaccineAddScreen

class MainShellRoute44(
    private val statusTop: Dp,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Only the entry's id is read from the entry. No arguments are taken from it, so
        // VaccineAddScreen here gets no route-specific values.
        PageFrame(entry.id, Modifier.padding(top = statusTop)) {
            VaccineAddScreen(
                navController = navController,
            )
        }
    }
}
