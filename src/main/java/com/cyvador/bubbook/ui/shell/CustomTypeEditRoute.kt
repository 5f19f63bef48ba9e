/*
 * Builds the destination for editing a custom type: it reads an optional type id from the
 * back-stack entry, then shows the edit screen inside a page frame pushed down by statusTop. A
 * null id reaches the screen whenever the entry carries no usable id.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cyvador.bubbook.ui.custom.CustomTypeEditScreen

internal class CustomTypeEditRoute(
    private val statusTop: Dp,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        // A missing or empty "typeId" argument is passed on as null.
        val typeId = it.arguments?.getString("typeId")?.takeIf { s -> s.isNotEmpty() }
        // The entry's own id is passed to PageFrame, so each back-stack entry gets its own frame.
        PageFrame(it.id, Modifier.padding(top = statusTop)) {
            CustomTypeEditScreen(navController, typeId)
        }
    }
}
