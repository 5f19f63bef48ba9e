/*
 * Connects the checklist destination to ChecklistScreen. The constructor captures the status-bar
 * height and NavHostController, and invoke matches the content lambda of a navigation-compose
 * destination, so it runs once per back-stack entry.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.cyvador.bubbook.ui.checklist.ChecklistScreen

/**
 * 清单管理路由条目。
 *
 * 自身不消费任何路由参数，仅注入状态栏 top padding；具体内容由 [PageFrame]
 * 套住。
 */
internal class ChecklistRouteEntry(
    private val statusTop: Dp,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // pageKey is the back-stack entry id, which is unique per entry, so revisiting the route
        // gives PageFrame a fresh key.
        PageFrame(
            key = backStackEntry.id,
            modifier = Modifier.padding(top = statusTop),
        ) { ChecklistScreen(navController = navController) }
    }
}
