/*
 * Shows the vaccine-add destination for one back stack entry. Because invoke extends
 * AnimatedContentScope, it can only be called from within an animated navigation content block.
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

class VaccineAddRoute(
    private val statusTop: Dp,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // The frame gets the entry's id and a top inset of statusTop. The screen receives the same
        // controller this route was built with.
        PageFrame(entry.id, Modifier.padding(top = statusTop)) {
            VaccineAddScreen(
                navController = navController,
            )
        }
    }
}
