/*
 * Delegates entirely to PackScreen, handing it the route's pack id and the shared controller so
 * the pack screen can drive its own navigation.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.cyvador.bubbook.ui.pocket.PackScreen

// Content of the single-pack page inside its frame.
@Composable
internal fun PackContent(scope: BoxScope, navController: NavHostController, packId: String) {
    PackScreen(navController = navController, packId = packId)
}
