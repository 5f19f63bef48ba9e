/*
 * Shows the membership page for a navigation entry. It frames it by the entry's id with top
 * padding of statusTop, then delegates rendering to MembershipPageFrame.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class MembershipEntryContent(
    private val statusTop: Dp,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A new MembershipPageFrame is created on each composition and given the frame's BoxScope.
        PageFrame(entry.id, Modifier.padding(top = statusTop)) {
            MembershipPageFrame(navController).invoke(this)
        }
    }
}
