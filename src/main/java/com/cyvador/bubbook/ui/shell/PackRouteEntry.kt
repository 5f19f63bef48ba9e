/*
 * Turns the pack destination's back-stack entry into a page. It reads the packId argument, then
 * hands it and the NavHostController to PackRouteContent inside PageFrame, padded below the status
 * bar.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * 书包内容物路由条目。
 *
 * 从路由里取出 `packId`，交给页面内容。
 * 缺 packId 时直接抛出 IllegalStateException。
 */
internal class PackRouteEntry(
    private val statusTop: Dp,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A missing packId stops composition at once through error, so PackContent always
        // gets a non-null id.
        val packId = backStackEntry.arguments?.getString("packId")
            ?: error("pack 路由缺少 packId")
        // Keying PageFrame by the entry id gives two stacked pack pages separate keys.
        PageFrame(
            key = backStackEntry.id,
            modifier = Modifier.padding(top = statusTop),
        ) { PackContent(scope = this, navController = navController, packId = packId) }
    }
}
