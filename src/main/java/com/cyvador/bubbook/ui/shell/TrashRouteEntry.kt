/*
 * Connects the recently-deleted destination to TrashScreen. The object holds the status-bar height
 * and controller, and invoke, shaped like a navigation-compose content lambda, frames the screen
 * per back-stack entry.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.cyvador.bubbook.ui.trash.TrashScreen

/**
 * 最近删除路由条目。
 *
 * 自身不消费任何路由参数，仅注入状态栏 top padding；具体内容由 [PageFrame]
 * 套住。
 */
internal class TrashRouteEntry(
    private val statusTop: Dp,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Using backStackEntry.id keeps each trash entry's PageFrame key distinct.
        PageFrame(
            key = backStackEntry.id,
            modifier = Modifier.padding(top = statusTop),
        ) { TrashScreen(navController = navController) }
    }
}
