/*
 * Wraps the membership settings screen so the shell can place it inside a frame.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.cyvador.bubbook.ui.settings.MembershipScreen

internal class MembershipPageFrame(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        boxScope: BoxScope,
    ) {
        // The nav controller is passed through so the screen can navigate itself.
        MembershipScreen(navController)
    }
}
