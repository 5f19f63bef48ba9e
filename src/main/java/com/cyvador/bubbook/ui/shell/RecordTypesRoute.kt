/*
 * Shows the record types settings screen as a navigation destination, wrapped in a page frame that
 * receives the back-stack entry's id and a top padding of statusTop.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cyvador.bubbook.ui.settings.RecordTypesScreen

/**
 * As a value of a composable function type, an instance can be handed directly to code that
 * expects such content.
 */
internal class RecordTypesRoute(
    private val statusTop: Dp,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        PageFrame(it.id, Modifier.padding(top = statusTop)) {
            RecordTypesScreen(navController)
        }
    }
}
