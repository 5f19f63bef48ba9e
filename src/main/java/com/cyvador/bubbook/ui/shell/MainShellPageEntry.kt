/*
 * Renders one back-stack destination by reading its route arguments and drawing the shell page
 * body inside a PageFrame keyed by the entry id and pushed below the status bar.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
internal fun AnimatedContentScope.MainShellPageEntry(
    statusTop: Dp,
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    val entryId = entry.arguments?.getString("entryId") ?: error("vaccine-mark 路由缺少 entryId")
    // A missing traceId and an empty one both become null, so the body only ever sees a real id or
    // null.
    val traceId = entry.arguments?.getString("traceId").orEmpty().takeIf { it.isNotEmpty() }
    PageFrame(key = entry.id, modifier = Modifier.padding(top = statusTop)) {
        VaccineMarkRouteContent(navController = navController, entryId = entryId, traceId = traceId).run { invoke() }
    }
}
